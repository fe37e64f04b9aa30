/*
 * Tests AutoUpdater against a local UpdateServer and against update pages written to temp files.
 * It covers parsing the update info, building the download URL, fetching the updater jar and the
 * update zip with progress reports, and what happens when the info has no version, no updater is
 * offered, or nothing is listening. The update URLs come from system properties, which clearEach
 * clears after every test. The tests pair the constructor flag true with the full-version-data
 * property and false with the plain URL.
 */
package de.galdalio.trainer.update.autoupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import de.galdalio.trainer.TrainerTestSupport;
import de.jalmero.util.Version;
import stubs.update.UpdateServer;

class AutoUpdaterTest {

	@AfterEach
	void clearSettings() {
		System.clearProperty("trainer.autoUpdateUrl");
		System.clearProperty("trainer.autoUpdateUrlFullVersionData");
	}

	@Test
	void readsTheUpdateInfoThenDownloadsTheUpdaterAndTheUpdate() throws Exception {
		TrainerTestSupport.freshApplicationDirectory();
		// Port 0 lets the server pick a free port, and start returns the port it bound.
		UpdateServer server = new UpdateServer(File.createTempFile("trainer", ".jar"));
		int port = server.start(0);
		// The download lands in the working directory and is deleted in the finally block.
		File updateZip = new File(System.getProperty("user.dir"), "trainerAutoupdate.zip");
		try {
			System.setProperty("trainer.autoUpdateUrl", "http://127.0.0.1:" + port + "/update.html");
			AutoUpdater updater = new AutoUpdater(false);
			updater.retrieveUpdateInfos();

			assertEquals(new Version(UpdateServer.VERSION), updater.getUpdateVersion());
			assertTrue(updater.isAutoUpdateAvailable());
			String updateUrl = updater.getUpdateUrl().toString();
			// Every placeholder in the URL template is expected to be filled in, so no brace is
			// left, and the sid parameter stays empty.
			assertTrue(updateUrl.startsWith("http://127.0.0.1:" + port + "/trainerAutoupdate.zip?sid=&os="), updateUrl);
			assertFalse(updateUrl.contains("{"), updateUrl);
			assertTrue(updater.getUpdateSize() > 0);

			File updaterJar = updater.performAutoupdaterUpdate();
			try (JarFile jar = new JarFile(updaterJar)) {
				assertEquals("de.galdalio.trainer.update.Updater", jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
			}

			AtomicInteger progress = new AtomicInteger();
			AtomicInteger max = new AtomicInteger();
			// The listener keeps the last progress and maximum, and after the download both must
			// equal the update size and the file length.
			updater.downloadUpdate(e -> {
				progress.set(e.getNewValue());
				max.set(e.getMaxValue());
			});
			assertEquals(updater.getUpdateSize(), updateZip.length());
			assertEquals(updater.getUpdateSize(), max.get());
			assertEquals(updater.getUpdateSize(), progress.get());
		} finally {
			updateZip.delete();
			server.stop();
		}
	}

	@Test
	void refusesInfoWithoutVersionAndTurnsAutoUpdateOffWithoutUpdaterOrServer() throws Exception {
		TrainerTestSupport.freshApplicationDirectory();

		// A page with a message but no version line is rejected with an IOException.
		System.setProperty("trainer.autoUpdateUrlFullVersionData", page("autoupdate.message:Neu:message.autoupdate"));
		assertThrows(IOException.class, () -> new AutoUpdater(true).retrieveUpdateInfos());

		// With a version but no updater on offer, the version is read, yet auto update is
		// unavailable and performAutoupdaterUpdate returns null.
		System.setProperty("trainer.autoUpdateUrlFullVersionData", page("autoupdate.version:1.28.2.0:version.autoupdate"));
		AutoUpdater withoutUpdater = new AutoUpdater(true);
		withoutUpdater.retrieveUpdateInfos();
		assertEquals(new Version("1.28.2.0"), withoutUpdater.getUpdateVersion());
		assertFalse(withoutUpdater.isAutoUpdateAvailable());
		assertNull(withoutUpdater.performAutoupdaterUpdate());

		int closedPort;
		// A free loopback port is bound and closed at once, so nothing is listening on it
		// afterwards.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("trainer.autoUpdateUrl", "http://127.0.0.1:" + closedPort + "/update.html");
		AutoUpdater offline = new AutoUpdater(false);
		// An unreachable server does not throw; the version stays null and auto update is
		// unavailable.
		offline.retrieveUpdateInfos();
		assertNull(offline.getUpdateVersion());
		assertFalse(offline.isAutoUpdateAvailable());
	}

	/**
	 * Wraps the given lines in a minimal HTML page and returns its file: URI for use as an update
	 * URL property.
	 */
	private static String page(String content) throws IOException {
		File file = File.createTempFile("update", ".html");
		Files.write(file.toPath(), ("<html><body>\n" + content + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}
}
