/*
 * Callback for property changes made through Config.setProperty.
 */
package de.jalmero.util.config;

public interface ConfigChangeListener {
	public void configChanged(ConfigChangeEvent event);
}
