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
    public static final String FILE_NAME_MAC_APP_CONF = GaldalioGlobals.MAC_APP_NAME + ".cfg";

    public static final String FILE_PATH_BUNDLE_MAIN = "Contents/";
    public static final String FILE_PATH_BUNDLE_JAVA = "app/";
    public static final String FILE_PATH_BUNDLE_RESOURCES = "Resources/";

    public static final String APP_BUNDLE_EXTENSION = ".app";

    private static final String DIR_NAME_DEFAULT_DIR_WINDOWS = "galdalio Pr\u00fcfungstrainer";
    private static final String DIR_NAME_DEFAULT_DIR_MAC = GaldalioGlobals.MAC_APP_NAME + APP_BUNDLE_EXTENSION;

    /**
     * The minimum version that is required for updating.
     */
    public static final String MIN_VERSION = "1.1.0.0";
    /**
     * The maximum version that can be updated.
     */
    public static final String MAX_VERSION = "1.1.99.0";

    private Thread thread;
    private File workDir = new File(System.getProperty("user.dir"));
    private AbstractAction exitAction;
    private UpdaterFrame gui;
    private boolean updateSuccess = false;

    private static Logger logger;

    public Updater() {
        this(false);
    }

    /**
     * Create the gui for the updater
     *
     * @param hidden whether the updater frame stays invisible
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

    private boolean hasUpdatePermissions() {
        return Util.canWriteInDirectory(workDir);
    }

    private boolean canUpdateInWorkingDirectory() {
        return getTrainerJar().exists();
    }

    private synchronized void doUpdate(boolean updateFullVersionData) {
        if (!hasUpdatePermissions()) {
            gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_NO_PERMISSION") + "\n");
            exitAction.setEnabled(true);
            return;
        }

        if (!isMinimumTrainerVersion()) {
            gui.appendMessage("\n" + TrainerTextResources.getStringWithSubstitution("UPDATER_MIN_VERSION_ERROR", "2026") + "\n");
            Version installedVersion = getInstalledVersion();
            gui.appendMessage("\nInstalliert: " + (installedVersion == null ? "N/A" : installedVersion.toNumericalString()));
            gui.appendMessage("\nMin: " + MIN_VERSION);
            exitAction.setEnabled(true);
            return;
        }

        if (isAboveMaxTrainerVersion()) {
            gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_MAX_VERSION_ERROR") + "\n");
            gui.appendMessage("\nInstalliert: " + getInstalledVersion().toNumericalString());
            gui.appendMessage("\nMax: " + MAX_VERSION);
            exitAction.setEnabled(true);
            return;
        }
        if (!GaldalioLicenseHandler.getInstance().hasValidLicence()
                || RegistrationHandler.isLicenseLocked()) {
            gui.appendMessage(TrainerTextResources.getString("UPDATER_LICENSE_ERROR"));
            exitAction.setEnabled(true);
            return;
        }
        if (!isFullVersionUpdate() && !getDataFile().exists()) {
            String url = TrainerTextResources.getStringWithSubstitution(
                    "LATEST_VERSION_DOWNLOAD_URL_FULL_VERSION",
                    new String[]{"2026", "2026"});
            gui.appendMessage(TrainerTextResources.getStringWithSubstitution("UPDATER_NO_FULL_VERSION_ERROR", url));
            exitAction.setEnabled(true);
            return;
        }

        final File updateFile = getUpdateFile();
        final ZipUtil unzip = new ZipUtil();
        unzip.addProgressListener(gui);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean delete = false;

                if (!updateFile.exists()) {
                    logger.info("Data for update not found. (search location: " + updateFile.getAbsolutePath() + ")");
                    // Download the data
                    try {
                        gui.appendMessage(TrainerTextResources.getString("UPDATE_DOWNLOAD_START") + "\n");
                        downloadUpdate(updateFullVersionData);
                        gui.appendMessage(TrainerTextResources.getString("UPDATE_DOWNLOAD_SUCCESS") + "\n\n");
                        // the update has been downloaded here, so it needs
                        // to be removed afterwards
                        delete = true;
                    } catch (IOException ex) {
                        logger.error("Unable to download update file", ex);
                        String url;
                        if (updateFullVersionData) {
                            url = TrainerTextResources.getStringWithSubstitution(
                                    "LATEST_VERSION_DOWNLOAD_URL_FULL_VERSION",
                                    "2026");
                        } else {
                            url = TrainerTextResources.getStringWithSubstitution(
                                    "LATEST_VERSION_DOWNLOAD_URL",
                                    "2026");
                        }
                        JOptionPane.showMessageDialog(null, TrainerTextResources.getStringWithSubstitution(
                                "AUTO_UPDATE_FAILED_TEXT", url),
                                TrainerTextResources.getString("AUTO_UPDATE_FAILED_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        gui.appendMessage("\n" + TrainerTextResources.getString("UPDATE_DOWNLOAD_FAILED") + "\n\n");
                        exitAction.setEnabled(true);
                        return;
                    } catch (Exception ex) {
                        gui.appendMessage(ex.getMessage());
                    }
                }

                // UNZIP THE ZIP-FILE AND SYSTEM SPECIFIC COPY---
                try {
                    gui.appendMessage("Installiere nach " + workDir + "\n");

                    // unzip
                    updateSuccess = unzip.unZipFile(updateFile, workDir);

                    // handling for mac apps (OS dependant move of files)
                    if (OSDetector.getOs().isMac()) {
                        // copy main jar, conf and lib
                        File unpackedTrainerJar = new File(workDir, FILE_NAME_TRAINER_JAR);
                        File originalTrainerDir = new File(workDir.getParentFile(), FILE_PATH_BUNDLE_JAVA);
                        File originalTrainerJar = new File(originalTrainerDir, FILE_NAME_TRAINER_JAR);
                        File unpackedTrainerLibDir = new File(workDir, DIR_NAME_LIB);
                        File originalTrainerLibDir = new File(new File(workDir.getParentFile(), FILE_PATH_BUNDLE_JAVA), DIR_NAME_LIB);
                        File config = new File(workDir, FILE_NAME_MAC_APP_CONF);
                        File targetConfig = new File(originalTrainerDir, FILE_NAME_MAC_APP_CONF);
                        
                        // move trainer.jar
                        Files.move(unpackedTrainerJar.toPath(), originalTrainerJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Copy new lib files to trainer/lib dir
                        if (unpackedTrainerLibDir.exists()) {
                            FileUtils.copyDirectory(unpackedTrainerLibDir, originalTrainerLibDir);
                            FileUtils.deleteDirectory(unpackedTrainerLibDir);
                        }
                        // move config file
                        if (config.exists()) {
                            Files.move(config.toPath(), targetConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }

                } catch (IOException ex) {
                    delete = true;
                }

                if (updateSuccess) {
                    gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_SUCCESS"));
                } else {
                    gui.appendMessage("\n" + TrainerTextResources.getString("UPDATER_ERROR"));
                }

                if (delete) {
                    updateFile.delete();
                }

                exitAction.setEnabled(true);
            }
        });

        thread.start();
    }

    public static File getUpdateFile() {
        File userDir = new File(System.getProperty("user.dir"));
        return new File(userDir, FILE_NAME_UPDATE_ZIP);
    }

    /**
     * Downloads the update files.
     *
     * @throws IOException
     */
    private void downloadUpdate(boolean updateFullVersionData) throws IOException {
        AutoUpdater autoupdater = new AutoUpdater(updateFullVersionData);
        autoupdater.retrieveUpdateInfos();

        if (AutoUpdater.hasAutoUpdatePermissions()) {
            logger.info("Downloading update files from " + autoupdater.getUpdateUrl());
            autoupdater.downloadUpdate(gui);
        }
    }

    /**
     * Downloads the updater.jar file from the update server.
     *
     * @return the downloaded updater jar file or null
     * @throws IOException
     */
    private File downloadUpdater(boolean updateFullVersionData) throws IOException {
        AutoUpdater autoupdater = new AutoUpdater(updateFullVersionData);
        autoupdater.retrieveUpdateInfos();

        if (AutoUpdater.hasAutoUpdatePermissions()) {
            File updaterJar = autoupdater.performAutoupdaterUpdate();
            return updaterJar;
        } else {
            return null;
        }
    }

    /**
     * Check if the trainer version is above the min required version. If no
     * version could be find return false.
     *
     * @return
     */
    private boolean isMinimumTrainerVersion() {
        Version version = getInstalledVersion();

        if (version == null) {
            return false;
        }
        return version.compareTo(new Version(MIN_VERSION)) >= 0;
    }

    private boolean isAboveMaxTrainerVersion() {
        Version version = getInstalledVersion();

        if (version == null) {
            return true;
        }
        return version.compareTo(new Version(MAX_VERSION)) > 0;
    }

    /**
     * Gets the current version from the manifest of the Trainer-JAR
     *
     * @return The installed version
     */
    private Version getInstalledVersion() {
        Version version;

        try (JarFile jarFile = new JarFile(getTrainerJar())) {
            Attributes attr = jarFile.getManifest().getMainAttributes();

            String implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            version = new Version(implVersion);
        } catch (IOException ex) {
            logger.error("Unable to retrieve version from " + FILE_NAME_TRAINER_JAR + "!", ex);
            version = null;
        }
        return version;
    }

    /**
     * @return The {@value #FILE_NAME_TRAINER_JAR}
     */
    private File getTrainerJar() {
        File file;
        if (OSDetector.getOs().isMac()) {
            file = new File(workDir.getParentFile(), FILE_PATH_BUNDLE_JAVA + FILE_NAME_TRAINER_JAR);
        } else {
            file = new File(workDir, FILE_NAME_TRAINER_JAR);
        }

        return file;
    }

    private File getDataFile() {
        if (OSDetector.getOs().isMac()) {
            File resourcesDir = new File(workDir.getParentFile(), FILE_PATH_BUNDLE_RESOURCES);
            File dataDir = new File(resourcesDir, "data");
            return new File(dataDir, "data.bin");
        } else {
            File dataDir = new File(workDir, "data");
            return new File(dataDir, "data.bin");
        }
    }

    private boolean canUpdateBySettingsEntry() {
        String installDir = GaldalioGlobals.getInstallDir();
        if (installDir == null) {
            logger.error("Cannot update by settings entry, because the 'install_dir'-entry does not exist in the user's settings file!");
            return false;
        }
        workDir = new File(installDir);

        return canUpdateInWorkingDirectory();
    }

    /**
     * Checks the default trainer directory, that depends on the operation
     * system.
     *
     * @return If the <code>Updater</code> is started from a default
     *         installation directory true - otherwise false
     */
    private boolean canUpdateInDefaultDirectory() {
        if (OSDetector.getOs().isWindows()) {
            workDir = new File(System.getenv("PROGRAMFILES"), DIR_NAME_DEFAULT_DIR_WINDOWS);
        } else if (OSDetector.getOs().isMac()) {
            workDir = new File("/Applications/", DIR_NAME_DEFAULT_DIR_MAC);
            workDir = new File(new File(workDir, FILE_PATH_BUNDLE_MAIN), FILE_PATH_BUNDLE_RESOURCES);
        } else if (OSDetector.getOs().isLinux()) {
            workDir = new File(System.getProperty("user.home"), "galdalioTrainer");
        }

        return canUpdateInWorkingDirectory();
    }

    /**
     * As a last resort: Use a FileChooser to ask the user where the installed
     * files are.
     *
     * @return If the <code>Updater</code> was started from a directory
     *         selected by the user (via file chooser) true - otherwise false
     */
    private boolean canUpdateByFileChooser() {
        gui.setEnabled(false);

        JOptionPane.showMessageDialog(gui, TrainerTextResources.getString("UPDATER_CHOOSE_DIR_MESSAGE"), TrainerTextResources.getString("UPDATER_CHOOSE_DIR_TITLE"), JOptionPane.INFORMATION_MESSAGE);

        logger.info("Opening File-Chooser...");

        JFileChooser chooser = new JFileChooser();
        if (OSDetector.getOs().isMac()) {
            logger.info("Mac OS X platform detected!");
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.addChoosableFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.getName().endsWith(APP_BUNDLE_EXTENSION)) {
                        File trainerJar = new File(f, FILE_PATH_BUNDLE_MAIN + FILE_PATH_BUNDLE_JAVA + FILE_NAME_TRAINER_JAR);
                        return trainerJar.exists();
                    } else {
                        return f.isDirectory();
                    }
                }

                @Override
                public String getDescription() {
                    return TrainerTextResources.getString("APPLICATION_TITLE_SHORT");
                }
            });
        } else {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }

        int result = chooser.showOpenDialog(gui);
        gui.setEnabled(true);
        gui.toFront();
        if (result == JFileChooser.APPROVE_OPTION) {
            workDir = chooser.getSelectedFile();
            if (OSDetector.getOs().isMac() && workDir.getName().endsWith(APP_BUNDLE_EXTENSION)) {
                workDir = new File(workDir, FILE_PATH_BUNDLE_MAIN + FILE_PATH_BUNDLE_RESOURCES);
            }
            logger.info("Selected directory '" + workDir + "' for update");
            return canUpdateInWorkingDirectory();
        } else {
            return false;
        }
    }

    /**
     * Exit the updater
     */
    public void exit() {
        // wait
        if (thread != null && thread.isAlive()) {
            try {
                thread.join(20000);
            } catch (InterruptedException iex) {
            }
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
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        File appDir = GaldalioGlobals.getApplicationDirectory();
        System.setProperty("trainerAppDir", appDir.getAbsolutePath());

        logger = LoggerFactory.getLogger(Updater.class);
        de.jalmero.util.logging.Logger.createInstance(false, appDir);

        // Create the gui
        Updater updater = new Updater();

        // Set look & feel
        GaldalioGlobals.configureDefaultUI();
        
        logger.info("Updater ausgeführt mit diesen Argumenten: " + String.join(" ", args));

        boolean updateFullVersionData = GaldalioGlobals.isFullVersionUpdate();
        String argDir = "";
        if (args.length > 0) {
            List<String> argList = Arrays.asList(args);

            if (argList.contains("-dev")) {
                GaldalioGlobals.setDevMode(true);
            }

            if (argList.contains("-loadUpdater")) {
                loadUpdater(updateFullVersionData);
                return;
            } else if (argList.contains("-instdir")) {
                int dirIndex = argList.indexOf("-instdir");
                try {
                    String className = args[dirIndex + 1];
                    if (className != null && className.length() > 0) {
                        argDir = className;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    logger.info("Verzeichnis-Parameter nicht gefunden!");
                }
            }
        }

        System.getProperties().put("apple.laf.useScreenMenuBar", "true");

        logger.info("Updater version " + (Util.getVersion() == null ? "N/A" : Util.getVersion()));

        // start updater
        if (updater.canUpdateInArgDirectory(argDir)) {
            logger.info("Found trainer in passed in directory ('" + updater.workDir + "')...");
            updater.doUpdate(updateFullVersionData);
        } else if (updater.canUpdateInWorkingDirectory()) {
            logger.info("Found trainer in working directory ('" + updater.workDir + "')...");
            updater.doUpdate(updateFullVersionData);
        } else if (updater.canUpdateBySettingsEntry()) {
            logger.info("Found trainer by entry in settings file ('" + updater.workDir + "')...");
            updater.doUpdate(updateFullVersionData);
        } else if (updater.canUpdateInDefaultDirectory()) {
            logger.info("Found trainer in default directory ('" + updater.workDir + "')...");
            updater.doUpdate(updateFullVersionData);
        } else if (updater.canUpdateByFileChooser()) {
            logger.info("Found trainer by user selection via file chooser ('" + updater.workDir + "')...");
            updater.doUpdate(updateFullVersionData);
        } else {
            updater.gui.appendMessage(TrainerTextResources.getString("UPDATER_ERROR"));
            updater.exitAction.setEnabled(true);
        }
    }

    private boolean canUpdateInArgDirectory(String argDir) {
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

        SwingWorker<File, Void> worker = new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                File updaterJar = null;
                try {
                    updaterJar = updater.downloadUpdater(updateFullVersionData);
                    File updateFile = Updater.getUpdateFile();
                    if (updateFile.exists()) {
                        updateFile.delete();
                    }
                } catch (IOException ex) {
                    logger.error("Failed to download a new updater version", ex);
                }

                return updaterJar;
            }

            @Override
            protected void done() {
                super.done();

                try {
                    logger.info("Initialising auto update by updater.jar...");

                    File updaterJar = get();    // might contain a new updater.jar
                    if (updaterJar == null) {
                        updaterJar = new File(new File(System.getProperty("user.dir")), "updater.jar");
                    }

                    TrainerUtil.startJarWithCurrentJava(updaterJar);
                } catch (IOException | URISyntaxException ex) {
                    // error wenn updater nicht starten konnte
                    logger.error("Failed to launch updater", ex);
                } catch (InterruptedException | ExecutionException ex) {
                    logger.error("Failed to launch updater", ex);
                }

                logger.info("Attempting to exit after simple updater.jar download.");
                updater.exit();
            }
        };

        String message = TrainerTextResources.getString("AUTO_UPDATE_LOADING_UPDATER");
        final PleaseWaitDialog pleaseWait = new PleaseWaitDialog(updater.gui, message, worker);

        // execute the dialog
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                pleaseWait.setVisible(true);
            }
        });
    }

    private static boolean isFullVersionUpdate() {
        File updaterLocation = null;
        try {
            // get jar file from where the updater is running
            updaterLocation = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());

            // get manifest
            JarInputStream jis = new JarInputStream(new FileInputStream(updaterLocation));
            Manifest mf = jis.getManifest();
            jis.close();

            // get info from manifest
            String fullversionUpdate = mf.getMainAttributes().getValue("Full-version-update");
            return "true".equals(fullversionUpdate);
        } catch (URISyntaxException | IOException ex) {
            // nothing -> assume false
        }

        return false;
    }
}
