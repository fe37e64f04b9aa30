/*
 * One online game setting (login, password, server session, profile user id) as a key/value row
 * of the table "trainer_online_game_settings"; TrainerOnlineGameSettings reads and writes it.
 */
package de.galdalio.trainer.db;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("trainer_online_game_settings")
public class TrainerOnlineGameSetting extends Model {

	public static void createTableIfNotExists() {
		Base.exec("CREATE TABLE IF NOT EXISTS trainer_online_game_settings ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "key TEXT NOT NULL UNIQUE, "
				+ "value TEXT)");
	}

	public String getValue() {
		return getString("value");
	}

	public void setValue(String value) {
		setString("value", value);
	}
}
