/*
 * Wraps the quiz endpoints of the online game server. Each public method sends its request in one
 * of two ways. Either a small data object is serialised to JSON with a fresh ObjectMapper and
 * posted through submitJsonData, or a parameter map is passed to receiveJsonData; both methods
 * come from OnlineGameCommunicator. Nothing is returned: data goes to a receiver callback, and any
 * exception inside the try is logged and reported only by running the error Runnable. The nested
 * data classes serve as Jackson beans, and their getter names become the JSON field names.
 */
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

    /**
     * Body of /inviteUserForQuiz, serialised from its getters as userId and friendId.
     */
    public static class InviteData {

        private String userId;
        private String friendId;

        public InviteData(String userId, String friendId) {
            super();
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

        /**
         * The two values the action field takes. Accepting and rejecting post to the same endpoint
         * and differ only in this field.
         */
        public final static String ACCEPT = "accept";
        public final static String REJECT = "reject";

        private String userId;
        private String notificationId;
        private String action;

        public AcceptRejectData(String userId, String notificationId, String action) {
            super();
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

    /**
     * Body of /startQuiz. The quiz id is sent under the name quizChallengeId.
     */
    public static class StartQuizData {

        private String userId;
        private String quizChallengeId;

        public StartQuizData(String userId, String quizChallengeId) {
            super();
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

    /**
     * Body of /getQuizTopicQuestions: the user, the quiz and the topic chosen for the round.
     */
    public static class SubmitTopicData {

        private String userId;
        private String quizChallengeId;
        private String topicId;

        public SubmitTopicData(String userId, String quizChallengeId, String topicId) {
            super();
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

    public interface TopicsReceiver {

        void run(List<OnlineGameTopic> topics);

    }

    /**
     * Used by both submitTopicGetQuestions and getQuestions; it receives one topic carrying its
     * round number and questions.
     */
    public interface TopicWithQuestionsReceiver {

        void run(OnlineGameTopic topicWithQuestions);

    }

    public interface ResultsReceiver {

        void run(OnlineGameResults results);

    }

    /**
     * Only passes the model on to the base class, whose request methods this class calls.
     */
    public OnlineGameQuizCommunicator(OnlineGameModel model) {
        super(model);
    }

    public void inviteUserForQuiz(String userId, String friendId, Runnable success, Runnable error) {

        InviteData data = new InviteData(userId, friendId);

        try {
            String json = new ObjectMapper().writeValueAsString(data);
            // Passes null as the response class and ignores the return value, because only success
            // or failure matters for an invitation.
            submitJsonData("/inviteUserForQuiz", json, null);

            // success runs inside the try. If it throws, that exception is caught below as well,
            // and error runs after success has already started.
            success.run();

        } catch (Exception e) {
            // Serialisation, transport and server failures all land here alike. The caller learns
            // only which callback ran; the cause goes to the log.
            logger.error("Error on inviting user for quiz!", e);
            error.run();
        }

    }

    public void acceptQuizInvitation(String userId, String notificationId, Runnable success, Runnable error) {
        acceptOrRejectQuizInvitation(userId, notificationId, AcceptRejectData.ACCEPT, success, error);
    }

    public void rejectQuizInvitation(String userId, String notificationId, Runnable success, Runnable error) {
        acceptOrRejectQuizInvitation(userId, notificationId, AcceptRejectData.REJECT, success, error);
    }

    /**
     * Shared by accept and reject. The notification id identifies the invitation being answered.
     */
    private void acceptOrRejectQuizInvitation(String userId, String notificationId, String action, Runnable success, Runnable error) {

        AcceptRejectData data = new AcceptRejectData(userId, notificationId, action);

        try {
            String json = new ObjectMapper().writeValueAsString(data);
            submitJsonData("/acceptQuizInvitation", json, null);

            success.run();

        } catch (Exception e) {
            logger.error("Error on accepting / rejecting quiz invitation!", e);
            error.run();
        }

    }

    public void startQuiz(String userId, String quizId, Runnable success, Runnable error) {

        StartQuizData data = new StartQuizData(userId, quizId);

        try {
            String json = new ObjectMapper().writeValueAsString(data);
            submitJsonData("/startQuiz", json, null);

            success.run();

        } catch (Exception e) {
            logger.error("Error on starting quiz!", e);
            error.run();
        }

    }

    public void getTopics(String userId, String quizId, TopicsReceiver receiver, Runnable error) {

        Map<String, String> params = new HashMap<>();
        // The request carries only recordType, set to the inherited RECORD_TYPE_QUIZ constant.
        params.put("recordType", RECORD_TYPE_QUIZ);

        try {
            OnlineGameTopic topics[] =
                    this.<OnlineGameTopic[]>receiveJsonData("/getQuizTopics",
                            params, OnlineGameTopic[].class);

            // Arrays.asList gives a fixed-size list backed by the parsed array, so the receiver
            // cannot add or remove entries. A null array from receiveJsonData makes asList throw
            // NullPointerException, which ends in the error callback.
            receiver.run(Arrays.asList(topics));

        } catch (Exception e) {
            logger.error("Error while receiving topics!", e);
            error.run();
        }

    }

    public void submitTopicGetQuestions(String userId, String quizId, String topicId,
            TopicWithQuestionsReceiver receiver, Runnable error) {

        SubmitTopicData data = new SubmitTopicData(userId, quizId, topicId);
        String json;

        try {
            json = new ObjectMapper().writeValueAsString(data);
            // Unlike getTopics, the topic choice is posted as JSON, and the reply is parsed into
            // an OnlineGameTopic holding the round's questions. If the call returns null, the
            // receiver gets null.
            OnlineGameTopic topicWithQuestions =
                    this.<OnlineGameTopic>submitJsonData("/getQuizTopicQuestions",
                            json, OnlineGameTopic.class);

            receiver.run(topicWithQuestions);

        } catch (Exception e) {
            logger.error("Error on submitting topic and receiving questions!", e);
            error.run();
        }

    }

    /**
     * Asks for a topic with questions using userId and quizId as request parameters, without
     * posting a topic choice. It feeds the same receiver type as submitTopicGetQuestions.
     */
    public void getQuestions(String userId, String quizId, TopicWithQuestionsReceiver receiver,
            Runnable error) {

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("quizId", quizId);

        try {
            OnlineGameTopic topicWithQuestions =
                    this.<OnlineGameTopic>receiveJsonData("/getQuizQuestions", params,
                            OnlineGameTopic.class);

            receiver.run(topicWithQuestions);

        } catch (Exception e) {
            logger.error("Error while receiving questions!", e);
            error.run();
        }

    }

    public void submitRoundScore(OnlineGameRoundScore score, Runnable success, Runnable error) {

        try {
            // The score is serialised as a whole, so its JSON shape is whatever Jackson derives
            // from OnlineGameRoundScore.
            String json = new ObjectMapper().writeValueAsString(score);
            submitJsonData("/submitQuizRoundScore", json, null);

            success.run();

        } catch (Exception e) {
            logger.error("Error on submitting round score!", e);
            error.run();
        }

    }


    public void getQuizResults(String userId, String quizId, ResultsReceiver receiver, Runnable error) {

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("quizId", quizId);

        try {
            // The reply of /getQuizThreadDetail is parsed into one OnlineGameResults and passed on
            // as is, including null.
            OnlineGameResults results =
                    this.<OnlineGameResults>receiveJsonData("/getQuizThreadDetail", params,
                            OnlineGameResults.class);

            receiver.run(results);

        } catch (Exception e) {
            logger.error("Error while receiving quiz results!", e);
            error.run();
        }

    }

}
