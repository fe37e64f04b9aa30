package de.galdalio.trainer.dialogs.quiz;

import java.io.Serializable;

/**
 * The times of a quiz as a stored {@link de.galdalio.trainer.quiz.QuizModel}
 * holds them: the time spent on the current question and the time spent on
 * all questions, in milliseconds. Filled only by deserialization.
 */
public class QuizTimeTracker implements Serializable {

    private static final long serialVersionUID = 5279318415836937150L;

    private long questionTime;
    private long overallQuestionDuration;

    /**
     * Returns the time spent on the current question in milliseconds.
     */
    public long getQuestionTime() {
        return questionTime;
    }

    /**
     * Returns the time spent on all questions in milliseconds.
     */
    public long getOverallQuestionDuration() {
        return overallQuestionDuration;
    }
}
