/*
 * Marks one news message as read: a row of the table "galdalio_news_read_states" with the
 * message's id and its publish time, stored as the ZonedDateTime's toString text, which is the
 * form GaldalioNewsReadStatesModel.isRead compares with.
 */
package de.galdalio.trainer.db;

import java.time.ZonedDateTime;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("galdalio_news_read_states")
public class GaldalioNewsReadState extends Model {

	public static void createTableIfNotExists() {
		Base.exec("CREATE TABLE IF NOT EXISTS galdalio_news_read_states ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "json_id TEXT NOT NULL, "
				+ "published_at TEXT)");
	}

	public String getJsonId() {
		return getString("json_id");
	}

	public void setJsonId(String jsonId) {
		setString("json_id", jsonId);
	}

	public void setPublishedAt(ZonedDateTime publishedAt) {
		setString("published_at", publishedAt == null ? null : publishedAt.toString());
	}
}
