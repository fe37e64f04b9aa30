/*
 * Stores application settings as key/value Setting rows and falls back to a built-in default
 * table. The first read of a key with no row saves its default, so from then on the value lives in
 * the database. Typed getters and setters convert through strings, and every setValue saves and
 * notifies the registered SettingsChangedListeners with the key. getSettingProperties exposes the
 * same data as a SettingProperties object that writes back through setValue.
 */
package de.galdalio.trainer.db;

import de.galdalio.trainer.TrainerStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public class TrainerSettingsModel extends DbAccessModel {

    private List<SettingsChangedListener> settingsChangedListeners;
    private HashMap<String, String> defaultSettings;

    public interface SettingsChangedListener {
        void settingChanged(String key);
    }

    public TrainerSettingsModel(DataSource dataSource) {
        super(dataSource);

        settingsChangedListeners = new ArrayList<>();
        
        runWithDbConn(() -> Setting.createTableIfNotExists());
    }

    public String getValue(String key) {
        // Returns null for a key that has no row and no built-in default.
        return getValue(key, null);
    }

    public boolean isValueSet(String key) {
        String value = getValue(key, null);
        // An empty stored string counts as unset, just like a missing key.
        return value != null && !"".equals(value);
    }

    private String getValue(String key, String defaultValue) {
        return callWithDbConn(() -> {
            Setting setting = Setting.findOrInit("key", key);
            // Only a key without a row reaches the defaults. For example, the first getValue of
            // maxCardBoxLevel finds no row, saves "4" and returns it, and later reads return the
            // stored text. A key absent from the defaults returns defaultValue and saves nothing.
            if (setting.isNew()) {
                HashMap<String, String> standards = getDefaults();
                if (!standards.containsKey(key)) {
                    return defaultValue;
                }
                setting.setValue(standards.get(key));
                setting.saveIt();
            }
            return setting.getValue();
        });
    }

    public void setValue(String key, String value) {
        runWithDbConn(() -> {
            Setting setting = Setting.findOrInit("key", key);
            setting.setValue(value);
            setting.saveIt();
            // Listeners run after the save, inside the same connection scope, and receive only the
            // key.
            notifySettingChangedListeners(key);
        });
    }

    public int getIntValue(String key) {
        // The fallback 0 is used only when the key has neither a row nor a default; a stored
        // non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(getValue(key, Integer.toString(0)));
    }

    public void setIntValue(String key, int integer) {
        setValue(key, Integer.toString(integer));
    }

    public long getLongValue(String key) {
        return Long.parseLong(getValue(key, Long.toString(0L)));
    }

    public void setLongValue(String key, long l) {
        setValue(key, Long.toString(l));
    }

    public boolean getBooleanValue(String key) {
        // Boolean.parseBoolean never throws: any text other than true, ignoring case, reads as
        // false.
        return Boolean.parseBoolean(getValue(key, Boolean.toString(false)));
    }

    public void setBooleanValue(String key, boolean bool) {
        setValue(key, Boolean.toString(bool));
    }

    private HashMap<String, String> getDefaults() {
        // Built once and cached; the map is only read afterwards.
        if (defaultSettings == null) {
            HashMap<String, String> defaults = new HashMap<>();
            defaults.put("justifyText", "true");
            defaults.put("startMaximized", "false");
            defaults.put("update", "false");
            defaults.put("questionCommentFontSize", "-1");
            defaults.put("answersFontSize", "-1");
            defaults.put("evaluationFontSize", "-1");
            defaults.put("maxCardBoxLevel", "4");
            defaults.put("cardBoxActive", "true");
            defaults.put("defaultCardBoxLevel", "0");
            defaults.put("useUnansweredQuestionsForCardBox", "false");
            defaults.put("useExternalImageViewer", "false");
            defaults.put("useExternalAudioPlayer", "false");
            defaults.put("showCategorySelectionMCExplanationMessage", "true");
            defaults.put("showCategorySelectionTextExplanationMessage", "true");
            defaults.put("showICUExplanationMessage", "true");
            defaults.put("showNotesExplanationMessage", "true");
            defaults.put("showExamSelectionExplanationMessage", "true");
            defaults.put("showExamModeExplanationMessage", "true");
            defaults.put("showICUFilterExplanationMessage", "true");
            defaults.put("showUnansweredFilterExplanationMessage", "true");
            defaults.put("showCardBoxFilterExplanationMessage", "true");
            defaults.put("showHistoryExplanationMessage", "true");
            defaults.put("showICUFilterExplanationMessage", "true");
            defaults.put("showTextSearchExplanationMessage", "true");
            defaults.put("showTutorialOnStartup", "true");
            defaults.put("showGaldalioNewsOnStartup", "true");
            defaultSettings = defaults;
        }
        return defaultSettings;
    }
    
    public Properties getSettingProperties() {
    	return callWithDbConn(() -> {
    		// Fallback values come from TrainerStorage.loadOldPropertiesDefaults(). Stored rows
    		// are copied with setPropertyWithoutDb, so loading neither writes back nor notifies
    		// listeners. Built-in defaults appear only for keys that already have a row.
    		SettingProperties properties = new SettingProperties(TrainerStorage.loadOldPropertiesDefaults(), this);
    		for(Setting setting : Setting.<Setting>findAll()) {
    			properties.setPropertyWithoutDb(setting.getKey(), setting.getValue());
    		}
    		return properties;
    	});
    }

    public void addSettingChangedListener(SettingsChangedListener listener) {
        settingsChangedListeners.add(listener);
    }

	public void removeSettingChangedListener(SettingsChangedListener listener) {
        settingsChangedListeners.remove(listener);
	}

    public void notifyAllSettingsChangedListeners() {
        // With no listeners, the settings table is not read at all.
        if (settingsChangedListeners == null || settingsChangedListeners.size() == 0) {
            return;
        }
        runWithDbConn(() -> {
            // One notification per stored row; keys known only as built-in defaults are not
            // announced.
            for (Setting setting : Setting.<Setting>findAll()) {
                String key = setting.getKey();
                notifySettingChangedListeners(key);
            }
        });
    }

    private void notifySettingChangedListeners(String key) {
        for (SettingsChangedListener listener : settingsChangedListeners) {
            listener.settingChanged(key);
        }
    }

}
