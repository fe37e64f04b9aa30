/*
 * Wraps three notification requests to the online game server around the JSON receive and submit
 * helpers inherited from the base communicator: checking for unread quiz notifications, fetching
 * current and recent notifications, and marking one notification as read. Each method builds its
 * request parameters or body, uses the result once the helper returns, and reports the outcome
 * through the caller's callbacks. Any exception, including one thrown by the success callback
 * itself, is logged and turned into the onFailure callback.
 */
package de.galdalio.trainer.onlinegame.net;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameNotifications;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameNotificationCommunicator extends OnlineGameCommunicator {

    private static final Logger logger = LoggerFactory.getLogger(OnlineGameNotificationCommunicator.class);

    public OnlineGameNotificationCommunicator(OnlineGameModel onlineGameModel) {
        super(onlineGameModel);
    }

    /**
     * Checks for unread notifications of type "quiz".
     * @param userId ID of the user whose notifications shall be checked
     * @param runnable Receives if the user has unread notifications
     * @param onFailure Inidicates that we were not able to retrieve the notifications
     */
    public void hasUnreadNotifications(String userId, NotificationsChecker runnable, Runnable onFailure) {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("userId", userId);
        try {
            // Only the quiz count decides the answer and the challenge count is ignored: a
            // response with quiz count 3 passes true, while 0 or any negative value passes false.
            NotificationsNumberList notificationsNumberList = this.receiveJsonData("/unreadNotificationsList", urlParams, NotificationsNumberList.class);
            runnable.run(notificationsNumberList.getQuiz_notifications() > 0);
        } catch (Exception e) {
            logger.error("Error while checking for notifications!", e);
            onFailure.run();
        }
    }

    public void getNotifications(String userId, NotificationsReceiver runnable, Runnable onFailure) {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("userId", userId);
        // Unlike the unread check, this request also sends a record type, using the quiz constant
        // from the base class.
        urlParams.put("recordType", RECORD_TYPE_QUIZ);
        try {
            OnlineGameNotifications onlineGameNotifications = this.receiveJsonData("/getUnreadNotifications", urlParams, OnlineGameNotifications.class);
            // Arrays.asList wraps each array in a fixed-size list backed by that array. If the
            // response lacks either array, asList throws a NullPointerException, which the catch
            // turns into onFailure.
            runnable.run(Arrays.asList(onlineGameNotifications.getCurrent()), Arrays.asList(onlineGameNotifications.getRecent()));
        } catch (Exception e) {
            logger.error("Error while retrieving notifications!", e);
            onFailure.run();
        }
    }

    /**
     * Sets the read status of this notification to `true` so that is is not retrieved by "getNotifications" ever again.
     *
     * @param userId ID of the user whose notifications shall be read
     * @param notificationId ID of the notification shall be marked as read
     */
    public void updateQuizNotificationStatus(String userId, String notificationId, Runnable onSuccess, Runnable onFailure) {
        OnlineGameUpdateNotificationData onlineGameUpdateNotificationData = new OnlineGameUpdateNotificationData(userId, notificationId);
        try {
            // The body is the payload serialized by a new Jackson ObjectMapper through its
            // getters, giving the keys userId, notificationId and read.
            this.submitJsonData("/updateQuizNotificationStatus", new ObjectMapper().writeValueAsString(onlineGameUpdateNotificationData), null);
            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error while retrieving notifications!", e);
            onFailure.run();
        }
    }

    /**
     * Request body for marking a notification. The constructor fixes read to the number 1 instead
     * of a boolean, so the JSON carries read as 1.
     */
    private static class OnlineGameUpdateNotificationData {
        private String userId;
        private String notificationId;
        private int read;

        public OnlineGameUpdateNotificationData(String userId, String notificationId) {
            this.userId = userId;
            this.notificationId = notificationId;
            this.read = 1;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getNotificationId() {
            return notificationId;
        }

        public void setNotificationId(String notificationId) {
            this.notificationId = notificationId;
        }

        public int getRead() {
            return read;
        }

        public void setRead(int read) {
            this.read = read;
        }
    }

    /**
     * Target type for the unread-count response. Its field names use underscores so that they
     * match the response keys as they stand, and it holds one count for challenge and one for quiz
     * notifications.
     */
    private class NotificationsNumberList {
        public int challenge_notifications;
        public int quiz_notifications;

        public int getChallenge_notifications() {
            return challenge_notifications;
        }

        public void setChallenge_notifications(int challenge_notifications) {
            this.challenge_notifications = challenge_notifications;
        }

        public int getQuiz_notifications() {
            return quiz_notifications;
        }

        public void setQuiz_notifications(int quiz_notifications) {
            this.quiz_notifications = quiz_notifications;
        }
    }

    /**
     * Callback for hasUnreadNotifications. It receives true when at least one quiz notification is
     * unread.
     */
    public interface NotificationsChecker {
        void run(boolean hasNotifications);
    }
}
