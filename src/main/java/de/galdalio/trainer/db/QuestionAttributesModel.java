/*
 * Stores per-question attributes as QuestionAttributes rows keyed by question_id: card box level
 * and timestamp, intensive care unit flag, and note. Each call runs inside its own connection
 * scope. Writers fetch or initialise the row with findOrInit, set fields, save, and then tell the
 * listeners registered for that kind of attribute; bulk resets update every row and notify once.
 * Listeners are held in plain lists and called synchronously, in registration order, while the
 * connection is still open.
 */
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

    /**
     * Sentinel level meaning the question is in no card box; resetCardBox writes it to every row
     * and the defined-level query excludes it.
     */
    public static final int CARD_BOX_LEVEL_UNDEFINED = -1;
    private List<CardBoxChangedListener> cardBoxChangedListeners;
    private List<IcuChangedListener> icuChangedListeners;
    private List<NoteChangedListener> notesChangedListeners;

    public interface CardBoxChangedListener {
        void cardBoxLevelChanged();
    }

    public interface IcuChangedListener {
        void icuChanged();
    }

    public interface NoteChangedListener {
        void noteChanged();
    }

    private static final Logger logger = LoggerFactory.getLogger(QuestionAttributesModel.class);

    public QuestionAttributesModel(DataSource dataSource) {
        super(dataSource);

        cardBoxChangedListeners = new ArrayList<>();
        icuChangedListeners = new ArrayList<>();
        notesChangedListeners = new ArrayList<>();
        runWithDbConn(() -> QuestionAttributes.createTableIfNotExists());
    }

    public void setCardBoxLevel(int questionId, int cardBoxLevel) {
        runWithDbConn(() -> {
            QuestionAttributes attributes = QuestionAttributes.findOrInit("question_id", questionId);
            // Validation runs before any field is set, so a rejected level leaves the row
            // unchanged: -1 and anything 0 or above are accepted, while -2 throws
            // IllegalArgumentException and nothing is saved.
            if(cardBoxLevel < 0  &&  cardBoxLevel != CARD_BOX_LEVEL_UNDEFINED)
                throw new IllegalArgumentException("Card box level must be >=0 or CARD_BOX_LEVEL_UNDEFINED!");
            attributes.setCardBoxLevel(cardBoxLevel);
            attributes.setCardBoxTimestamp(System.currentTimeMillis());
            attributes.saveIt();

            // Listeners are notified only after the save, so any that read back from this model
            // see the new level.
            notifyCardBoxChangedListeners();
        });
    }

    /**
     * Writes the level and a caller-supplied timestamp as given, with no range check and no
     * listener notification, unlike setCardBoxLevel.
     */
    public void setCardBox_DontUseThis(int questionId, int cardBoxLevel, long timestamp) {
        runWithDbConn(() -> {
            QuestionAttributes attributes = QuestionAttributes.findOrInit("question_id", questionId);
            attributes.setCardBoxLevel(cardBoxLevel);
            attributes.setCardBoxTimestamp(timestamp);
            attributes.saveIt();
        });
    }

    public long getCardBoxTimestamp(int questionId) {
        return callWithDbConn(() -> {
            // findOrCreateIt inserts a row for an unknown question id, so reading an unknown id
            // adds a row to the table.
            QuestionAttributes attributes = QuestionAttributes.findOrCreateIt("question_id", questionId);
            return attributes.getCardBoxTimestamp();
        });
    }

    public int getCardBoxLevel(int questionId) {
        return callWithDbConn(() -> {
            QuestionAttributes attributes = QuestionAttributes.findOrCreateIt("question_id", questionId);
            return attributes.getCardBoxLevel();
        });
    }

    public Collection<Integer> getQuestionIdsForCardBoxLevel(int cardBoxLevel) {
        return callWithDbConn(() -> Collections.unmodifiableCollection(getIdsList(QuestionAttributes.where("card_box_level=?", cardBoxLevel))));
    }

    public Collection<Integer> getQuestionIdsWithDefinedCardBoxLevel() {
        // Rows whose card_box_level is NULL are not returned either, since NOT NULL=-1 is not true
        // in SQL.
        return callWithDbConn(() -> Collections.unmodifiableCollection(getIdsList(QuestionAttributes.where("NOT card_box_level=?", CARD_BOX_LEVEL_UNDEFINED))));
    }

    public Long getQuestionCountForCardBoxLevel(int cardBoxLevel) {
        return callWithDbConn(() -> QuestionAttributes.count("card_box_level=?", cardBoxLevel));
    }

    public Set<Integer> getIntensiveCareUnit() {
        return callWithDbConn(() -> Collections.unmodifiableSet(getIdsSet(QuestionAttributes.where("icu=?", true))));
    }

    public void setIcu(int question_id, boolean isIcu) {
        runWithDbConn(() -> {
            QuestionAttributes attributes = QuestionAttributes.findOrInit("question_id", question_id);
            attributes.setIcu(isIcu);
            attributes.saveIt();

            notifyIcuChangedListeners();
        });
    }

    public boolean isInIcu(int questionId) {
        return callWithDbConn(() -> {
            // findOrInit without a save: an unknown question id creates no row, and the value
            // comes from the unsaved model.
            QuestionAttributes attributes = QuestionAttributes.findOrInit("question_id", questionId);
            return attributes.isIcu();
        });
    }

    public Map<Integer, String> getNotes() {
        return callWithDbConn(() -> {
            // Only rows with a non-empty note are returned; Collectors.toMap throws
            // IllegalStateException if two rows share a question id.
            List<QuestionAttributes> attributes = QuestionAttributes.where("NOT note IS NULL AND NOT note=''", true);
            return Collections.unmodifiableMap(attributes.stream().collect(Collectors.toMap(QuestionAttributes::getQuestionId, QuestionAttributes::getNote)));
        });
    }

    public String getNote(int questionId) {
        return callWithDbConn(() -> {
            QuestionAttributes attributes = QuestionAttributes.findOrInit("question_id", questionId);
            return attributes.getNote();
        });
    }

    public void setNote(int questionId, String note) {
        runWithDbConn(() -> {
            QuestionAttributes attributes = QuestionAttributes.findOrInit("question_id", questionId);
            attributes.setNote(note);
            attributes.saveIt();
            notifyNoteChangedListeners();
        });
    }

    private List<Integer> getIdsList(List<QuestionAttributes> attributes) {
        // Question ids are kept in query order; getIdsSet below drops duplicates and order
        // instead.
        return attributes.stream().map(a -> new Integer(a.getQuestionId())).collect(Collectors.toList());
    }

    private Set<Integer> getIdsSet(List<QuestionAttributes> attributes) {
        return attributes.stream().map(a -> new Integer(a.getQuestionId())).collect(Collectors.toSet());
    }

    public void resetCardBox() {
        runWithDbConn(() -> {
            // ActiveJDBC update(updates, conditions, params): the condition True matches every
            // row, setting all levels to -1 and all timestamps to 0.
            QuestionAttributes.update("card_box_level=?, card_box_timestamp=?", "True", CARD_BOX_LEVEL_UNDEFINED, 0);
            notifyCardBoxChangedListeners();
        });
    }

    public void resetIcu() {
        runWithDbConn(() -> {
            // Clears the flag on every row.
            QuestionAttributes.update("icu=?", "True", false);
            notifyIcuChangedListeners();
        });
    }

    public void resetNotes() {
        runWithDbConn(() -> {
            // Issued as raw SQL through Base.exec, setting note to NULL on every row; getNotes
            // skips NULL notes, so it returns an empty map afterwards.
            String sql = new StringBuilder("UPDATE ")
                    .append(QuestionAttributes.getTableName()).append(" SET ")
                    .append("note").append(" = NULL WHERE True")
                    .toString();
            Base.exec(sql);
            notifyNoteChangedListeners();
        });
    }

    /**
     * Only note listeners can be removed; adding the same listener twice makes it fire twice per
     * change.
     */
    public void addCardBoxChangedListener(CardBoxChangedListener listener) {
        cardBoxChangedListeners.add(listener);
    }

    public void notifyCardBoxChangedListeners() {
        for (CardBoxChangedListener listener : cardBoxChangedListeners) {
            listener.cardBoxLevelChanged();
        }
    }

    public void addIcuChangedListener(IcuChangedListener listener) {
        icuChangedListeners.add(listener);
    }

    public void notifyIcuChangedListeners() {
        for (IcuChangedListener listener : icuChangedListeners) {
            listener.icuChanged();
        }
    }

    public void addNoteChangedListener(NoteChangedListener listener) {
        notesChangedListeners.add(listener);
    }

    public void removeNoteChangedListener(NoteChangedListener listener) {
        notesChangedListeners.remove(listener);
    }

    public void notifyNoteChangedListeners() {
        for (NoteChangedListener listener : notesChangedListeners) {
            listener.noteChanged();
        }
    }
}
