/*
 * Process-wide logger: createInstance must run before getInstance, and only its first call sets
 * the flags. Each message gets a timestamp and class prefix, goes to standard output, and also
 * goes to a file when the lazily loaded ConfigFile names one under "logFile". Loading that
 * ConfigFile logs through this same logger, so overrideConfig uses the ignoreConfig flag to let
 * those nested calls log without consulting the config that is still being built.
 */
package de.jalmero.util.logging;

import de.jalmero.util.config.ConfigFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {
    /**
     * File name looked up in the application data directory; the constant below is the classpath
     * resource that supplies its defaults.
     */
    private static final String LOGGER_CONFIG_FILE_NAME = "logger.config";
    private static final String INTERNAL_LOGGER_CONFIG_FILE_PATH = "de/jalmero/util/logging/resources/logger.config";
    /**
     * True only while overrideConfig is loading the config, which marks nested log calls as
     * re-entrant.
     */
    private boolean ignoreConfig = false;
    private ConfigFile config = null;
    private boolean doLogging = true;
    private BufferedWriter logFileWriter;
    private File applicationDataDir;

    private static Logger instance;

    private Logger(File applicationDataDir, boolean doLogging) {
        this.applicationDataDir = applicationDataDir;
        this.doLogging = doLogging;
    }

    public void log(Class<?> cl, Object toLog) {
        if (!doLogging) {
            return;
        }

        if (overrideConfig() || doLogging) {
            String str = getLoggingTimestamp() + " [" + cl + "]: " + toLog;
            doLog(str);
        }
    }

    public void log(Class<?> cl, Object toLog, Throwable t) {
        if (!doLogging) {
            return;
        }

        // A null throwable falls back to the plain form, so no trace section is appended.
        if (t == null) {
            log(cl, toLog);
            return;
        }

        if (overrideConfig() || doLogging) {
            String trace = "";
            // With the defaulting getBool, a missing "logExceptions" key means traces are
            // included.
            if (overrideConfig() || config.getBool("logExceptions", true)) {
                trace = buildThrowableTrace(t);
            }

            String str = getLoggingTimestamp() + " [" + cl + "]: " + toLog + "\n" + trace;
            doLog(str);
        }
    }

    private String buildThrowableTrace(Throwable t) {
        return buildThrowableTrace(t, "");
    }

    /**
     * Walks the cause chain one throwable at a time; an exception with one cause produces two
     * blocks, each holding a message, a class line and one line per stack frame.
     */
    private String buildThrowableTrace(Throwable t, String trace) {
        if (t == null) {
            return trace;
        }
        trace += t.getMessage() + "\n";
        trace += t.getClass() + ":\n";
        for (StackTraceElement currentElement : t.getStackTrace()) {
            trace += currentElement + "\n";
        }
        return buildThrowableTrace(t.getCause(), trace);
    }

    private boolean overrideConfig() {
        // A nested call made while the config is loading lands here and logs unconditionally.
        if (ignoreConfig) {
            return true;
        } else {
            ignoreConfig = true;
        }

        if (config == null) {
            config = loadConfig();
        }

        // True means no config is available, so callers skip every config lookup.
        boolean ret = config == null;
        if (ret && doLogging) {
            System.out.println("Unable to access logging config file!");
        }

        ignoreConfig = false;
        return ret;
    }

    private ConfigFile loadConfig() {
        return new ConfigFile(LOGGER_CONFIG_FILE_NAME, INTERNAL_LOGGER_CONFIG_FILE_PATH,
                applicationDataDir);
    }

    private String getLoggingTimestamp() {
        Date d = new Date(System.currentTimeMillis());
        // Pattern "kk" counts hours 1 to 24, so a quarter past midnight prints as 24:15:00.000.
        return new SimpleDateFormat("kk:mm:ss.SSS").format(d);
    }

    public static synchronized Logger createInstance(boolean doLogging, File applicationDataDir) {
        // Later calls return the existing instance and ignore their arguments.
        if (instance == null) {
            instance = new Logger(applicationDataDir, doLogging);
        }
        return instance;
    }

    public static synchronized Logger createInstance(boolean doLogging) {
        return createInstance(doLogging, null);
    }

    public static Logger getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No instance of Logger has been created");
        }
        return instance;
    }

    public void setDoLogging(boolean doLogging) {
        this.doLogging = doLogging;
    }

    public void setConfig(ConfigFile config) {
        this.config = config;
    }

    private void doLog(String toLog) {
        if (isLoggingToFile()) {
            try {
                logFileWriter.write(toLog);
                logFileWriter.newLine();
                logFileWriter.flush();
            } catch (IOException e) {
                if (doLogging) {
                    System.out.println(e);
                }
            }
        }

        System.out.println(toLog);
    }

    private boolean isLoggingToFile() {
        // The writer is created lazily on the first message logged while "logFile" is set, and
        // creation is retried on later messages if it failed.
        if (!overrideConfig() && config.getString("logFile") != null) {
            if (logFileWriter == null) {
                try {
                    createLogFile();
                } catch (IOException e) {
                    if (doLogging) {
                        System.out.println("Unable to create log file:\n" + e);
                    }
                }
            }
        }

        if (logFileWriter != null) {
            return true;
        }
        return false;
    }

    private void createLogFile() throws IOException {
        File file;
        if (applicationDataDir != null) {
            // A relative "logFile" value is resolved under the application data directory when one
            // was given.
            file = new File(applicationDataDir, config.getString("logFile"));
        } else {
            file = new File(config.getString("logFile"));
        }
        // When the path is a directory, no writer is created, so messages go to standard output
        // only.
        if (!file.isDirectory()) {
            // Uses the getBool without a default, so "appendToLogFile" must be present; otherwise
            // it throws IllegalArgumentException, which isLoggingToFile does not catch.
            if (!config.getBool("appendToLogFile")) {
                file.delete();
                file.createNewFile();
            }
            // Opened in append mode in both cases; the file was emptied beforehand when appending
            // is off.
            logFileWriter = new BufferedWriter(new FileWriter(file, true));
        }
    }

    public void shutdownLogger() {
        // Can itself create the log file if none has been opened yet; errors while closing are
        // ignored.
        if (isLoggingToFile()) {
            try {
                logFileWriter.close();
            } catch (IOException e) {
            }
        }
    }
}
