/*
 * Loads a properties file from an application data directory, layered over defaults read from a
 * classpath resource. When the file is missing but the resource exists and a directory was given,
 * the resource is copied out to create the file, and the file is then loaded. All I/O errors are
 * logged rather than thrown, so construction always yields a usable, possibly empty, config.
 */
package de.jalmero.util.config;

import de.jalmero.util.Util;
import de.jalmero.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigFile extends Config {
    private File applicationDataDirectory;
    private boolean doCreateFiles;

    public ConfigFile(String configFileName) {
        // With no default resource and no directory, the file is resolved against the working
        // directory and no file is ever created.
        this(configFileName, null);
    }

    public ConfigFile(String configFileName, String classpathToDefaultFile) {
        this(configFileName, classpathToDefaultFile, null);
    }

    public ConfigFile(String configFileName, String classpathToDefaultFile,
            File applicationDataDirectory) {
        this(configFileName, classpathToDefaultFile, applicationDataDirectory, true);
    }

    public ConfigFile(String configFileName, String classpathToDefaultFile,
            File applicationDataDirectory, boolean doCreateFiles) {
        this.applicationDataDirectory = applicationDataDirectory;
        this.doCreateFiles = doCreateFiles;

        InputStream defaultStream = null;
        InputStream inputStream = null;
        Properties defaultConfig = null;

        if (classpathToDefaultFile != null) {
            defaultConfig = new Properties();
            defaultStream = this.getClass().getClassLoader()
                    .getResourceAsStream(classpathToDefaultFile);
            // The defaults table is linked before it is loaded below, so lookups still fall back
            // to it once it is filled.
            properties = new Properties(defaultConfig);
        } else {
            properties = new Properties();
        }

        try {
            if (defaultStream != null) {
                // Defaults load before the user file is opened, so they are available even when
                // the file is missing.
                defaultConfig.load(defaultStream);
            }

            // A null directory makes File resolve the name against the working directory.
            File file = new File(this.applicationDataDirectory, configFileName);
            inputStream = new FileInputStream(file);
            properties.load(inputStream);
        } catch (FileNotFoundException e) {
            log("No config file has been found: " + e.getMessage());

            // When the resource cannot be found, getResourceAsStream returns null, so nothing is
            // created and the config stays empty.
            if (defaultStream != null) {
                if (applicationDataDirectory != null) {
                    log("Creating a new config file in the application data directory with default values");
                    // This call opens its own stream on the resource, because the one opened here
                    // has already been read by the defaults load.
                    this.createExternalConfigFile(configFileName, classpathToDefaultFile);
                } else {
                    log("Using internal i.e. default config file only, no external files will be created!");
                }
            }
        } catch (IOException e) {
            // Any other read error is only logged, leaving whatever was loaded so far in place.
            log(e);
        } finally {
            if (defaultStream != null) {
                try {
                    defaultStream.close();
                } catch (IOException e) {
                    log("Unable to close defaultStream", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log("Unable to close inputStream", e);
                }
            }
        }
    }

    public void createExternalConfigFile(String configFileName, String classpathToDefaultFile) {
        // With file creation disabled, the config keeps only the classpath defaults.
        if (!doCreateFiles) {
            return;
        }

        InputStream defaultStream = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            defaultStream = this.getClass().getClassLoader()
                    .getResourceAsStream(classpathToDefaultFile);
            File file = new File(applicationDataDirectory, configFileName);
            outputStream = new FileOutputStream(file);
            // Util.copyStream receives the resource stream as is; when the resource is missing
            // that stream is null, and the result depends on Util.copyStream.
            Util.copyStream(defaultStream, outputStream);

            inputStream = new FileInputStream(file);
            // Reloads from the file just written, so properties reflect what actually reached
            // disk.
            properties.load(inputStream);
        } catch (FileNotFoundException ffe) {
            log(ffe);
        } catch (IOException ioe) {
            log(ioe);
        } finally {
            if (defaultStream != null) {
                try {
                    defaultStream.close();
                } catch (IOException e) {
                    log("Unable to close defaultStream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log("Unable to close inputStream", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log("Unable to close inputStream", e);
                }
            }
        }
    }

    public boolean getBool(String key, boolean defaultValue) {
        try {
            // Any exception, whether from a missing key or a value such as "yes", yields the
            // default.
            return getBool(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static void log(Object toLog) {
        Logger.getInstance().log(ConfigFile.class, toLog);
    }

    private static void log(Object toLog, Throwable t) {
        Logger.getInstance().log(ConfigFile.class, toLog, t);
    }
}
