/*
 * Wraps a Properties object with typed getters and notifies registered listeners whenever a value
 * is set through setProperty. Typed getters throw IllegalArgumentException for both missing keys
 * and unparsable values. Lookups through Properties.getProperty also consult any defaults table
 * the wrapped Properties was built with.
 */
package de.jalmero.util.config;

import de.jalmero.util.logging.Logger;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class Config {
    protected Properties properties;
    private Set<ConfigChangeListener> listeners;

    /**
     * Leaves properties null, so a subclass must assign it before any getter or setter is used.
     */
    protected Config() {
        listeners = new HashSet<ConfigChangeListener>();
    }

    public Config(Properties properties) {
        this.properties = properties;
        listeners = new HashSet<ConfigChangeListener>();
    }

    /**
     * @return The property for the given key or {@code null} if no property could
     * be found for the given key
     */
    public String getString(String key) {
        return properties.getProperty(key);
    }

    public boolean getBool(String key) {
        String stringValue = properties.getProperty(key);
        if (stringValue != null) {
            // The match ignores case, so "TRUE" and "False" are accepted, while "yes" or "1"
            // throw.
            if (stringValue.equalsIgnoreCase("true")) {
                return true;
            } else if (stringValue.equalsIgnoreCase("false")) {
                return false;
            } else {
                throw new IllegalArgumentException(
                        "The value of the specified key is not of type: boolean");
            }
        } else {
            throw new IllegalArgumentException("Key not found in config: " + key);
        }
    }

    public int getInt(String key) {
        try {
            String stringValue = properties.getProperty(key);
            if (stringValue == null) {
                // This exception is not a NumberFormatException, so it passes the catch below
                // unchanged.
                throw new IllegalArgumentException("Key not found in config: " + key);
            }
            // For example, "12" gives 12, while "1.5" or " 12" (with surrounding spaces) fail here
            // and are logged, then rethrown as IllegalArgumentException without the original
            // cause.
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException nfe) {
            log(nfe);
            throw new IllegalArgumentException(
                    "The value of the property for the specified key is not of type: int");
        }
    }

    public long getLong(String key) {
        try {
            String stringValue = properties.getProperty(key);
            if (stringValue == null) {
                throw new IllegalArgumentException("Key not found in config: " + key);
            }
            // Values beyond int range, such as "3000000000", parse here even though getInt would
            // reject them.
            return Long.parseLong(stringValue);
        } catch (NumberFormatException nfe) {
            log(nfe);
            throw new IllegalArgumentException(
                    "The value of the property for the specified key is not of type: long");
        }
    }

    /**
     * @return The double value of the property for the given key
     */
    public double getDouble(String key) {
        try {
            String stringValue = properties.getProperty(key);
            if (stringValue == null) {
                throw new IllegalArgumentException("Key not found in config: " + key);
            }
            // Double.parseDouble also accepts forms such as "1e3" (1000.0) and "NaN".
            return Double.parseDouble(stringValue);
        } catch (NumberFormatException nfe) {
            log(nfe);
            throw new IllegalArgumentException(
                    "The value of the property for the specified key is not of type: double");
        }
    }

    private static void log(Object toLog) {
        Logger.getInstance().log(Config.class, toLog);
    }

    private static void log(Object toLog, Throwable t) {
        Logger.getInstance().log(Config.class, toLog, t);
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * @return The property for the given key or {@code null} if no property could
     * be found for the given key This method is an alias for
     * {@link Config#getString(String)}
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        // The old value is read before the write so the event can carry both values; it is null
        // when the key was absent.
        String oldValue = getProperty(key);
        properties.setProperty(key, value);
        fireConfigChangeEvent(key, oldValue, value);
    }

    protected void fireConfigChangeEvent(String property, String oldValue, String newValue) {
        // No event object is built when nobody listens.
        if (listeners.size() > 0) {
            ConfigChangeEvent cce = new ConfigChangeEvent(this, property, oldValue, newValue);
            for (ConfigChangeListener listener : listeners) {
                listener.configChanged(cce);
            }
        }
    }

    public void addConfigChangeListener(ConfigChangeListener listener) {
        // Backed by a HashSet, so adding the same listener twice registers it once, and
        // notification order is not defined.
        listeners.add(listener);
    }

    public void removeConfigChangeListener(ConfigChangeListener listener) {
        listeners.remove(listener);
    }
}
