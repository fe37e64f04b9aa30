/*
 * Models a game's outcome as a tree: the overall winner's id and name over an array of rounds,
 * each round holding its players, and each player holding per-question results. All four classes
 * are mutable beans with no validation, and every array is stored and returned by reference.
 * Counts, times and round numbers are kept as strings, so callers must parse them before doing
 * arithmetic or ordering.
 */
package de.galdalio.trainer.onlinegame.entities;

public class OnlineGameResults {

    /**
     * Nothing here checks that this id matches any round's winnerId or any player's userId.
     */
    private String winnerId;
    private String winnerName;
    /**
     * Starts as an empty array so getRounds is non-null on a fresh object and a loop over it does
     * nothing; setRounds(null) still brings null back.
     */
    private OnlineGameResultsRound[] rounds = new OnlineGameResultsRound[0];

    public String getWinnerId() {
        return winnerId;
    }

    public void setWinnerId(String winnerId) {
        this.winnerId = winnerId;
    }

    public String getWinnerName() {
        return winnerName;
    }

    public void setWinnerName(String winnerName) {
        this.winnerName = winnerName;
    }

    public OnlineGameResultsRound[] getRounds() {
        return rounds;
    }

    public void setRounds(OnlineGameResultsRound[] rounds) {
        this.rounds = rounds;
    }

    /**
     * One question's outcome for one player; qIndex is an int defaulting to 0, while hintsUsed is
     * kept as an unparsed string.
     */
    public static class OnlineGameResultsQuestion {

        private String questionId;
        private int qIndex;
        private boolean correct;
        private String hintsUsed;

        public String getQuestionId() {
            return questionId;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public int getqIndex() {
            return qIndex;
        }

        public void setqIndex(int qIndex) {
            this.qIndex = qIndex;
        }

        public boolean isCorrect() {
            return correct;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        public String getHintsUsed() {
            return hintsUsed;
        }

        public void setHintsUsed(String hintsUsed) {
            this.hintsUsed = hintsUsed;
        }

    }

    public static class OnlineGameResultsPlayer {

        private String userId;
        private String userName;
        private String userStatus;
        private String profileImage;

        private String quizChallengeId;
        /**
         * Text, not int as in OnlineGameRoundScore, so comparing round numbers as strings puts
         * "10" before "2"; parse before ordering.
         */
        private String roundNo;
        /**
         * A per-player boolean kept apart from the round's winnerId; no code here keeps the two in
         * step.
         */
        private boolean winnerFlg;
        /**
         * Stored as text with no unit given here; parse it before summing times across rounds.
         */
        private String timeTaken;
        private String rightQuestions;
        private String wrongQuestions;

        /**
         * Null until set, unlike the top-level rounds array.
         */
        private OnlineGameResultsQuestion[] questions;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserStatus() {
            return userStatus;
        }

        public void setUserStatus(String userStatus) {
            this.userStatus = userStatus;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public void setProfileImage(String profileImage) {
            this.profileImage = profileImage;
        }

        public String getQuizChallengeId() {
            return quizChallengeId;
        }

        public void setQuizChallengeId(String quizChallengeId) {
            this.quizChallengeId = quizChallengeId;
        }

        public String getRoundNo() {
            return roundNo;
        }

        public void setRoundNo(String roundNo) {
            this.roundNo = roundNo;
        }

        public boolean isWinnerFlg() {
            return winnerFlg;
        }

        public void setWinnerFlg(boolean winnerFlg) {
            this.winnerFlg = winnerFlg;
        }

        public String getTimeTaken() {
            return timeTaken;
        }

        public void setTimeTaken(String timeTaken) {
            this.timeTaken = timeTaken;
        }

        public String getRightQuestions() {
            return rightQuestions;
        }

        public void setRightQuestions(String rightQuestions) {
            this.rightQuestions = rightQuestions;
        }

        public String getWrongQuestions() {
            return wrongQuestions;
        }

        public void setWrongQuestions(String wrongQuestions) {
            this.wrongQuestions = wrongQuestions;
        }

        public OnlineGameResultsQuestion[] getQuestions() {
            return questions;
        }

        public void setQuestions(OnlineGameResultsQuestion[] questions) {
            this.questions = questions;
        }

    }

    /**
     * One round of the game: its number and topic, the winner's id, and an array of per-player
     * results.
     */
    public static class OnlineGameResultsRound {

        private String roundNo;
        private String topicName;
        private String winnerId;

        /**
         * Null until set; a round built without players returns null here, not an empty array.
         */
        private OnlineGameResultsPlayer[] players;

        public String getRoundNo() {
            return roundNo;
        }

        public void setRoundNo(String roundNo) {
            this.roundNo = roundNo;
        }

        public String getTopicName() {
            return topicName;
        }

        public void setTopicName(String topicName) {
            this.topicName = topicName;
        }

        public String getWinnerId() {
            return winnerId;
        }

        public void setWinnerId(String winnerId) {
            this.winnerId = winnerId;
        }

        public OnlineGameResultsPlayer[] getPlayers() {
            return players;
        }

        public void setPlayers(OnlineGameResultsPlayer[] players) {
            this.players = players;
        }

    }

}
