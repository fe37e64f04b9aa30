/*
 * Declares storage for the online game: current and finished quiz lists with add, update and
 * remove, users looked up by id or upserted, the settings object, and a full reset.
 */
package de.galdalio.trainer.onlinegame;

import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.List;

public interface OnlineGamePersistence {

    List<OnlineGameQuiz> getCurrentQuizzes();

    List<OnlineGameQuiz> getFinishedQuizzes();

    void addNewQuiz(OnlineGameQuiz quiz);

    void updateQuiz(OnlineGameQuiz quiz);

    void removeQuiz(OnlineGameQuiz quiz);

    OnlineGameUser getUser(String id);

    void updateOrInsertUser(OnlineGameUser user);

    OnlineGameSettings getSettings();

    void resetAllData();

}
