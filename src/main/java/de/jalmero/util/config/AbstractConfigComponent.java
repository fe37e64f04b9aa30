/*
 * Binds an AWT component to one config key: the value is pulled into the component at construction
 * and written back by commit. Subclasses choose how the value is shown and read.
 */
package de.jalmero.util.config;

import java.awt.Component;

public abstract class AbstractConfigComponent<E extends Component> {
	private E component;
	protected Config config;
	protected String key;

	public AbstractConfigComponent(E component, Config config, String key) {
		this.component = component;
		this.config = config;
		this.key = key;
		// Runs before any subclass field initializers, so a subclass override may rely only on the
		// component, config and key set above.
		displayConfigValue();
	}

	public E getComponent() {
		return component;
	}

	public String getKey() {
		return key;
	}

	protected void commit() {
		// Goes through Config.setProperty, so every commit notifies change listeners, even when
		// the value is unchanged.
		config.setProperty(key, getComponentValue());
	}

	protected abstract void displayConfigValue();

	public String getConfigValue() {
		return config.getString(key);
	}

	public abstract String getComponentValue();
}
