/*
 * Serializable record of one question's answer state: the chosen reply, whether it was committed
 * and the time taken.
 */
package de.galdalio.trainer.quiz;

import java.io.Serializable;

public class QuestionReply implements Serializable {

    private static final long serialVersionUID = 5544016667291408443L;

    private int questionId;
    /**
     * -1 marks no reply yet; QuizAdapter passes it unchanged into a Response.
     */
    private int reply = -1;
    private int correctAnswerBits = -1;
    private boolean isCommitted = false;
    private long timeTaken = 0L;

    int getReply() {
        return reply;
    }

    boolean isCommitted() {
        return isCommitted;
    }

    long getTimeTaken() {
        return timeTaken;
    }

}
