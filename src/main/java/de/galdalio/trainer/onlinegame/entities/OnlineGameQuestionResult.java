/*
 * Immutable value: a question id, whether the answer was correct, and the hints used as text. The
 * constructor fixes all three, and the getters only read them back; nothing is checked or
 * converted.
 */
package de.galdalio.trainer.onlinegame.entities;

/**
 * The outcome of one answered question, sent with the round score.
 */
public class OnlineGameQuestionResult {

    private final String questionId;
    private final boolean correct;
    private final String hintsUsed;

    public OnlineGameQuestionResult(String questionId, boolean correct, String hintsUsed) {
        this.questionId = questionId;
        this.correct = correct;
        this.hintsUsed = hintsUsed;
    }

    public String getQuestionId() {
        return questionId;
    }

    public boolean isCorrect() {
        return correct;
    }

    public String getHintsUsed() {
        return hintsUsed;
    }

}
