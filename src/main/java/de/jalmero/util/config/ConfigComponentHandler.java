/*
 * Collects config-bound components so that all of them can be written back to their configs in one
 * commit call.
 */
package de.jalmero.util.config;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

public class ConfigComponentHandler {
	/**
	 * A HashSet, so a component added twice is committed once, and commit order is not defined.
	 */
	private Set<AbstractConfigComponent<? extends Component>> components;

	public ConfigComponentHandler() {
		this.components = new HashSet<AbstractConfigComponent<? extends Component>>();
	}

	public void addConfigComponent(AbstractConfigComponent<? extends Component> component) {
		components.add(component);
	}

	public void removeConfigComponent(AbstractConfigComponent<? extends Component> component) {
		components.remove(component);
	}

	public void commit() {
		// Each component writes to its own config and key, firing that config's listeners.
		for (AbstractConfigComponent<? extends Component> comp : components) {
			comp.commit();
		}
	}
}
