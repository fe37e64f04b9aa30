package de.galdalio.trainer.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.javalite.activejdbc.Base;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuestionAttributesModel extends DbAccessModel {
	
	public static final int CARD_BOX_LEVEL_UNDEFINED = -1;
	
	private List<CardBoxChangedListener> cardBoxChangedListeners =
			new ArrayList<CardBoxChangedListener>();
	
	private List<IcuChangedListener> icuChangedListeners =
			new ArrayList<IcuChangedListener>();

	private List<NoteChangedListener> notesChangedListeners =
			new ArrayList<NoteChangedListener>();

	private static final Logger logger = LoggerFactory.getLogger(QuestionAttributesModel.class);

	public QuestionAttributesModel(DataSource dataSource) {
		super(dataSource);
		runWithDbConn(() -> QuestionAttributes.createTableIfNotExists());
	}

	public void setCardBoxLevel(int questionId, int level) {
		runWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrInit("question_id", questionId);

			if(level >= 0 || level == CARD_BOX_LEVEL_UNDEFINED) {
				qa.setCardBoxLevel(level);
				qa.setCardBoxTimestamp(System.currentTimeMillis());
				qa.saveIt();
				
				notifyCardBoxChangedListeners();
			}
			else throw new IllegalArgumentException(
					"Card box level must be >=0 or CARD_BOX_LEVEL_UNDEFINED!");
		});

	}
	
	public void setCardBox_DontUseThis(int questionId, int level, long timeStamp) {
		
		/* Writes level and timestamp directly, without validation or listener notification. */
		runWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrInit("question_id", questionId);

			qa.setCardBoxLevel(level);
			qa.setCardBoxTimestamp(timeStamp);
			qa.saveIt();
		});
	}
	
	public long getCardBoxTimestamp(int questionId) {
		return (Long) callWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrCreateIt("question_id", questionId);
			return qa.getCardBoxTimestamp();
		});
	}

	public int getCardBoxLevel(int questionId) {
		return (Integer) callWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrCreateIt("question_id", questionId);
			return qa.getCardBoxLevel();
		});
	}

	public Collection<Integer> getQuestionIdsForCardBoxLevel(int level) {
		return callWithDbConn(() ->
				Collections.unmodifiableCollection(
						getIdsList(
								QuestionAttributes.where(
										"card_box_level=?", level))));
	}

	public Collection<Integer> getQuestionIdsWithDefinedCardBoxLevel() {
		return callWithDbConn(() ->
				Collections.unmodifiableCollection(
						getIdsList(
								QuestionAttributes.where(
										"NOT card_box_level=?", CARD_BOX_LEVEL_UNDEFINED))));
	}
	
	public Long getQuestionCountForCardBoxLevel(int level) {
		return callWithDbConn(() ->
				QuestionAttributes.count(
							"card_box_level=?", level));
	}
	
	public Set<Integer> getIntensiveCareUnit() {
		return callWithDbConn(() ->
				Collections.unmodifiableSet(
						getIdsSet(
								QuestionAttributes.where(
										"icu=?", true))));
	}
	
	public void setIcu(int questionId, boolean icu) {
		runWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrInit("question_id", questionId);

			qa.setIcu(icu);
			qa.saveIt();

			notifyIcuChangedListeners();
		});
	}
	
	public boolean isInIcu(int questionId) {
		return (Boolean) callWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrInit("question_id", questionId);
			return qa.isIcu();
		});		
	}

	public Map<Integer, String> getNotes() {
		return callWithDbConn(() ->
				Collections.unmodifiableMap(
						((List<QuestionAttributes>) QuestionAttributes.where(
								"NOT note IS NULL " +
								"AND NOT note=''", true))
						.stream()
						.collect(Collectors.toMap(
								QuestionAttributes::getQuestionId,
								QuestionAttributes::getNote))));
	}

	public String getNote(int questionId) {
		return callWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrInit("question_id", questionId);
			return qa.getNote();
		});
	}
	
	public void setNote(int questionId, String note) {
		runWithDbConn(() -> {
			QuestionAttributes qa = (QuestionAttributes) QuestionAttributes.findOrInit("question_id", questionId);

			qa.setNote(note);
			qa.saveIt();

			notifyNoteChangedListeners();
		});
	}
	
	private List<Integer> getIdsList(List<QuestionAttributes> attributes) {
		
		return attributes.stream()
				.map(qa -> Integer.valueOf(qa.getQuestionId()))
				.collect(Collectors.toList());
	}
	
	private Set<Integer> getIdsSet(List<QuestionAttributes> attributes) {
		
		return attributes.stream()
				.map(qa -> Integer.valueOf(qa.getQuestionId()))
				.collect(Collectors.toSet());
	}
	
	public void resetCardBox() {
		
		runWithDbConn(() -> {
			QuestionAttributes.update(
					"card_box_level=?, card_box_timestamp=?",
					"True", -1, 0);
			notifyCardBoxChangedListeners();
		});
	}
	
	public void resetIcu() {
	
		runWithDbConn(() -> {
			QuestionAttributes.update(
					"icu=?",
					"True", false);
			notifyIcuChangedListeners();
		});		
	}

	public void resetNotes() {

		runWithDbConn(() -> {
			Base.exec( "UPDATE " + QuestionAttributes.getTableName() +
					" SET " + "note" + " = NULL WHERE True");
			notifyNoteChangedListeners();
		});
	}

	public void addCardBoxChangedListener(CardBoxChangedListener listener) {
		cardBoxChangedListeners.add(listener);
	}
	
	public void notifyCardBoxChangedListeners() {
		for(CardBoxChangedListener listener : cardBoxChangedListeners) {
			listener.cardBoxLevelChanged();
		}
	}
	
	public void addIcuChangedListener(IcuChangedListener listener) {
		icuChangedListeners.add(listener);
	}

	public void notifyIcuChangedListeners() {
		for(IcuChangedListener listener : icuChangedListeners) {
			listener.icuChanged();
		}
	}


	public void addNoteChangedListener(NoteChangedListener listener) {
		notesChangedListeners.add(listener);
	}

	public void notifyNoteChangedListeners() {
		for(NoteChangedListener listener : notesChangedListeners) {
			listener.noteChanged();
		}
	}


	public interface CardBoxChangedListener {
		public void cardBoxLevelChanged();
	}
	
	public interface IcuChangedListener {
		public void icuChanged();
	}

	public interface NoteChangedListener {
		public void noteChanged();
	}
}
