/*
 * Starts the trainer and later shuts it down. main sets platform properties, the slider icon and
 * the font, reads a dev or beta flag and builds a TrainerMain. The constructor hands a SwingWorker
 * to a load splash; the worker creates the model and frame and sets look and feel, locale and
 * dialog texts off the event thread, then builds the interface on it. exit saves settings, logs
 * out of the online game if needed and closes the database, then either quits or goes through
 * updateAutoupdater and exitWithUpdate to launch an updater before System.exit.
 */
package de.galdalio.trainer;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.Silver;

import de.galdalio.trainer.update.autoupdate.AutoUpdater;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerLoadSplash;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.TrainerUtil;
import de.jalmero.util.Util;
import de.jalmero.util.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.desktop.QuitStrategy;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enthält main()-Methode als Startpunkt der Anwendung.
 */
public class TrainerMain {

	/**
	 * Created inside the startup worker's background thread; exit and isNewVersion dereference it,
	 * so they rely on startup having got that far.
	 */
	private TrainerModel model;

	/*
	 * Wird von außen via setAutoUpdater() gesetzt; ist er beim Beenden gesetzt, wird das Update gestartet.
	 */
	private AutoUpdater autoUpdater = null;

	/**
	 * Created in the worker and built on the event thread; later also serves as owner of the
	 * update progress dialog and the updater error dialog.
	 */
	private TrainerFrame m_mainframe;
	/**
	 * The constructor never calls execute on the worker itself; the worker is only handed to this
	 * splash together with the average startup time.
	 */
	private TrainerLoadSplash loadSplash;

	/**
	 * Static, but assigned only in the constructor, so it stays null until the first TrainerMain
	 * is created.
	 */
	private static Logger logger;

	public TrainerMain() {
		logger = LoggerFactory.getLogger(TrainerMain.class);

		// Captured as final so done() can compute the full startup duration, splash time included.
		final long startTime = System.currentTimeMillis();

		File appDir = GaldalioGlobals.getApplicationDirectory();
		// The logging instance is created before the first log call below, with the application
		// directory passed in.
		de.jalmero.util.logging.Logger.createInstance(false, appDir);

		logger.info("Starting trainer on " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(startTime)));

