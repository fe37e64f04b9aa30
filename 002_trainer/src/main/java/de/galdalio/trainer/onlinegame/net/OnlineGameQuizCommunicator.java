package de.galdalio.trainer.onlinegame.net;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameResults;
import de.galdalio.trainer.onlinegame.entities.OnlineGameRoundScore;
import de.galdalio.trainer.onlinegame.entities.OnlineGameTopic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameQuizCommunicator extends OnlineGameCommunicator {

    private static final Logger logger = LoggerFactory.getLogger(OnlineGameQuizCommunicator.class);

    public OnlineGameQuizCommunicator(OnlineGameModel onlineGameModel) {
        super(onlineGameModel);
    }

    /**
     * Invites an online friend of the user, provided by recipientShell, to take an online quiz.
     *
     * @param senderShell id of the sender
     * @param recipientShell id of the invited friend
     */
    public void inviteUserForQuiz(String senderShell, String recipientShell, Runnable onSuccess, Runnable onFailure) {
        InviteData inviteData = new InviteData(senderShell, recipientShell);
        try {
            this.submitJsonData("/inviteUserForQuiz", new ObjectMapper().writeValueAsString(inviteData), null);
            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error on inviting user for quiz!", e);
            onFailure.run();
        }
    }

    public void acceptQuizInvitation(String userId, String quizChallengeId, Runnable onSuccess, Runnable onFailure) {
        this.acceptOrRejectQuizInvitation(userId, quizChallengeId, AcceptRejectData.ACCEPT, onSuccess, onFailure);
    }

    public void rejectQuizInvitation(String userId, String quizChallengeId, Runnable onSuccess, Runnable onFailure) {
        this.acceptOrRejectQuizInvitation(userId, quizChallengeId, AcceptRejectData.REJECT, onSuccess, onFailure);
    }

    private void acceptOrRejectQuizInvitation(String userId, String quizChallengeId, String action, Runnable onSuccess, Runnable onFailure) {
        AcceptRejectData acceptRejectData = new AcceptRejectData(userId, quizChallengeId, action);
        try {
            this.submitJsonData("/acceptQuizInvitation", new ObjectMapper().writeValueAsString(acceptRejectData), null);
            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error on accepting / rejecting quiz invitation!", e);
            onFailure.run();
        }
    }

    /**
     * Informs the server that we started a quiz.
     */
    public void startQuiz(String userId, String quizChallengeId, Runnable onSuccess, Runnable onFailure) {
        StartQuizData startQuizData = new StartQuizData(userId, quizChallengeId);
        try {
            this.submitJsonData("/startQuiz", new ObjectMapper().writeValueAsString(startQuizData), null);
            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error on starting quiz!", e);
            onFailure.run();
        }
    }

    public void getTopics(String userId, String quizId, TopicsReceiver quizList, Runnable onFailure) {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("recordType", "quiz");
        try {
            OnlineGameTopic[] categories = this.receiveJsonData("/getQuizTopics", urlParams, OnlineGameTopic[].class);
            quizList.run(Arrays.asList(categories));
        } catch (Exception e) {
            logger.error("Error while receiving topics!", e);
            onFailure.run();
        }
    }

    public void submitTopicGetQuestions(String userId, String quizChallengeId, String topicId, TopicWithQuestionsReceiver topicWithQuestionsReceiver, Runnable onFailure) {
        SubmitTopicData selectedTopicData = new SubmitTopicData(userId, quizChallengeId, topicId);
        try {
            OnlineGameTopic topicWithQuestions = this.submitJsonData(
                    "/getQuizTopicQuestions",
                    new ObjectMapper().writeValueAsString(selectedTopicData),
                    OnlineGameTopic.class
            );
            topicWithQuestionsReceiver.run(topicWithQuestions);
        } catch (Exception e) {
            logger.error("Error on submitting topic and receiving questions!", e);
            onFailure.run();
        }
    }

    public void getQuestions(String userId, String quizId, TopicWithQuestionsReceiver topicWithQuestionReceiver, Runnable onFailure) {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("userId", userId);
        urlParams.put("quizId", quizId);
        try {
            OnlineGameTopic topicWithQuestions = this.receiveJsonData("/getQuizQuestions", urlParams, OnlineGameTopic.class);
            topicWithQuestionReceiver.run(topicWithQuestions);
        } catch (Exception e) {
            logger.error("Error while receiving questions!", e);
            onFailure.run();
        }
    }

    public void submitRoundScore(OnlineGameRoundScore onlineGameRoundScore, Runnable onSuccess, Runnable onFailure) {
            try {
                this.submitJsonData("/submitQuizRoundScore", new ObjectMapper().writeValueAsString(onlineGameRoundScore), null);
                onSuccess.run();
            } catch (Exception e) {
                logger.error("Error on submitting round score!", e);
                onFailure.run();
            }
    }

    public void getQuizResults(String userId, String quizId, ResultsReceiver resultsReceiver, Runnable onFailure) {
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("userId", userId);
        urlParams.put("quizId", quizId);
        try {
            OnlineGameResults quizResult = this.receiveJsonData("/getQuizThreadDetail", urlParams, OnlineGameResults.class);
            resultsReceiver.run(quizResult);
        } catch (Exception e) {
            logger.error("Error while receiving quiz results!", e);
            onFailure.run();
        }
    }

    public interface TopicsReceiver {
        void run(List<OnlineGameTopic> onlineGameTopics);
    }

    public interface TopicWithQuestionsReceiver {
        void run(OnlineGameTopic onlineGameTopic);
    }

    public interface ResultsReceiver {
        void run(OnlineGameResults onlineGameResults);
    }

    public static class InviteData {
        private String userId;
        private String friendId;

        public InviteData(String userId, String friendId) {
            this.userId = userId;
            this.friendId = friendId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFriendId() {
            return friendId;
        }

        public void setFriendId(String friendId) {
            this.friendId = friendId;
        }
    }

    public static class AcceptRejectData {
        public static final String ACCEPT = "accept";
        public static final String REJECT = "reject";
        private String userId;
        private String notificationId;
        private String action;

        public AcceptRejectData(String userId, String notificationId, String action) {
            this.userId = userId;
            this.notificationId = notificationId;
            this.action = action;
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

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }

    public static class StartQuizData {
        private String userId;
        private String quizChallengeId;

        public StartQuizData(String userId, String quizChallengeId) {
            this.userId = userId;
            this.quizChallengeId = quizChallengeId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getQuizChallengeId() {
            return quizChallengeId;
        }

        public void setQuizChallengeId(String quizChallengeId) {
            this.quizChallengeId = quizChallengeId;
        }
    }

    public static class SubmitTopicData {
        private String userId;
        private String quizChallengeId;
        private String topicId;

        public SubmitTopicData(String userId, String quizChallengeId, String topicId) {
            this.userId = userId;
            this.quizChallengeId = quizChallengeId;
            this.topicId = topicId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getQuizChallengeId() {
            return quizChallengeId;
        }

        public void setQuizChallengeId(String quizChallengeId) {
            this.quizChallengeId = quizChallengeId;
        }

        public String getTopicId() {
            return topicId;
        }

        public void setTopicId(String topicId) {
            this.topicId = topicId;
        }
    }
}
