/*
 * Properties view of the trainer settings. Its setProperty also writes the value to the
 * TrainerSettingsModel, which saves it and notifies listeners; setPropertyWithoutDb fills the map
 * only, for loading stored values.
 */
package de.galdalio.trainer.db;

import java.util.Properties;

public class SettingProperties extends Properties {
	private final TrainerSettingsModel settingsModel;
	
	public SettingProperties(Properties defaults, TrainerSettingsModel settingsModel) {
		super(defaults);
		this.settingsModel = settingsModel;
	}
	
	@Override
	public Object setProperty(String key, String value) {
		settingsModel.setValue(key, value);
		return super.setProperty(key, value);
	}
	
	public Object setPropertyWithoutDb(String key, String value) {
		return super.setProperty(key, value);
	}
}
