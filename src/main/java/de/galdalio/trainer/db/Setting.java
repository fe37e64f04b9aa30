/*
 * One application setting as a key/value row of the table "settings"; TrainerSettingsModel reads
 * and writes it.
 */
package de.galdalio.trainer.db;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("settings")
public class Setting extends Model {

	public static void createTableIfNotExists() {
		Base.exec("CREATE TABLE IF NOT EXISTS settings ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "key TEXT NOT NULL UNIQUE, "
				+ "value TEXT)");
	}

	public String getKey() {
		return getString("key");
	}

	public String getValue() {
		return getString("value");
	}

	public void setValue(String value) {
		setString("value", value);
	}
}
