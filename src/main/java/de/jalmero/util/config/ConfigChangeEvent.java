package de.jalmero.util.config;

import java.util.EventObject;

/**
 * Tells a {@link ConfigChangeListener} that a property of a {@link Config}
 * has been set. The source of the event is the config.
 */
public class ConfigChangeEvent extends EventObject {

    private static final long serialVersionUID = 4306447131752914373L;

    private final String key;
    private final String oldValue;
    private final String newValue;

    /**
     * @param config the config whose property has been set
     * @param key the key of the property
     * @param oldValue the value before, or {@code null} if the property was not set
     * @param newValue the value now
     */
    public ConfigChangeEvent(Config config, String key, String oldValue, String newValue) {
        super(config);
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
