/*
 * Program-wide values and helpers: the application data directory (system property trainerAppDir,
 * else a folder in the user's home), the resources and question data below the working directory,
 * the dev/beta flags from the command line, the demo state (fixed at its first query from the
 * stored licence), the look and feel, fonts, colours and card box warning limits. Values that the
 * separate Updater program reads (install directory, full version update flag) and the average
 * start-up time are kept in the small properties file "trainer.properties" in the application
 * data directory.
 */
package de.galdalio.trainer;

import de.galdalio.trainer.license.GaldalioLicenseHandler;
import de.galdalio.trainer.util.swingx.DesktopApi;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GaldalioGlobals {

	/**
	 * System property naming the application data directory.
	 */
	public static final String APP_DIR_PROPERTY = "trainerAppDir";

	/**
	 * Folder in the user's home used when the system property is not set.
	 */
	private static final String DEFAULT_APP_DIR_NAME = ".galdalio-trainer-2023";

	private static final String GLOBALS_FILE_NAME = "trainer.properties";

	private static final String KEY_INSTALL_DIR = "install_dir";
	private static final String KEY_FULL_VERSION_UPDATE = "full_version_update";
	private static final String KEY_AVERAGE_STARTUP_TIME = "average_startup_time";
	private static final String KEY_STARTUP_COUNT = "startup_count";

	/**
	 * Expected start-up time as long as no start-up has been measured.
	 */
	private static final long DEFAULT_STARTUP_TIME_MILLIS = 5000;

	private static final String ROBOTO_FONT_PATH = "/de/galdalio/trainer/resources/fonts/";
	private static final String[] ROBOTO_FONT_FILES = { "Roboto-Regular.ttf", "Roboto-Bold.ttf", "Roboto-Italic.ttf",
			"Roboto-BoldItalic.ttf" };

	/**
	 * Warning limits of the card box compartments in the proportions of Leitner's box (1 : 2 : 5 : 8 : 14);
	 * the last value holds for all higher compartments.
	 */
	private static final int[] CARD_BOX_WARN_LIMITS = { 30, 60, 150, 240, 420 };

	public static final Color CORRECT_COLOR = new Color(60, 170, 60);

	public static final Color WRONG_COLOR = new Color(210, 50, 50);

	private static boolean devMode = false;

	private static boolean betaMode = false;

	private static Boolean demo = null;

	private GaldalioGlobals() {
	}

	/*
	 * Fetched on use only: the logging configuration needs the system property trainerAppDir,
	 * which the start code sets from getApplicationDirectory() before anything is logged.
	 */
	private static Logger logger() {
		return LoggerFactory.getLogger(GaldalioGlobals.class);
	}

	/**
	 * @return the directory for the user's data (created when missing): the system property
	 *         trainerAppDir when set, else a folder in the user's home directory
	 */
	public static File getApplicationDirectory() {
		String path = System.getProperty(APP_DIR_PROPERTY);
		File dir;
		if (path != null && path.length() > 0)
			dir = new File(path);
		else
			dir = new File(System.getProperty("user.home"), DEFAULT_APP_DIR_NAME);

		// not logged: logging may not be configured yet
		if (!dir.exists() && !dir.mkdirs())
			System.err.println("Could not create application directory '" + dir.getAbsolutePath() + "'!");

		return dir;
	}

	/**
	 * @return the folder "resources" in the working directory (question media, tutorial, emojis)
	 */
	public static File getResourcesDir() {
		return new File(System.getProperty("user.dir"), "resources");
	}

	/**
	 * @return true if the question data file data/data.bin exists in the working directory
	 */
	public static boolean dataExists() {
		return new File(new File(System.getProperty("user.dir"), "data"), "data.bin").exists();
	}

	public static boolean isDevMode() {
		return devMode;
	}

	public static void setDevMode(boolean devMode) {
		GaldalioGlobals.devMode = devMode;
	}

	public static boolean isBetaMode() {
		return betaMode;
	}

	public static void setBetaMode(boolean betaMode) {
		GaldalioGlobals.betaMode = betaMode;
	}

	/**
	 * @return true if no valid licence was stored when this method was called first; the value
	 *         does not change while the program runs
	 */
	public static synchronized boolean isDemo() {
		if (demo == null)
			demo = !GaldalioLicenseHandler.getInstance().hasValidLicence();

		return demo;
	}

	/**
	 * @return the trainer's installation directory as stored on the last exit, or null
	 */
	public static String getInstallDir() {
		return loadGlobals().getProperty(KEY_INSTALL_DIR);
	}

	public static void setInstallDir(String installDir) {
		setGlobal(KEY_INSTALL_DIR, installDir);
	}

	/**
	 * @return true if the next update is to install the full version data
	 */
	public static boolean isFullVersionUpdate() {
		return Boolean.parseBoolean(loadGlobals().getProperty(KEY_FULL_VERSION_UPDATE));
	}

	public static void setFullVersionUpdate(boolean fullVersionUpdate) {
		setGlobal(KEY_FULL_VERSION_UPDATE, Boolean.toString(fullVersionUpdate));
	}

	/**
	 * @return the average of the measured start-up times, or a default while none was measured
	 */
	public static long getAverageStartupTimeMillis() {
		String value = loadGlobals().getProperty(KEY_AVERAGE_STARTUP_TIME);
		if (value != null) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException ex) {
				logger().warn("Invalid average startup time: " + value);
			}
		}
		return DEFAULT_STARTUP_TIME_MILLIS;
	}

	/**
	 * Adds a measured start-up time to the stored average.
	 */
	public static synchronized void updateAverageStartupTimeMillis(long startupTimeMillis) {
		Properties globals = loadGlobals();

		long count = 0;
		long average = 0;
		try {
			count = Long.parseLong(globals.getProperty(KEY_STARTUP_COUNT, "0"));
			average = Long.parseLong(globals.getProperty(KEY_AVERAGE_STARTUP_TIME, "0"));
		} catch (NumberFormatException ex) {
			count = 0;
		}

		average = (average * count + startupTimeMillis) / (count + 1);

		globals.setProperty(KEY_STARTUP_COUNT, Long.toString(count + 1));
		globals.setProperty(KEY_AVERAGE_STARTUP_TIME, Long.toString(average));
		storeGlobals(globals);
	}

	/**
	 * @return the number of cards from which the given card box compartment counts as full
	 */
	public static int getCardBoxWarnLimit(int level) {
		if (level < 0)
			level = 0;

		return CARD_BOX_WARN_LIMITS[Math.min(level, CARD_BOX_WARN_LIMITS.length - 1)];
	}

	/**
	 * @return the colour depth of the default screen in bits, or -1 if unknown
	 */
	public static int getCurrentColorDepth() {
		try {
			if (GraphicsEnvironment.isHeadless())
				return -1;

			DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
			if (mode == null || mode.getBitDepth() == DisplayMode.BIT_DEPTH_MULTI)
				return -1;

			return mode.getBitDepth();

		} catch (HeadlessException ex) {
			return -1;
		}
	}

	/**
	 * Uses the system look and feel.
	 */
	public static void configureDefaultUI() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (Exception ex) {
			logger().error("Can't set system look & feel: ", ex);
		}
	}

	/**
	 * Registers the Roboto fonts shipped in the resources; a missing font is logged.
	 */
	public static void registerRobotoFont() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

		for (String fontFile : ROBOTO_FONT_FILES) {
			try (InputStream in = GaldalioGlobals.class.getResourceAsStream(ROBOTO_FONT_PATH + fontFile)) {
				if (in == null) {
					logger().info("Font " + fontFile + " not found in resources.");
					continue;
				}

				ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, in));

			} catch (FontFormatException | IOException ex) {
				logger().warn("Could not register font " + fontFile + "!", ex);
			}
		}
	}

	/**
	 * Opens the log folder in the application data directory with the desktop.
	 */
	public static void openLogDir() throws IOException {
		File logDir = new File(getApplicationDirectory(), "logs");
		if (!logDir.exists() && !logDir.mkdirs())
			throw new IOException("Could not create log directory '" + logDir.getAbsolutePath() + "'!");

		DesktopApi.open(logDir);
	}

	/**
	 * @param hexCodes
	 *          the emoji's code points as lower case hex numbers joined by underscores
	 * @return the emoji image file in the resources (which may not exist)
	 */
	public static File getEmojiFile(String hexCodes) {
		return new File(new File(getResourcesDir(), "emoji"), hexCodes + ".png");
	}

	private static synchronized Properties loadGlobals() {
		Properties globals = new Properties();

		try (FileInputStream in = new FileInputStream(new File(getApplicationDirectory(), GLOBALS_FILE_NAME))) {
			globals.load(in);

		} catch (FileNotFoundException ex) {
			// nothing stored yet

		} catch (IOException ex) {
			logger().error("Error while reading " + GLOBALS_FILE_NAME + "!", ex);
		}
		return globals;
	}

	private static synchronized void setGlobal(String key, String value) {
		Properties globals = loadGlobals();
		if (value == null)
			globals.remove(key);
		else
			globals.setProperty(key, value);

		storeGlobals(globals);
	}

	private static synchronized void storeGlobals(Properties globals) {
		try (FileOutputStream out = new FileOutputStream(new File(getApplicationDirectory(), GLOBALS_FILE_NAME))) {
			globals.store(out, null);

		} catch (IOException ex) {
			logger().error("Error while writing " + GLOBALS_FILE_NAME + "!", ex);
		}
	}
}
