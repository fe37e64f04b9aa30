/*
 * Records which news messages have been marked read, storing one GaldalioNewsReadState row per mark,
 * and answers whether a message with a given id and publish time has such a row.
 */
package de.galdalio.trainer.db;

import de.galdalio.trainer.news.GaldalioNewsMessage;

import java.time.ZonedDateTime;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaldalioNewsReadStatesModel extends DbAccessModel {

	private static final Logger logger = LoggerFactory.getLogger(GaldalioNewsReadStatesModel.class);

	public GaldalioNewsReadStatesModel(DataSource dataSource) {
		super(dataSource);
		runWithDbConn(() -> GaldalioNewsReadState.createTableIfNotExists());
	}

	public boolean isRead(String jsonId, ZonedDateTime publishedAt) {
		// Matches on the ZonedDateTime's toString text, so a row only counts if its stored
		// published_at equals that text exactly; any number of matching rows gives true.
		return callWithDbConn(() -> GaldalioNewsReadState.where("json_id = ? AND published_at = ?", jsonId, publishedAt.toString()).toArray().length > 0);
	}

	public void markRead(GaldalioNewsMessage msg) {
		GaldalioNewsReadState newsReadState = new GaldalioNewsReadState();
		newsReadState.setJsonId(msg.id);
		newsReadState.setPublishedAt(msg.publishedAt);
		
		callWithDbConn(() -> {
			boolean isSaved = newsReadState.saveIt();
			if(!isSaved) {
				logger.warn("Could not save galdalio News read state!");
			}
			return void.class;
		});
	}
}
