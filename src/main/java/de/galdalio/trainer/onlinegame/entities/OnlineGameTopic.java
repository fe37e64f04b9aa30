package de.galdalio.trainer.onlinegame.entities;

/**
 * A topic of the online game. In the list of topics to choose from it carries no questions; handed
 * out for a round it carries the round number and that round's questions.
 */
public class OnlineGameTopic {

    private String topicId;
    private String name;
    private int questionCount;
    private int roundNo;
    private OnlineGameQuestion[] questions;

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getRoundNo() {
        return roundNo;
    }

    public void setRoundNo(int roundNo) {
        this.roundNo = roundNo;
    }

    public OnlineGameQuestion[] getQuestions() {
        return questions;
    }

    public void setQuestions(OnlineGameQuestion[] questions) {
        this.questions = questions;
    }

}
