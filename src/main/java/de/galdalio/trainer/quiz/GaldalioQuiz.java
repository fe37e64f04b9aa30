/*
 * Quiz that also stores the card-box level its questions were chosen from. The two-argument
 * constructor stores CARD_BOX_LEVEL_UNDEFINED instead.
 */
package de.galdalio.trainer.quiz;

import com.jquizengine.questions.collection.QuestionPool;
import com.jquizengine.quiz.Quiz;

import de.galdalio.trainer.db.QuestionAttributesModel;

public class GaldalioQuiz extends Quiz {

    /**
     * Zero-based level; a negative value marks a quiz not built from a card box.
     */
    private int m_cardBoxLevel;

    public GaldalioQuiz(QuestionPool questions, boolean examMode, int cardBoxLevel) {
        super(questions, examMode);
        m_cardBoxLevel = cardBoxLevel;
    }

    public GaldalioQuiz(QuestionPool questions, boolean examMode) {
        this(questions, examMode, QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED);
    }


    /**
     * Levels 0 and above count as card-box selections.
     */
    public boolean isCardBoxSelection() {
        return m_cardBoxLevel >= 0 ? true : false;
    }

    public int cardBoxLevel() {
        return m_cardBoxLevel;
    }

}