		// Heavy setup runs in doInBackground; done() runs afterwards on the event thread and
		// either shows the frame or reports the failure.
		SwingWorker<TrainerFrame, Void> worker = new SwingWorker<TrainerFrame, Void>() {
			@Override
			protected TrainerFrame doInBackground() throws Exception {
				// A null version, as when not running from a jar, is logged as "N/A".
				logger.info("Trainer version " + (Util.getVersion(TrainerMain.class) == null ? "N/A" : Util.getVersion(TrainerMain.class))
						+ (GaldalioGlobals.isDemo() ? " running in demo mode" : ""));
				logger.info("Working directory: " + System.getProperty("user.dir"));
				logger.info("User home directory: " + System.getProperty("user.home"));
				logger.info("Application data directory: " + GaldalioGlobals.getApplicationDirectory().getAbsolutePath());
				logger.info("JRE vendor: " + System.getProperty("java.vendor"));
				logger.info("JRE version: " + System.getProperty("java.version"));
				logger.info("OS: " + System.getProperty("os.name") + ", version " + System.getProperty("os.version"));
				logger.info("JVM Bit size: ");
				logger.info("  sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
				logger.info("  os.arch: " + System.getProperty("os.arch"));

				if (Util.getVersion(TrainerMain.class) == null)
					logger.info("Starting trainer from without of a jar...");

				// Model setup
				model = new TrainerModel();

				// prepare UI
				m_mainframe = new TrainerFrame(TrainerMain.this, model);

				// Windows/Linux: Custom L&F anwenden, wenn nicht deaktiviert
				if ((System.getProperty("os.name").startsWith("Windows") || System.getProperty("os.name").startsWith("Linux"))
						&& model.getConfig().getBool("useCustomL&F")) {
					// Only Windows and Linux with the config flag set get the Plastic look; for
					// example macOS, or a false flag, takes the default UI branch.
					configureCustomUI();
				} else {
					GaldalioGlobals.configureDefaultUI();

					logger.info("Custom L&F will not be used. L&F used instead: " + UIManager.getLookAndFeel().getName());
				}

				// Example: a 16-bit display under Plastic turns gradients off and the low-depth
				// background on; 24 bit, or -1 for unknown, leaves both untouched, and a Mac look
				// and feel is always skipped.
				final int colorDepth = GaldalioGlobals.getCurrentColorDepth();
				// -1: Farbtiefe unbekannt
				if (colorDepth <= 16 && colorDepth != -1 && !UIManager.getLookAndFeel().getName().contains(
						"MacLookAndFeel")) {
					UIManager.put("useGradientBackground", false);
					UIManager.put("useLowColorDepthBackground", true);

					logger.info("Using color scheme for low color depth (" + colorDepth + " bit)!");
				}
				logger.info("L&F in use: " + UIManager.getLookAndFeel().getName());

				// set locale
				Locale.setDefault(new Locale(model.getConfig().getString("language")));

				// The default locale is set from the configured language before the OptionPane
				// button texts are read below.
				logger.info("Default locale set to " + Locale.getDefault());

				// extra UIManager settings
				UIManager.put("OptionPane.cancelButtonText", TrainerTextResources.getString("BUTTON_CANCEL"));
				UIManager.put("OptionPane.noButtonText", TrainerTextResources.getString("BUTTON_NO"));
				UIManager.put("OptionPane.okButtonText", TrainerTextResources.getString("BUTTON_OK"));
				UIManager.put("OptionPane.yesButtonText", TrainerTextResources.getString("BUTTON_YES"));

				// Extra large is tested first, so at most one of the two font messages is logged.
				if (Util.isExtraLargeFontSize()) {
					logger.info("Extra large font size detected.");

				} else if (Util.isLargeFontSize()) {
					logger.info("Big font size detected.");
				}

				logger.info("Default font size: " + Util.getSystemDefaultFontSize());

				// Diagnostics only for dev and beta runs: every check below just logs, and nothing
				// aborts startup.
				if (GaldalioGlobals.isDevMode() || GaldalioGlobals.isBetaMode()) {
					File cwd = new File(System.getProperty("user.dir"));

					if (!cwd.exists()) {
						logger.info("Kein Zugriff auf Arbeitsverzeichnis '" + cwd.getAbsolutePath() + "'!");

						File parentDir = cwd.getParentFile();
						// Walks up the path and logs each missing ancestor until one that exists
						// is reached.
						while (!parentDir.exists()) {
							logger.info("Kein Zugriff auf Überverzeichnis '" + parentDir.getAbsolutePath() + "'!");

							parentDir = parentDir.getParentFile();
						}
					} else
						logger.info("Arbeitsverzeichnis existiert.");

					// The question directory and database are looked up relative to the working
					// directory, not the application directory.
					File dataDir = new File(cwd, "data");
					if (!dataDir.exists())
						logger.info("Kein Zugriff auf Fragenverzeichnis '" + dataDir.getAbsolutePath() + "'!");
					else
						logger.info("Fragenverzeichnis existiert.");

					File dataDb = new File(dataDir, "data.bin");
					if (!dataDb.exists())
						logger.info("Kein Zugriff auf Fragendatenbank '" + dataDb.getAbsolutePath() + "'!");
					else
						logger.info("Fragendatenbank existiert.");

					// The user data check uses the application directory obtained at the top of
					// the constructor.
					File userDir = appDir;
					if (!userDir.exists())
						logger.info("Kein Zugriff auf Benutzerdatenverzeichnis '" + userDir.getAbsolutePath() + "'!");
					else
						logger.info("Benutzerdatenverzeichnis existiert.");

					logger.info("SandboxEnabled: " + System.getProperty("SandboxEnabled"));
					logger.info("LibraryDirectory: " + System.getProperty("LibraryDirectory"));
					logger.info("DocumentsDirectory: " + System.getProperty("DocumentsDirectory"));
					logger.info("CachesDirectory: " + System.getProperty("CachesDirectory"));
					logger.info("ApplicationSupportDirectory: " + System.getProperty("ApplicationSupportDirectory"));
				}

				// Swing components are built on the event thread; invokeAndWait blocks the worker
				// until buildInterface finishes, so the returned frame is complete, and an
				// exception there comes out as an ExecutionException in done().
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						m_mainframe.buildInterface();
					}
				});

