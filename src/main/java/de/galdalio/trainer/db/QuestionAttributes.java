/*
 * The attributes a user gives one question, as a row of the table "question_attributes" keyed by
 * question_id: card box level (QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED when the question
 * is in no compartment) with the time of its last change, the intensive care unit flag and a note.
 * Columns a row does not hold yet read as undefined level, timestamp 0, not in the ICU.
 */
package de.galdalio.trainer.db;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

@Table("question_attributes")
public class QuestionAttributes extends Model {

	public static void createTableIfNotExists() {
		Base.exec("CREATE TABLE IF NOT EXISTS question_attributes ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "question_id INTEGER NOT NULL UNIQUE, "
				+ "card_box_level INTEGER DEFAULT " + QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED + ", "
				+ "card_box_timestamp INTEGER DEFAULT 0, "
				+ "icu INTEGER DEFAULT 0, "
				+ "note TEXT)");
	}

	public int getQuestionId() {
		return getInteger("question_id");
	}

	public int getCardBoxLevel() {
		Integer level = getInteger("card_box_level");
		return level == null ? QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED : level;
	}

	public void setCardBoxLevel(int cardBoxLevel) {
		setInteger("card_box_level", cardBoxLevel);
	}

	public long getCardBoxTimestamp() {
		Long timestamp = getLong("card_box_timestamp");
		return timestamp == null ? 0L : timestamp;
	}

	public void setCardBoxTimestamp(long cardBoxTimestamp) {
		setLong("card_box_timestamp", cardBoxTimestamp);
	}

	public boolean isIcu() {
		return Boolean.TRUE.equals(getBoolean("icu"));
	}

	public void setIcu(boolean icu) {
		setBoolean("icu", icu);
	}

	public String getNote() {
		return getString("note");
	}

	public void setNote(String note) {
		setString("note", note);
	}
}
