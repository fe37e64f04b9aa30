/*
 * A plain data holder filled through setters. OnlineGameModel.addNewQuiz reads its quiz challenge
 * id, type, notification id and sender fields to build a quiz and its opponent.
 */
package de.galdalio.trainer.onlinegame.entities;

/**
 * A message of the server about a quiz. The sender fields (id, name, picture) describe the opponent
 * in that quiz.
 */
public class OnlineGameNotification {

    /**
     * OnlineGameModel passes the type to OnlineGameQuiz.getStatusFromNotificationType to decide
     * the new quiz's starting status.
     */
    public enum NotificationType {
        QUIZ_INVITATION,
        QUIZ_INVITATION_SENT,
        QUIZ_ACCEPTED,
        QUIZ_REJECTED,
        QUIZ_CHALLENGE_PENDING,
        QUIZ_CHALLENGE_STARTED,
        SELECT_TOPIC,
        QUIZ_CHALLENGE_ROUND_PLAYING,
        QUIZ_CHALLENGE_ROUND_WAITING,
        QUIZ_CHALLENGE_WON,
        QUIZ_CHALLENGE_LOSE,
        QUIZ_CHALLENGE_DRAW,
        FINISHED,
        CHALLENGE_INVITATION,
        CHALLENGE_INVITATION_SENT,
        CHALLENGE_ACCEPTED,
        CHALLENGE_REJECTED;
    }

    /**
     * Handed to the new OnlineGameQuiz as its last constructor argument.
     */
    private String notificationId;
    private NotificationType type;
    private String message;
    /**
     * Passed as the first constructor argument of the new OnlineGameQuiz.
     */
    private String quizChallengeId;
    /**
     * Used as the key to find or create the opponent user in persistence.
     */
    private String senderId;
    private String userName;
    private String profileImage;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getQuizChallengeId() {
        return quizChallengeId;
    }

    public void setQuizChallengeId(String quizChallengeId) {
        this.quizChallengeId = quizChallengeId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    @Override
    public String toString() {
        // Leaves out profileImage and lists message last.
        return "OnlineGameNotification [notificationId=" + notificationId + ", type=" + type + ", quizChallengeId="
                + quizChallengeId + ", senderId=" + senderId + ", userName=" + userName + ", message=" + message + "]";
    }

}
