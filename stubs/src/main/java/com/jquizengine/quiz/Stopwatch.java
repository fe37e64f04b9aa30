/*
 * Stand-in for the quiz engine library's Stopwatch (com.jquizengine), which no package registry
 * serves: measures the time spent in a quiz, overall and on the question being worked on. Times
 * are shown as "mm:ss"; a countdown goes negative ("-mm:ss") once the limit has passed.
 */
package com.jquizengine.quiz;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Stopwatch implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Time spent on the current question that has not been booked to its response yet. */
	private long questionTime;
	/** Overall time of all finished tracking intervals. */
	private long overallTime;
	/** Start of the running interval, 0 when not running; a loaded quiz does not run. */
	private transient long runningSince;
	/** The quiz whose committed responses make up the answered time. */
	private transient Quiz quiz;

	public Stopwatch() {
		this(0L, 0L);
	}

	/**
	 * @param questionTime time already spent on the current question, in milliseconds
	 * @param overallTime overall time already spent in the quiz, in milliseconds
	 */
	public Stopwatch(long questionTime, long overallTime) {
		this.questionTime = questionTime;
		this.overallTime = overallTime;
	}

	/** Starts tracking the time of the current question, unless it is running already. */
	public void startQuestionTimeTracking() {
		if (!isRunning()) {
			runningSince = System.currentTimeMillis();
		}
	}

	/** Stops tracking and adds the running interval to the question and the overall time. */
	public void stopQuestionTimeTracking() {
		if (isRunning()) {
			long elapsed = Math.max(0L, System.currentTimeMillis() - runningSince);
			questionTime += elapsed;
			overallTime += elapsed;
			runningSince = 0L;
		}
	}

	public boolean isRunning() {
		return runningSince > 0L;
	}

	/** @return the overall time as "mm:ss" */
	public String getOverallTimeTakenString() {
		return format(getOverallTimeTaken());
	}

	/**
	 * @param timeLimit the time limit in milliseconds
	 * @return the time left until the limit as "mm:ss", negative ("-mm:ss") once it has passed
	 */
	public String getOverallTimeTakenString(long timeLimit) {
		return format(timeLimit - getOverallTimeTaken());
	}

	/** @return the overall time as "mm:ss" */
	public String getOverallTimeTakenMinutesString() {
		return format(getOverallTimeTaken());
	}

	/** @return the time spent on the answered (committed) questions as "mm:ss" */
	public String getOverallAnsweredTimeTakenMinutesString() {
		return format(quiz != null ? quiz.getAnsweredTimeTaken() : 0L);
	}

	long getOverallTimeTaken() {
		return overallTime + getRunningTime();
	}

	/** @return the time of the running interval, 0 when not running */
	long getRunningTime() {
		return isRunning() ? Math.max(0L, System.currentTimeMillis() - runningSince) : 0L;
	}

	/**
	 * Stops tracking and hands out the time spent on the current question, which is then cleared.
	 */
	long takeQuestionTime() {
		stopQuestionTimeTracking();
		long time = questionTime;
		questionTime = 0L;
		return time;
	}

	void setQuiz(Quiz quiz) {
		this.quiz = quiz;
	}

	/** Books the running interval before writing, so that a saved quiz keeps its time. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		if (isRunning()) {
			long now = System.currentTimeMillis();
			long elapsed = Math.max(0L, now - runningSince);
			questionTime += elapsed;
			overallTime += elapsed;
			runningSince = now;
		}
		out.defaultWriteObject();
	}

	static String format(long millis) {
		boolean negative = millis < -999L;
		long abs = Math.abs(millis);
		long seconds = abs / 1000L % 60L;
		long minutes = abs / 60000L;
		return (negative ? "-" : "") + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}
}
