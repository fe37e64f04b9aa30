/*
 * Updates an installed trainer from a zip archive. main first looks for the trainer jar in a fixed
 * order of places, and each check moves the shared workDir, so the first hit decides where
 * doUpdate installs. doUpdate checks write access, the version range, the license and the data
 * file on the calling thread. A worker thread then downloads the zip if it is absent, unzips it
 * into workDir, and on a Mac moves the jar and lib into the bundle's app folder. Each ending
 * enables exitAction, and exit waits for that thread. With -loadUpdater it instead downloads a
 * newer updater and launches it.
 */
package de.galdalio.trainer.update;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.license.GaldalioLicenseHandler;
import de.galdalio.trainer.license.RegistrationHandler;
import de.galdalio.trainer.update.autoupdate.AutoUpdater;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.TrainerUtil;
import de.galdalio.trainer.util.swingx.PleaseWaitDialog;
import de.jalmero.util.Util;
import de.jalmero.util.Version;
import de.jalmero.util.zip.ZipUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater {
    public static final String FILE_NAME_TRAINER_JAR = "trainer.jar";
    public static final String FILE_NAME_UPDATE_ZIP = "trainerAutoupdate.zip";
    public static final String DIR_NAME_LIB = "lib";
    /**
     * On a Mac, workDir points at Contents/Resources/ inside the .app bundle, and the jar sits one
     * level up at Contents/app/trainer.jar. getTrainerJar, getDataFile and the move after
     * unzipping all build paths from these parts.
     */
    public static final String FILE_PATH_BUNDLE_MAIN = "Contents/";
    public static final String FILE_PATH_BUNDLE_JAVA = "app/";
    public static final String FILE_PATH_BUNDLE_RESOURCES = "Resources/";
    public static final String APP_BUNDLE_EXTENSION = ".app";
    private static final String DIR_NAME_DEFAULT_DIR_WINDOWS = "galdalio Prüfungstrainer";
    private static final String DIR_NAME_DEFAULT_DIR_MAC = "GaldalioTrainer2023.app";

    public static final String MIN_VERSION = "1.28.0.0";
    public static final String MAX_VERSION = "1.28.99.0";

    /**
     * Set only by doUpdate; exit joins this thread before ending the process.
     */
    private Thread thread;
    /**
     * Starts as the process working directory. The canUpdate* methods overwrite it before they
     * check, so it changes even when they return false.
     */
    private File workDir = new File(System.getProperty("user.dir"));
    /**
     * Enabled at each point where an update attempt ends, so the user can close the window only
     * after a result has been shown.
     */
    private AbstractAction exitAction;
    private UpdaterFrame gui;
    /**
     * Written by the worker thread in doUpdate and read by that same thread afterwards.
     */
    private boolean updateSuccess = false;

    /**
     * Assigned in main before any Updater is built; the constructor and every other method that
     * logs relies on that order.
     */
    private static Logger logger;


    public Updater() {
        this(false);
    }

    /**
     * hidden is true only from loadUpdater, where a PleaseWaitDialog is shown and this frame stays
     * invisible.
     */
    public Updater(boolean hidden) {
        exitAction = new AbstractAction(TrainerTextResources.getString("BUTTON_CLOSE")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };
        exitAction.setEnabled(false);
        gui = new UpdaterFrame(TrainerTextResources.getString("UPDATE"), exitAction);
        gui.setVisible(!hidden);
    }

    /**
     * Checks workDir as it stands, so it must run after the directory search has chosen the final
     * workDir.
     */
    private boolean hasUpdatePermissions() {
        return Util.canWriteInDirectory(workDir);
    }

    /**
     * The jar path depends on the OS: on a Mac it is resolved from workDir's parent, elsewhere
     * inside workDir itself.
     */
    private boolean canUpdateInWorkingDirectory() {
        // Hinweis: Die Update-Zip wird im Working Dir abgelegt und muss dort
        // also nicht geprüft werden!
        return getTrainerJar().exists();
    }

    /**
     * Performs the update with the already set working directory.
     */
    private synchronized void doUpdate(boolean updateFullVersionData) {
        // Prüfe, ob Schreibrechte im ausgewählten Verzeichnis vorhanden sind...
        if (!hasUpdatePermissions()) {
            // Each failed check below writes a message, enables closing and returns without
            // starting the worker thread.
            gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_NO_PERMISSION") + "\n");
            exitAction.setEnabled(true);
            return;
        }

        // A jar whose version can't be read counts as below the minimum, so the installed version
        // is shown as N/A.
        if (!this.isMinimumTrainerVersion()) {
            gui.appendMessage("\n" + TrainerTextResources.getStringWithSubstitution("UPDATER_MIN_VERSION_ERROR", "2023") + "\n");
            Version installedVersion = getInstalledVersion();
            gui.appendMessage("\nInstalliert: " + (installedVersion == null ? "N/A" : installedVersion.toNumericalString()));
            gui.appendMessage("\nMin: " + MIN_VERSION);
            exitAction.setEnabled(true);
            return;
        }
        // Runs only after the minimum check has rejected an unreadable version, so here the null
        // case can only come from a failed second read of the jar.
        if (isAboveMaxTrainerVersion()) {
            gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_MAX_VERSION_ERROR") + "\n");
            gui.appendMessage("\nInstalliert: " + getInstalledVersion().toNumericalString());
            gui.appendMessage("\nMax: " + MAX_VERSION);
            exitAction.setEnabled(true);
            return;
        }

        // A valid license is not enough: a locked license also stops the update.
        if (!GaldalioLicenseHandler.getInstance().hasValidLicence() || RegistrationHandler.isLicenseLocked()) {
            gui.appendMessage(TrainerTextResources.getString("UPDATER_LICENSE_ERROR"));
            exitAction.setEnabled(true);
            return;
        }
        // An update that isn't a full version update needs an existing data/data.bin, because it
        // only brings program files.
        if (!isFullVersionUpdate() && !getDataFile().exists()) {
            String fullVersionDownloadUrl = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL_FULL_VERSION", new String[] {"2023", "2023"});
            gui.appendMessage(TrainerTextResources.getStringWithSubstitution("UPDATER_NO_FULL_VERSION_ERROR", fullVersionDownloadUrl));
            exitAction.setEnabled(true);
            return;
        }
        // The zip's location comes from the process working directory, not from workDir; only the
        // unzip target is workDir.
        final File updateFile = getUpdateFile();
        final ZipUtil unzip = new ZipUtil();
        // The window receives the unzip progress as a listener.
        unzip.addProgressListener(gui);
        // Starte eigenen Thread, damit die GUI zumindest abbrechbar ist
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Becomes true only when the zip is downloaded here or the install fails, so a zip
                // that was already present and installs fine is kept.
                boolean deleteUpdateFile = false;
                // Dateien herunterladen
                if (!updateFile.exists()) {
                    logger.info("Data for update not found. (search location: " + updateFile.getAbsolutePath() + ")");
                    try {
                        gui.appendMessage(TrainerTextResources.getString("UPDATE_DOWNLOAD_START") + "\n");
                        downloadUpdate(updateFullVersionData);
                        gui.appendMessage(TrainerTextResources.getString("UPDATE_DOWNLOAD_SUCCESS") + "\n\n");
                        deleteUpdateFile = true;
                    } catch (IOException e) {
                        logger.error("Unable to download update file", e);
                        String title = TrainerTextResources.getString("AUTO_UPDATE_FAILED_TITLE");
                        String text;
                        if (updateFullVersionData) {
                            text = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL_FULL_VERSION", "2023");
                        } else {
                            text = TrainerTextResources.getStringWithSubstitution("LATEST_VERSION_DOWNLOAD_URL", "2023");
                        }
                        String message = TrainerTextResources.getStringWithSubstitution("AUTO_UPDATE_FAILED_TEXT", text);
                        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
                        gui.appendMessage("\n" + TrainerTextResources.getString("UPDATE_DOWNLOAD_FAILED") + "\n\n");
                        exitAction.setEnabled(true);
                        return;
                    } catch (Exception e) {
                        // Any other exception only appends its message, and the code then still
                        // goes on to the install step.
                        gui.appendMessage(e.getMessage());
                    }
                }
                try {
                    gui.appendMessage("Installiere nach " + workDir + "\n");
                    // The boolean result of the unzip decides success; an IOException from the
                    // unzip or from the Mac moves below sets it back to false.
                    updateSuccess = unzip.unZipFile(updateFile, workDir);

                    // Note: Mac-Version kommt mit einer trainer.jar aus. Bei einem Update muss diese also in
                    // app/trainer.jar verschoben werden.
                    if (OSDetector.getOs().isMac()) {
                        // trainer.jar muss nach app/ verschoben werden
                        Files.move(new File(workDir, FILE_NAME_TRAINER_JAR).toPath(), new File(workDir.getParentFile(), FILE_PATH_BUNDLE_JAVA + FILE_NAME_TRAINER_JAR).toPath(), StandardCopyOption.REPLACE_EXISTING);

                        // lib-Ordner muss ebenfalls neben der trainer.jar (unter app/) liegen
                        File libDir = new File(workDir, DIR_NAME_LIB);
                        if (libDir.exists()) {
                            // The folder is copied first and the source deleted afterwards, so an
                            // existing app/lib is merged into.
                            FileUtils.copyDirectory(libDir, new File(new File(workDir.getParentFile(), FILE_PATH_BUNDLE_JAVA), DIR_NAME_LIB));
                            FileUtils.deleteDirectory(libDir);
                        }
                    }
                } catch (IOException e) {
                    // Update fehlgeschlagen, die Update-Datei wird gelöscht
                    logger.error("Unable to install update", e);
                    // The zip is deleted after a failed install, so the next run downloads it
                    // again.
                    updateSuccess = false;
                    deleteUpdateFile = true;
                }
                if (updateSuccess) {
                    gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_SUCCESS"));
                } else {
                    gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_ERROR"));
                }
                if (deleteUpdateFile) {
                    updateFile.delete();
                }
                // Enabled as the thread's last step, so by the time the user can press close the
                // thread is about to end.
                exitAction.setEnabled(true);
            }
        });
        thread.start();
    }

    /**
     * Static so that loadUpdater can remove a leftover zip without having chosen an install
     * directory.
     */
    public static File getUpdateFile() {
        // Standard für Windows-Nutzer ist ein Update im Programverzeichnis
        File updateDirectory = new File(System.getProperty("user.dir"));
        return new File(updateDirectory, FILE_NAME_UPDATE_ZIP);
    }

    /**
     * retrieveUpdateInfos runs before the permission check, so connection problems surface first.
     * Both kinds of failure reach doUpdate as an IOException and take the download-failed path.
     */
    private void downloadUpdate(boolean fullVersionData) throws IOException {
        AutoUpdater downloader = new AutoUpdater(fullVersionData);
        // Verbindung prüfen...
        downloader.retrieveUpdateInfos();
        // Download
        if (AutoUpdater.hasAutoUpdatePermissions()) {
            logger.info("Downloading update files from " + downloader.getUpdateUrl());
            downloader.downloadUpdate(gui);
        } else {
            throw new IOException("No permission to write the update file");
        }
    }

    /**
     * Returns null when there is no write permission; loadUpdater then falls back to an
     * updater.jar already in the working directory.
     */
    private File downloadUpdater(boolean fullVersionData) throws IOException {
        AutoUpdater downloader = new AutoUpdater(fullVersionData);
        // Verbindung prüfen...
        downloader.retrieveUpdateInfos();
        // Download
        if (AutoUpdater.hasAutoUpdatePermissions()) {
            return downloader.performAutoupdaterUpdate();
        }
        return null;
    }

    private boolean isMinimumTrainerVersion() {
        Version installedVersion = getInstalledVersion();
        if (installedVersion == null) {
            return false;
        }
        Version minimumVersion = new Version(MIN_VERSION);
        return installedVersion.compareTo(minimumVersion) >= 0;
    }

    private boolean isAboveMaxTrainerVersion() {
        Version installedVersion = getInstalledVersion();
        if (installedVersion == null) {
            return true;
        }
        Version maxVersion = new Version(MAX_VERSION);
        return installedVersion.compareTo(maxVersion) > 0;
    }

    /**
     * Reads the Implementation-Version attribute from the main section of the jar's manifest; an
     * IOException, for example when the jar is missing, gives null.
     */
    private Version getInstalledVersion() {
        try (JarFile trainerJarFile = new JarFile(getTrainerJar())) {
            Manifest manifest = trainerJarFile.getManifest();
            return new Version(manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));

        } catch (IOException e) {
            logger.error("Unable to retrieve version from trainer.jar!", e);
            return null;
        }
    }

    /**
     * Example on a Mac: workDir .../X.app/Contents/Resources gives
     * .../X.app/Contents/app/trainer.jar.
     */
    private File getTrainerJar() {
        File trainerJar;
        if (OSDetector.getOs().isMac()) {
            trainerJar = new File(workDir.getParentFile(), FILE_PATH_BUNDLE_JAVA + FILE_NAME_TRAINER_JAR);
        } else {
            trainerJar = new File(workDir, FILE_NAME_TRAINER_JAR);
        }
        return trainerJar;
    }

    /**
     * On a Mac this gives Contents/Resources/data/data.bin beside the app folder, elsewhere
     * workDir/data/data.bin.
     */
    private File getDataFile() {
        if (OSDetector.getOs().isMac()) {
            return new File(new File(new File(workDir.getParentFile(), FILE_PATH_BUNDLE_RESOURCES), "data"), "data.bin");
        } else {
            return new File(new File(workDir, "data"), "data.bin");
        }
    }

    private boolean canUpdateBySettingsEntry() {
        // Prüfen, ob Installationspfad in den Einstellungen gespeichert ist.
        String installDir = GaldalioGlobals.getInstallDir();
        if (installDir == null) {
            logger.error("Cannot update by settings entry, because the 'install_dir'-entry does not exist in the user's settings file!");
            return false;
        }
        // workDir is replaced before the check, so after a miss the next candidate in main starts
        // from this path.
        workDir = new File(installDir);
        return canUpdateInWorkingDirectory();
    }

    /**
     * Makes the operating system's default installation directory the new workDir
     * and checks whether it contains the trainer jar.
     *
     * @return <code>true</code> if the trainer jar exists in the new workDir,
     *         <code>false</code> otherwise.
     */
    private boolean canUpdateInDefaultDirectory() {
        // On an OS that is neither Windows, Mac nor Linux, workDir is left unchanged and the
        // current directory is checked again.
        if (OSDetector.getOs().isWindows()) {
            workDir = new File(System.getenv("PROGRAMFILES"), DIR_NAME_DEFAULT_DIR_WINDOWS);
        } else if (OSDetector.getOs().isMac()) {
            workDir = new File("/Applications/", DIR_NAME_DEFAULT_DIR_MAC);
            // The bundle is unwrapped to Contents/Resources so that getTrainerJar resolves to
            // Contents/app/trainer.jar.
            workDir = new File(new File(workDir, FILE_PATH_BUNDLE_MAIN), FILE_PATH_BUNDLE_RESOURCES);
        } else if (OSDetector.getOs().isLinux()) {
            workDir = new File(System.getProperty("user.home"), "galdalioTrainer");
        }
        return canUpdateInWorkingDirectory();
    }

    /**
     * Lets the user select the installation directory via a file chooser and
     * checks the selected directory for the trainer jar.
     */
    private boolean canUpdateByFileChooser() {
        // The frame stays disabled while the modal message and chooser are open and is enabled
        // again once the chooser returns.
        gui.setEnabled(false);
        JOptionPane.showMessageDialog(gui, TrainerTextResources.getString("UPDATER_CHOOSE_DIR_MESSAGE"), TrainerTextResources.getString("UPDATER_CHOOSE_DIR_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        logger.info("Opening File-Chooser...");

        final JFileChooser jfc = new JFileChooser();
        if (OSDetector.getOs().isMac()) {
            logger.info("Mac OS X platform detected!");
            jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            // Anwender muss nur die .app auswählen.
            jfc.addChoosableFileFilter(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // A bundle is offered only if it holds Contents/app/trainer.jar. Other
                    // directories stay visible so the user can browse into them, and plain files
                    // are hidden.
                    if (file.getName().endsWith(APP_BUNDLE_EXTENSION)) {
                        File testFile = new File(file, FILE_PATH_BUNDLE_MAIN + FILE_PATH_BUNDLE_JAVA + FILE_NAME_TRAINER_JAR);
                        return testFile.exists();
                    }
                    return file.isDirectory();
                }

                @Override
                public String getDescription() {
                    return TrainerTextResources.getString("APPLICATION_TITLE_SHORT");
                }
            });
        } else {
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        int returnType = jfc.showOpenDialog(gui);
        gui.setEnabled(true);
        gui.toFront();
        if (returnType == JFileChooser.APPROVE_OPTION) {
            workDir = jfc.getSelectedFile();
            // Auf dem Mac-OS kann ein Bundle selektiert werden - dieses muss für weitere
            // Schritte unwrapped werden.
            if (OSDetector.getOs().isMac() && workDir.getName().endsWith(APP_BUNDLE_EXTENSION)) {
                // Same unwrapping as for the default Mac directory, so the selected bundle maps to
                // its Contents/Resources.
                workDir = new File(workDir, FILE_PATH_BUNDLE_MAIN + FILE_PATH_BUNDLE_RESOURCES);
            }
            logger.info("Selected directory '" + workDir + "' for update");
            return canUpdateInWorkingDirectory();
        }
        // A cancelled or closed chooser ends the search with no workDir found.
        return false;
    }

    /**
     * Terminates the application and exits the updater.
     * <p>
     * This method is called through the Updater's GUI as well as after loading
     * the updater. Because the GUI is executed on the EDT any long-lasting
     * actions needs to be performed in a new Thread.
     * <p>
     * If an update is running, the method waits up to 20 seconds for it; if it is
     * still running afterwards, the updater exits with a return value of <code>1</code>.
     */
    public void exit() {
        if (thread != null && thread.isAlive()) {
            try {
                // Called from the close button on the event dispatch thread, so this join blocks
                // the window for the whole wait.
                thread.join(20 * 1000);
            } catch (InterruptedException e) {
                // ignoriert - exit wird danach durchgeführt
            }
            // Also reached after an interrupt, because the exception is swallowed and the thread's
            // state decides the exit code.
            if (!thread.isAlive()) {
                logger.info("Exiting updater.");
                System.exit(0);
            } else {
                logger.error("Exiting updater - error code 1.");
                System.exit(1);
            }
        } else {
            logger.info("Exiting updater.");
            System.exit(0);
        }
    }

    /**
     * Can be called with the following arguments:
     * <ol>
     *   <li>-instdir followed by a path to check for an exisiting trainer installation.</li>
     *   <li>A flag to tell the updater to download the latest updater version and launch it.
     *   Symbol: -loadUpdater</li>
     *   <li>A flag to enable the dev mode. Symbol: -dev</li>
     * </ol>
     */
    public static void main(String[] args) {
        File appDir = GaldalioGlobals.getApplicationDirectory();
        // Set before any logger is obtained, after the application directory has been resolved.
        System.setProperty("trainerAppDir", appDir.getAbsolutePath());
        logger = LoggerFactory.getLogger(Updater.class);
        de.jalmero.util.logging.Logger.createInstance(false, appDir);

        // Built and shown before the arguments are read, so the frame is already on screen during
        // the directory search.
        Updater updater = new Updater();

        GaldalioGlobals.configureDefaultUI();
        logger.info("Updater ausgeführt mit diesen Argumenten: " + String.join(" ", args));
        boolean fullVersionUpdate = GaldalioGlobals.isFullVersionUpdate();
        String instDir = "";
        if (args.length > 0) {
            List<String> listOfArguments = Arrays.asList(args);
            // -dev is applied before -loadUpdater is checked, so both flags together still enable
            // dev mode.
            if (listOfArguments.contains("-dev")) {
                GaldalioGlobals.setDevMode(true);
            }
            if (listOfArguments.contains("-loadUpdater")) {
                // A second, hidden Updater is built for this path; the visible one from above is
                // not used further.
                loadUpdater(fullVersionUpdate);
                return;
            }
            if (listOfArguments.contains("-instdir")) {
                int index = listOfArguments.indexOf("-instdir");
                try {
                    // Example: args "-instdir C:\T" give instDir "C:\T". If -instdir is the last
                    // argument, get throws, and instDir stays empty.
                    String pathDirStr = listOfArguments.get(index + 1);
                    if (pathDirStr != null && pathDirStr.length() > 0) {
                        instDir = pathDirStr;
                    }
                } catch (IndexOutOfBoundsException e) {
                    logger.info("Verzeichnis-Parameter nicht gefunden!");
                }
            }
        }
        System.getProperties().put("apple.laf.useScreenMenuBar", "true");   // Damit die Updater-Appliaction ein Menü hat auf dem Mac

        logger.info("Updater version " + (Util.getVersion() == null ? "N/A" : Util.getVersion()));
        // check, if there is a trainer installation in the default directory of the
        // operating system or the defined directory...
        if (updater.canUpdateInArgDirectory(instDir)) {
            logger.info("Found trainer in passed in directory ('" + updater.workDir + "')...");
            updater.doUpdate(fullVersionUpdate);
        } else if (updater.canUpdateInWorkingDirectory()) {
            logger.info("Found trainer in working directory ('" + updater.workDir + "')...");
            updater.doUpdate(fullVersionUpdate);
        } else if (updater.canUpdateBySettingsEntry()) {
            logger.info("Found trainer by entry in settings file ('" + updater.workDir + "')...");
            updater.doUpdate(fullVersionUpdate);
        } else if (updater.canUpdateInDefaultDirectory()) {
            logger.info("Found trainer in default directory ('" + updater.workDir + "')...");
            updater.doUpdate(fullVersionUpdate);
        } else if (updater.canUpdateByFileChooser()) {
            logger.info("Found trainer by user selection via file chooser ('" + updater.workDir + "')...");
            updater.doUpdate(fullVersionUpdate);
        } else {
            // No candidate held the trainer jar, so only an error is shown and closing is enabled.
            updater.gui.appendMessage(TrainerTextResources.getString("UPDATER_ERROR"));
            updater.exitAction.setEnabled(true);
        }
    }

    /**
     * Checks the directory passed via console argument for the trainer jar and,
     * if one is passed, makes it the new workDir.
     *
     * @return <code>true</code> if a path is passed in and contains the trainer
     *         jar, <code>false</code> otherwise.
     */
    private boolean canUpdateInArgDirectory(String argDir) {
        // An empty or null argument returns before workDir is touched, so the next check still
        // sees the process working directory.
        if (argDir == null || argDir.length() < 1) {
            logger.info("No argDir passed in.");
            return false;
        }
        logger.info("Checking argDir: " + argDir);
        workDir = new File(argDir);
        return canUpdateInWorkingDirectory();
    }

    private static void loadUpdater(final boolean updateFullVersionData) {
        final Updater updater = new Updater(true);

        logger.info("Updater version " + (Util.getVersion() == null ? "N/A" : Util.getVersion()));

        SwingWorker<File, Void> sw = new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                try {
                    // The leftover zip is deleted after the updater download, so a later doUpdate
                    // finds no zip and downloads a fresh one. An IOException skips this delete.
                    File updaterDownloadDir = updater.downloadUpdater(updateFullVersionData);
                    // Remove a leftover update zip file
                    File updateZipFile = getUpdateFile();
                    if (updateZipFile.exists())
                        updateZipFile.delete();
                    return updaterDownloadDir;
                } catch (IOException e) {
                    logger.error("Failed to download a new updater version", e);
                    return null;
                }
            }

            @Override
            protected void done() {
                super.done();
                try {
                    logger.info("Initialising auto update by updater.jar...");
                    // done runs on the event dispatch thread; get returns null when the background
                    // download failed or had no permission.
                    File updaterJar = get();
                    if (updaterJar == null) {
                        // In the case an existing updater should be launched
                        updaterJar = new File(new File(System.getProperty("user.dir")), "updater.jar");
                    }
                    TrainerUtil.startJarWithCurrentJava(updaterJar);
                } catch (IOException | URISyntaxException e) {
                    logger.error("Failed to launch updater", e);
                } catch (InterruptedException | ExecutionException e) {
                    logger.error("Failed to launch updater", e);
                }
                logger.info("Attempting to exit after simple updater.jar download.");
                // Runs after every outcome; this hidden Updater never starts a worker thread, so
                // exit ends the process with code 0.
                updater.exit();
            }
        };
        final String message = TrainerTextResources.getString("AUTO_UPDATE_LOADING_UPDATER");
        final PleaseWaitDialog pleaseWait = new PleaseWaitDialog(updater.gui, message, sw);

        // The dialog is shown later on the event dispatch thread, not from main's thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                pleaseWait.setVisible(true);
            }
        });
    }

    private static boolean isFullVersionUpdate() {
        try {
            // Locates the jar this class was loaded from and reads its own manifest.
            File updaterJarFile = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            JarInputStream jarStream = new JarInputStream(new FileInputStream(updaterJarFile));
            Manifest manifest = jarStream.getManifest();
            jarStream.close();

            // Only the exact attribute value "true" counts. A missing attribute, or code running
            // from a folder that can't be opened as a jar stream, gives false.
            return "true".equals(manifest.getMainAttributes().getValue("Full-version-update"));
        } catch (URISyntaxException | IOException e) {
            return false;
        }
    }
}
