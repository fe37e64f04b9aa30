package de.galdalio.trainer.update;

import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.util.TrainerTextResources;

class UpdaterTest {

	@Test
	void findsTheInstallationChecksItsVersionAndStopsAtTheLicence() throws Exception {
		TrainerTestSupport.freshApplicationDirectory();

		String licenceRefused = runUpdaterOn(installation("1.28.0.0"));
		assertTrue(licenceRefused.contains(TrainerTextResources.getString("UPDATER_LICENSE_ERROR")), licenceRefused);

		String tooOld = runUpdaterOn(installation("1.27.9.0"));
		// The minimum-version message is built with "2023" substituted.
		assertTrue(tooOld.contains(TrainerTextResources.getStringWithSubstitution("UPDATER_MIN_VERSION_ERROR", "2023")), tooOld);
		// A version that is too old is refused before the licence is checked, so the licence error
		// must not appear.
		assertFalse(tooOld.contains(TrainerTextResources.getString("UPDATER_LICENSE_ERROR")), tooOld);

		String tooNew = runUpdaterOn(installation("1.29.0.0"));
		assertTrue(tooNew.contains(TrainerTextResources.getString("UPDATER_MAX_VERSION_ERROR")), tooNew);
	}

	/** @return a trainer installation: a folder with a trainer.jar of the given version */
	private static File installation(String version) throws Exception {
		File dir = Files.createTempDirectory("trainer-install").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		// The jar holds only the manifest; closing the stream writes it out.
		new JarOutputStream(new FileOutputStream(new File(dir, Updater.FILE_NAME_TRAINER_JAR)), manifest).close();
		return dir;
	}

	/** Runs the Updater as the README does and returns what its window says. */
	private static String runUpdaterOn(File installation) throws Exception {
		Updater.main(new String[] { "-instdir", installation.getPath() });
		UpdaterFrame frame = waitForWindow(UpdaterFrame.class, f -> true);
		// The Swing text is read on the event dispatch thread, from the first JTextArea in the
		// frame.
		String text = onEdt(() -> findAll(frame.getContentPane(), JTextArea.class).get(0).getText());
		onEdt(frame::dispose);
		return text;
	}
}
