package de.galdalio.trainer.onlinegame.entities;

/**
 * Listener mainly used for moving a finished quiz from current quizzes to finished quizzes list.
 */
public interface StatusListener {

    void statusChanged(OnlineGameQuiz quiz, OnlineGameQuiz.QuizStatus oldStatus, OnlineGameQuiz.QuizStatus newStatus);

}
