package de.galdalio.trainer.onlinegame.entities;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

/**
 * One game against an opponent, seen from the profile user, kept as a row of online_game_quizzes whose
 * id is the server's quiz challenge id. It belongs to its opponent (column online_game_user_id). The
 * status follows the notifications of the server; every change of it is told to the registered
 * {@link StatusListener}s. The results are loaded from the server when shown and are not stored.
 */
@Table(OnlineGameQuiz.TABLE_NAME)
public class OnlineGameQuiz extends Model {

    static final String TABLE_NAME = "online_game_quizzes";

    public enum QuizStatus {
        INVITATION,
        INVITATION_SENT,
        ACCEPTED,
        PENDING,
        REJECTED,
        STARTED,
        SELECT_TOPIC,
        ROUND_PLAYING,
        ROUND_WAITING,
        SUBMITTING_DATA,
        WON,
        LOST,
        DRAW,
        FINISHED;
    }

    /**
     * Statuses after which nothing happens in a game any more.
     */
    private static final Set<QuizStatus> FINISHED_STATUS = Collections.unmodifiableSet(
            EnumSet.of(QuizStatus.WON, QuizStatus.LOST, QuizStatus.DRAW, QuizStatus.FINISHED, QuizStatus.REJECTED));

    private final transient List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private transient OnlineGameResults results;

    public OnlineGameQuiz() {
    }

    public OnlineGameQuiz(String id, OnlineGameUser opponent, QuizStatus status, String lastNotificationId) {
        setId(id);
        setParent(opponent);
        setCachedParent(opponent);
        set("status", status.name());
        setLastNotificationId(lastNotificationId);
    }

    public static void createTableIfNotExists() {
        Base.exec("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id TEXT PRIMARY KEY, "
                + "online_game_user_id TEXT, "
                + "status TEXT, "
                + "last_notification_id TEXT, "
                + "created_at DATETIME, "
                + "updated_at DATETIME)");
    }

    public static Set<QuizStatus> getFinishedStatus() {
        return FINISHED_STATUS;
    }

    public static QuizStatus getStatusFromNotificationType(OnlineGameNotification.NotificationType type) {
        switch (type) {
            case QUIZ_INVITATION: return QuizStatus.INVITATION;
            case QUIZ_INVITATION_SENT: return QuizStatus.INVITATION_SENT;
            case QUIZ_ACCEPTED: return QuizStatus.ACCEPTED;
            case QUIZ_REJECTED: return QuizStatus.REJECTED;
            case QUIZ_CHALLENGE_PENDING: return QuizStatus.PENDING;
            case QUIZ_CHALLENGE_STARTED: return QuizStatus.STARTED;
            case SELECT_TOPIC: return QuizStatus.SELECT_TOPIC;
            case QUIZ_CHALLENGE_ROUND_PLAYING: return QuizStatus.ROUND_PLAYING;
            case QUIZ_CHALLENGE_ROUND_WAITING: return QuizStatus.ROUND_WAITING;
            case QUIZ_CHALLENGE_WON: return QuizStatus.WON;
            case QUIZ_CHALLENGE_LOSE: return QuizStatus.LOST;
            case QUIZ_CHALLENGE_DRAW: return QuizStatus.DRAW;
            case FINISHED: return QuizStatus.FINISHED;
            default: throw new IllegalArgumentException("Notification type has no quiz status: " + type);
        }
    }

    @Override
    public String getId() {
        Object id = super.getId();
        return id == null ? null : id.toString();
    }

    /**
     * Cached when the quiz was created or loaded with its user included; otherwise read from the
     * database, which needs an open connection.
     */
    public OnlineGameUser getOpponent() {
        return parent(OnlineGameUser.class);
    }

    public QuizStatus getStatus() {
        String status = getString("status");
        return status == null ? null : QuizStatus.valueOf(status);
    }

    public void setStatus(QuizStatus status) {
        QuizStatus oldStatus = getStatus();
        set("status", status == null ? null : status.name());
        if (oldStatus != status) {
            for (StatusListener listener : statusListeners) {
                listener.statusChanged(this, oldStatus, status);
            }
        }
    }

    public void setStatus(OnlineGameNotification.NotificationType type) {
        setStatus(getStatusFromNotificationType(type));
    }

    public boolean isFinished() {
        return FINISHED_STATUS.contains(getStatus());
    }

    public String getLastNotificationId() {
        return getString("last_notification_id");
    }

    public void setLastNotificationId(String lastNotificationId) {
        set("last_notification_id", lastNotificationId);
    }

    /**
     * Milliseconds since the epoch at which the quiz was first stored.
     */
    public Long getCreatedTimestamp() {
        Timestamp createdAt = getTimestamp("created_at");
        return createdAt == null ? null : createdAt.getTime();
    }

    public OnlineGameResults getResults() {
        return results;
    }

    public void setResults(OnlineGameResults results) {
        this.results = results;
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

}
