/*
 * Stand-in for the quiz engine library's Response (com.jquizengine), which no package registry
 * serves: the reply to one question of a quiz. A reply is first a tentative choice; it counts as
 * answered once it is committed.
 */
package com.jquizengine.quiz;

import com.jquizengine.questions.Question;

import java.io.Serializable;

public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private Question question;
	/** The chosen answer bits (choice i is bit 2^i), -1 while nothing was chosen. */
	private int response;
	private long timeTaken;
	private boolean committed;

	public Response(Question question, int response, long timeTaken, boolean committed) {
		this.question = question;
		this.response = response;
		this.timeTaken = timeTaken;
		this.committed = committed;
	}

	/** @return the chosen answer bits, -1 while nothing was chosen */
	public int getResponse() {
		return response;
	}

	/** @return the time spent on the question in milliseconds */
	public long getTimeTaken() {
		return timeTaken;
	}

	/** @return true if the reply is committed */
	public boolean isAnswered() {
		return isAnswered(false);
	}

	/**
	 * @param tentativeCountsAsAnswered whether a tentative (not yet committed) choice counts too
	 */
	public boolean isAnswered(boolean tentativeCountsAsAnswered) {
		return committed || (tentativeCountsAsAnswered && response >= 0);
	}

	/**
	 * A committed reply is correct when its bits equal the question's correct answer bits. A TEXT
	 * question offers no choices to check: once solved (committed) it counts as known.
	 */
	public boolean isCorrect() {
		if (!committed || question == null) {
			return false;
		}
		if (question.getType() == Question.Type.TEXT) {
			return true;
		}
		return response == question.getCorrectAnswerBits();
	}

	Question getQuestion() {
		return question;
	}

	void setQuestion(Question question) {
		this.question = question;
	}

	void setResponse(int response) {
		this.response = response;
	}

	void addTimeTaken(long millis) {
		timeTaken += millis;
	}

	void commit() {
		committed = true;
	}
}