				return m_mainframe;
			}

			@Override
			public void done() {
				try {
					// get() returns the frame from doInBackground or throws one of the three
					// exceptions handled below.
					TrainerFrame f = this.get();

					f.setVisible(true);

					long startupTimeMillis = System.currentTimeMillis() - startTime;

					logger.info("Startup time: " + startupTimeMillis + "ms");

					// Demo runs are timed and logged but not added to the stored average.
					if (!GaldalioGlobals.isDemo())
						GaldalioGlobals.updateAverageStartupTimeMillis(startupTimeMillis);

				} catch (InterruptedException ex) {
					logger.error("Laden des Trainers unterbrochen!", ex);

				} catch (ExecutionException ex) {
					// Any exception from doInBackground lands here; the cause is logged, the error
					// dialog gets no parent, and finalShutdown runs once the user closes it.
					String msg = TrainerTextResources.getString("APPLICATION_FATAL_ERROR_WITH_QUIT_TEXT");

					logger.error("Fehler beim Initialisieren!", ex.getCause());

					showMessageDialog(null, TrainerTextResources.getString("APPLICATION_TITLE_SHORT"), msg, JOptionPane.ERROR_MESSAGE, null, () -> finalShutdown());

				} catch (CancellationException ex) {
					logger.info("Laden des Trainers abgebrochen!");
				}
			}
		};

		// Average of earlier non-demo startups, as recorded in done().
		long avgTimeMillis = GaldalioGlobals.getAverageStartupTimeMillis();

		// A fixed label for the splash, separate from the jar version that Util.getVersion
		// reports.
		String version = "2023";

		loadSplash = new TrainerLoadSplash(avgTimeMillis, version, worker);

		// The splash is shown on the event thread later, so the constructor returns right after
		// scheduling it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				loadSplash.setVisible(true);
			}
		});
	}

	/**
	 * Font, icon size, gradient and theme settings are made before setLookAndFeel; the Silver
	 * theme is given a gray focus colour. If setting the look and feel fails, the error is logged
	 * and the current look and feel remains.
	 */
	private static void configureCustomUI() {
		UIManager.put("Application.useSystemFontSettings", true);
		Options.setDefaultIconSize(new Dimension(18, 18));

		// gradients for background
		UIManager.put("useGradientBackground", true);

		com.jgoodies.looks.plastic.PlasticLookAndFeel.setPlasticTheme(new Silver() {
			public ColorUIResource getFocusColor() {
				return new ColorUIResource(Color.GRAY);
			}
		});

		try {
			UIManager.setLookAndFeel(new PlasticXPLookAndFeel());

		} catch (Exception ex) {
			logger.error("Can't set look & feel: ", ex);
		}
	}

	/**
	 * With immediate false, the update flag, version and install directory are stored and an
	 * online logout is tried; with true all of that is skipped and only the database is closed
	 * before quitting.
	 */
	public void exit(final boolean immediate) {
		if (immediate == false) {
			if (autoUpdater != null) {
				model.getSettings().setBooleanValue("update", true);

				// With an updater set, the full-version flag is only ever raised here, not
				// cleared.
				if (autoUpdater.isUpdateFullVersionData())
					GaldalioGlobals.setFullVersionUpdate(true);
			} else {
				model.getSettings().setBooleanValue("update", false);
				GaldalioGlobals.setFullVersionUpdate(false);
			}

			// Fallback stored when no jar version is available.
			String versionStr = "1.0.0.0";

			if (Util.getVersion(TrainerMain.class) != null)
				versionStr = Util.getVersion(TrainerMain.class).toString();

			model.getSettings().setValue("version", versionStr);

			GaldalioGlobals.setInstallDir(System.getProperty("user.dir"));
		}

		// Shared by both logout callbacks and the direct path, so the database is closed whether
		// logout succeeds, fails or is not needed, and only then does the update or quit step run.
		Runnable dbClosedRunnable = () -> {
			model.getStorage().closeDb();

			if (immediate == false && autoUpdater != null)
				updateAutoupdater();
			else
				finalShutdown();
		};

		if (immediate == false && model.getOnlineGame().isLoggedIn()) {
			Runnable successRunnable = () -> {
				logger.info("Successfully logged out from online game.");

				dbClosedRunnable.run();
			};

			Runnable errorRunnable = () -> {
				logger.warn("Error on logging out from online game!");

				dbClosedRunnable.run();
			};

			logger.info("Logging out from online game...");

			// Logout reports back through exactly one of the two callbacks in this design; neither
			// path quits before dbClosedRunnable runs.
			model.getOnlineGame().logout(successRunnable, errorRunnable);

		} else {
			dbClosedRunnable.run();
		}
	}

	private void updateAutoupdater() {
		// On Windows without write permission to the program directory no download is tried;
		// exitWithUpdate(null) then starts the admin helper instead.
		if (OSDetector.getOs().isWindows() && !AutoUpdater.hasAutoUpdatePermissions()) {
			logger.info("Can't write to program directory!");

			exitWithUpdate(null);

		} else {
			// Updater herunterladen und danach Trainer installieren
			SwingWorker<File, Void> downloadWorker = new SwingWorker<File, Void>() {
				@Override
				protected File doInBackground() throws Exception {
					try {
						// The worker itself is passed to the updater call.
						File updateFile = autoUpdater.performAutoupdaterUpdate(this);

						// On macOS the tar.gz is unpacked beside itself, the archive deleted, the
						// result redirected to the .app bundle and its binary made executable;
						// waitFor makes sure chmod finishes before the app is launched.
						if (OSDetector.getOs().isMac() && updateFile != null) {
							// on Mac we have to extract the tar.gz archive

							ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP)
									.extract(updateFile, updateFile.getParentFile());

							updateFile.delete();

							// adjust to destination file
							updateFile = new File(updateFile.getParentFile(), "GaldalioTrainerUpdater.app");

							Runtime.getRuntime().exec(new String[] { "chmod", "+x", new File(updateFile, "Contents/MacOS/GaldalioTrainerUpdater")
									.getAbsolutePath() }, null, updateFile.getParentFile()).waitFor();

						}

						return updateFile;

					} catch (IOException ex) {
						// Only IOException is caught here; other exceptions reach done() as
						// ExecutionException, and both cases end with a null file.
						logger.error("Error on unpacking Mac OS Update!", ex);
					}

					return null;
				}

				@Override
				protected void done() {
					super.done();

					// Every failure leaves this null, which makes exitWithUpdate fall back to the
					// local updater.
					File downloadedUpdaterFile = null;
					try {
						downloadedUpdaterFile = get();
					} catch (InterruptedException e) {
						logger.error("Updater-Download abgebrochen!", e);
					} catch (ExecutionException e) {
						logger.error("Error on Updater download!", e);
					} catch (CancellationException e) {
						logger.error("Updater-Download abgebrochen!", e);
					}

					if (downloadedUpdaterFile != null)
						logger.info("Updater was updated successfully!");
					else
						logger.info("Updater could not be updated!");

					exitWithUpdate(downloadedUpdaterFile);
				}
			};

			String msg = TrainerTextResources.getString("AUTO_UPDATE_LOADING_UPDATER");
			m_mainframe.showPleaseWaitDialogWithProgress(msg, downloadWorker);
		}
	}

	/**
	 * Choice of launcher: Windows with no file runs UpdaterAdmin.exe with -loadUpdater; macOS with
	 * a file opens that app; every other case runs a jar. For example, Linux with no file runs
	 * updater.jar from the working directory with -loadUpdater, while Windows with a downloaded
	 * file runs that file with an empty argument.
	 */
	private void exitWithUpdate(File downloadedUpdaterFile) {
		try {
			boolean updateWasDownloaded = downloadedUpdaterFile != null;

			boolean restartUpdaterWithAdminPermissions = OSDetector.getOs().isWindows() && !updateWasDownloaded;

			if (restartUpdaterWithAdminPermissions) {
				logger.info("Initialising windows auto update by requesting admin permissions...");

				new ProcessBuilder("cmd.exe", "/C", "UpdaterAdmin.exe -loadUpdater").start();

			} else {
				if (OSDetector.getOs().isMac() && updateWasDownloaded) {
					logger.info("Initialising auto update by Updater App (" + downloadedUpdaterFile.getAbsolutePath() + ")...");

					Runtime.getRuntime().exec(new String[] { "open", "-na", downloadedUpdaterFile.getAbsolutePath() }, null,
							downloadedUpdaterFile.getParentFile());

				} else {
					logger.info("Initialising auto update by updater.jar...");

					File updaterFile;
					if (!updateWasDownloaded)
						updaterFile = new File(new File(System.getProperty("user.dir")), "updater.jar");
					else
						updaterFile = downloadedUpdaterFile;

					TrainerUtil.startJarWithCurrentJava(updaterFile, !updateWasDownloaded ? "-loadUpdater" : "");
				}
			}

			// The launched process is started but not awaited, so the trainer exits while the
			// updater carries on.
			finalShutdown();

		} catch (IOException | URISyntaxException ex) {
			// If launching fails, an error dialog is shown on the event thread and the trainer
			// still quits once it is closed.
			logger.info("Could not execute Updater! (" + ex.toString() + ")");

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					String title = TrainerTextResources.getString("APPLICATION_TITLE_SHORT");
					String msg = TrainerTextResources.getString("AUTO_UPDATE_ERROR_UPDATER_START");

					m_mainframe.showMessageDialog(title, msg, JOptionPane.ERROR_MESSAGE, new Runnable() {
						@Override
						public void run() {
							finalShutdown();
						}
					});
				}
			});
		}
	}

	private void finalShutdown() {
		logger.info("Shutting down trainer...");

		// Always exits with status 0; only main's release catch uses status 1.
		System.exit(0);
	}

	public static void main(String[] args) {
		// The macOS menu bar and quit strategy are set before any Swing UI is created.
		if (OSDetector.getOs().isMac()) {
			// add menubar to mac os x
			System.getProperties().put("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.eawt.quitStrategy", "CLOSE_ALL_WINDOWS");

			Desktop.getDesktop().setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS);
		}

		System.setProperty("trainerAppDir", GaldalioGlobals.getApplicationDirectory().getAbsolutePath());

		// set slider icon where not shown by default
		ImageIcon sliderIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/slider.png"));
		// The icon goes into the UIManager defaults before any look and feel is chosen.
		UIManager.getDefaults().put("Slider.horizontalThumbIcon", sliderIcon);

		GaldalioGlobals.registerRobotoFont();

		// Argumente auslesen
		if (args.length > 0) {
			// Only the first argument is examined; anything else, or any later argument, is
			// ignored.
			if (args[0].equals("-dev"))
				GaldalioGlobals.setDevMode(true);
			else if (args[0].equals("-beta"))
				GaldalioGlobals.setBetaMode(true);
		}

		// Dev mode lets exceptions from the constructor propagate; release mode catches them.
		// Failures inside the startup worker are handled in done(), not here.
		if (GaldalioGlobals.isDevMode()) {
			// start trainer in dev mode
			new TrainerMain();

		} else {
			// Hier wird versucht, alle nicht abgefangenen Laufzeitfehler
			// abzufangen und darüber zu loggen.
			try {
				// Trainer in release mode starten
				new TrainerMain();

			} catch (Throwable t) {
				try {
					// The logger may still be null at this point; an IllegalStateException from
					// logging or exit falls back to printing the stack trace.
					logger.error("Unhandled exception!", t);

					// Trainer beenden
					System.exit(1);

				} catch (IllegalStateException ex) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs later on the event thread. A String starting with "<html>" becomes an HTML pane, any
	 * other String a JLabel, and other objects are passed as they are. JOptionPane blocks until
	 * the dialog is closed, so the follow-up runs afterwards.
	 */
	public static void showMessageDialog(final Component parent, final String title, final Object message, final int messageType,
			final ImageIcon icon, final Runnable followUpRunnable) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Object dialogMsg;

				if (message instanceof String) {
					String msg = (String) message;

					if (msg.startsWith("<html>"))
						dialogMsg = TrainerHtmlUtil.createHtmlPane(msg);
					else
						dialogMsg = new JLabel(msg);

				} else {
					dialogMsg = message;
				}

				if (icon != null)
					JOptionPane.showMessageDialog(parent, dialogMsg, title, messageType, icon);
				else
					JOptionPane.showMessageDialog(parent, dialogMsg, title, messageType);

				if (followUpRunnable != null)
					followUpRunnable.run();
			}
		});
	}

	/**
	 * Stored for exit(): a non-null value makes a normal exit go through the updater path.
	 */
	public void setAutoUpdater(AutoUpdater autoUpdater) {
		this.autoUpdater = autoUpdater;
	}

	public boolean isNewVersion() {
		// Prüft, ob die aktuelle Version neuer ist als die zuletzt
		// gespeicherte...
		return model.getSettings().isValueSet("version") && Util.getVersion(TrainerMain.class) != null && Util.getVersion(TrainerMain.class)
				.compareTo(new Version(model.getSettings().getValue("version"))) > 0;
	}

}
