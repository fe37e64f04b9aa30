/*
 * Holds the online game's state in memory on top of a persistence object: the connection status,
 * the current and finished quizzes, and the server session kept in the settings. The two quiz
 * lists load lazily from persistence on first access and are dropped again by resetAllData. Each
 * current quiz gets a one-shot status listener that moves it to the finished list once its status
 * enters the finished set. addNewQuiz and removeQuiz update both persistence and the lists, and
 * every list change is reported to the registered QuizListChangedListeners.
 */
package de.galdalio.trainer.onlinegame;

import de.galdalio.trainer.onlinegame.entities.OnlineGameNotification;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;
import de.galdalio.trainer.onlinegame.entities.StatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameModel {

    /**
     * Only held here: setStatus notifies no one, and the value starts as OFFLINE on each new
     * model.
     */
    private OnlineGameStatus status = OnlineGameStatus.OFFLINE;
    private final OnlineGamePersistence persistence;
    /**
     * Notified in order of registration; a listener added twice is called twice.
     */
    private final ArrayList<QuizListChangedListener> quizListChangedListeners = new ArrayList<>();

    /**
     * Both lists stay null until their getter first runs. A CopyOnWriteArrayList lets a loop such
     * as getCurrentQuiz iterate a snapshot while a status listener moves a quiz between lists.
     */
    private CopyOnWriteArrayList<OnlineGameQuiz> currentQuizzes;
    private CopyOnWriteArrayList<OnlineGameQuiz> finishedQuizzes;

    private static final Logger logger = LoggerFactory.getLogger(OnlineGameModel.class);

    public OnlineGameModel(OnlineGamePersistence persistence) {
        this.persistence = persistence;
    }

    /**
     * The listener ignores changes to unfinished statuses. On the first change into a finished
     * status, it moves the quiz, notifies with that quiz, and unregisters itself so the move
     * happens once.
     */
    public void addMoveToFinishedListener(OnlineGameQuiz quiz) {
        quiz.addStatusListener(new StatusListener() {
            @Override
            public void statusChanged(OnlineGameQuiz quiz, OnlineGameQuiz.QuizStatus oldStatus,
                    OnlineGameQuiz.QuizStatus newStatus) {
                if (OnlineGameQuiz.getFinishedStatus().contains(newStatus)) {
                    logger.info("Moving quiz to finished quizzes list...");
                    // The getters are used instead of the fields so a list that is still null gets
                    // loaded first.
                    getCurrentQuizzes().remove(quiz);
                    getFinishedQuizzes().add(quiz);

                    notifyQuizListChangedListeners(quiz);

                    quiz.removeStatusListener(this);
                }
            }
        });
    }

    public OnlineGameStatus getStatus() {
        return status;
    }

    public void setStatus(OnlineGameStatus status) {
        this.status = status;
    }

    /**
     * Setting the lists to null makes the next getter call reload them from persistence rather
     * than keep stale entries.
     */
    public void resetAllData() {
        persistence.resetAllData();
        currentQuizzes = null;
        finishedQuizzes = null;
    }

    public OnlineGameSettings getSettings() {
        return persistence.getSettings();
    }

    public List<OnlineGameQuiz> getCurrentQuizzes() {
        // Every quiz loaded here gets the move listener. Quizzes added later get it in addNewQuiz
        // instead.
        if (currentQuizzes == null) {
            currentQuizzes = new CopyOnWriteArrayList<>();
            currentQuizzes.addAll(persistence.getCurrentQuizzes());

            currentQuizzes.forEach(quiz -> addMoveToFinishedListener(quiz));
        }
        return currentQuizzes;
    }

    /**
     * Finished quizzes get no listener, so a quiz never moves back to the current list.
     */
    public List<OnlineGameQuiz> getFinishedQuizzes() {
        if (finishedQuizzes == null) {
            finishedQuizzes = new CopyOnWriteArrayList<>();
            finishedQuizzes.addAll(persistence.getFinishedQuizzes());
        }
        return finishedQuizzes;
    }

    /**
     * Add created quiz to persistence having notification data. A corresponding opponent {@link OnlineGameUser} will be
     * created or updated in persistence.
     *
     * @param notification
     */
    public void addNewQuiz(OnlineGameNotification notification) {
        String quizChallengeId = notification.getQuizChallengeId();
        OnlineGameUser user = createOpponentFromNotification(notification);

        // The quiz's starting status comes from the notification type, and that status picks the
        // list below.
        OnlineGameQuiz.QuizStatus statusFromNotificationType = OnlineGameQuiz.getStatusFromNotificationType(notification.getType());
        OnlineGameQuiz quiz = new OnlineGameQuiz(quizChallengeId, user, statusFromNotificationType, notification.getNotificationId());

        // Both lists are loaded before the quiz is stored, so that their lazy load does not pick
        // it up as well before it is added below.
        getCurrentQuizzes();
        getFinishedQuizzes();
        persistence.addNewQuiz(quiz);

        // If the status is already finished, the quiz goes straight to the finished list and needs
        // no listener. Otherwise it is watched until it finishes.
        if (OnlineGameQuiz.getFinishedStatus().contains(quiz.getStatus())) {
            getFinishedQuizzes().add(quiz);
        } else {
            getCurrentQuizzes().add(quiz);
            addMoveToFinishedListener(quiz);
        }

        notifyQuizListChangedListeners(quiz);
    }

    /**
     * Remove quiz from persistence and from the quiz lists.
     *
     * @param quiz
     */
    public void removeQuiz(OnlineGameQuiz quiz) {
        persistence.removeQuiz(quiz);
        getCurrentQuizzes().remove(quiz);
        getFinishedQuizzes().remove(quiz);

        // Passes null instead of the quiz, so listeners must accept a null argument.
        notifyQuizListChangedListeners(null);
    }

    /**
     * Creates a new opponent or updates the persisted one with the data from the current notification.
     *
     * @param notification
     */
    private OnlineGameUser createOpponentFromNotification(OnlineGameNotification notification) {
        // The opponent is looked up by sender id. A new user is made only if none is stored. Name
        // and picture are overwritten from every notification, and the user is always marked as
        // friend before being saved.
        String senderId = notification.getSenderId();
        OnlineGameUser user = persistence.getUser(senderId);

        if (user == null) {
            user = new OnlineGameUser();
            user.setId(senderId);
        }

        user.setUserName(notification.getUserName());
        user.setProfileImage(notification.getProfileImage());
        user.setFriend(true);

        persistence.updateOrInsertUser(user);

        return user;
    }

    public void updateQuiz(OnlineGameQuiz quiz) {
        persistence.updateQuiz(quiz);
    }

    /**
     * Linear search of the current list only. A null id or no match returns null.
     */
    public OnlineGameQuiz getCurrentQuiz(String id) {
        if (id == null) {
            return null;
        }

        for (OnlineGameQuiz quiz : getCurrentQuizzes()) {
            if (id.equals(quiz.getId())) {
                return quiz;
            }
        }

        return null;
    }

    public OnlineGameQuiz getFinishedQuiz(String id) {
        if (id == null) {
            return null;
        }

        for (OnlineGameQuiz quiz : getFinishedQuizzes()) {
            if (id.equals(quiz.getId())) {
                return quiz;
            }
        }

        return null;
    }

    /**
     * The session lives in the settings from persistence. hasServerSession and removeServerSession
     * just test it for null and set it to null.
     */
    public String getServerSession() {
        return persistence.getSettings().getServerSession();
    }

    public void setServerSession(String serverSession) {
        persistence.getSettings().setServerSession(serverSession);
    }

    public boolean hasServerSession() {
        return getServerSession() != null;
    }

    public void removeServerSession() {
        persistence.getSettings().setServerSession(null);
    }

    public void addQuizListChangedListener(QuizListChangedListener listener) {
        quizListChangedListeners.add(listener);
    }

    public void removeQuizListChangedListener(QuizListChangedListener listener) {
        // ArrayList.remove drops only the first matching registration.
        quizListChangedListeners.remove(listener);
    }

    public void notifyQuizListChangedListeners(OnlineGameQuiz quiz) {
        for (QuizListChangedListener listener : quizListChangedListeners) {
            listener.listChanged(quiz);
        }
    }

    public enum OnlineGameStatus {
        OFFLINE,
        BUSY,
        ONLINE;
    }

    public interface QuizListChangedListener {
        void listChanged(OnlineGameQuiz quiz);
    }

}
