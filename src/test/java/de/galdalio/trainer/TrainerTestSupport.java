package de.galdalio.trainer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.data.QuestionDataWriter;

/**
 * Sets a test up as TrainerMain does: the sample question data in data/data.bin under the working
 * directory (written as the README's start command writes it), a fresh application directory in the
 * system property trainerAppDir, and the old logger that the config file needs.
 */
public final class TrainerTestSupport {

	private TrainerTestSupport() {
	}

	/** @return a new, empty application directory, in force for what the test builds next */
	public static File freshApplicationDirectory() throws IOException {
		File dataFile = new File(new File(System.getProperty("user.dir"), "data"), "data.bin");
		if (!dataFile.exists()) {
			QuestionDataWriter.main(new String[] { "stubs/data/questions.json", dataFile.getPath() });
		}
		File appDir = Files.createTempDirectory("trainer-test").toFile();
		System.setProperty(GaldalioGlobals.APP_DIR_PROPERTY, appDir.getAbsolutePath());
		de.jalmero.util.logging.Logger.createInstance(false, appDir);
		return appDir;
	}

	/** @return a TrainerModel over a fresh application directory and the sample questions */
	public static TrainerModel newModel() throws IOException {
		freshApplicationDirectory();
		return new TrainerModel();
	}

	/** @return a new TrainerModel over the model's application directory, as the next start builds it; the model's database is closed first */
	public static TrainerModel restart(TrainerModel model) {
		model.getStorage().closeDb();
		return new TrainerModel();
	}
}
