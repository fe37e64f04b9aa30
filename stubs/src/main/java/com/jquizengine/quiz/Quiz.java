/*
 * Stand-in for the quiz engine library's Quiz (com.jquizengine), which no package registry serves:
 * a run through a list of questions with the replies given, the current position and the time
 * taken. A choice is first recorded as tentative and counts as answered once committed: at once in
 * a normal quiz, at the hand-in in exam mode. Observers are told of every change.
 */
package com.jquizengine.quiz;

import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.QuestionPool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class Quiz extends Observable implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ids of the questions, in quiz order. */
	protected List<Integer> ids;
	/** The replies by question id. */
	protected Map<Integer, Response> responses;
	protected boolean hasOnlyTextQuestions;
	protected boolean isExamMode;
	protected long startTime;
	protected long lastChangedTime;
	/** Position of the current question. */
	protected int index;
	protected Stopwatch stopwatch;

	/** The questions, in the order of {@link #ids}. */
	private List<Question> questions;

	protected Quiz() {
		ids = new ArrayList<Integer>();
		responses = new HashMap<Integer, Response>();
		questions = new ArrayList<Question>();
		startTime = System.currentTimeMillis();
		lastChangedTime = startTime;
		index = 0;
		stopwatch = new Stopwatch();
	}

	/**
	 * @param pool the questions of the quiz, in pool order
	 * @param examMode whether replies stay tentative until they are all handed in
	 */
	public Quiz(QuestionPool pool, boolean examMode) {
		this();
		for (Question q : pool.getQuestions()) {
			ids.add(q.getId());
			questions.add(q);
		}
		hasOnlyTextQuestions = !questions.isEmpty();
		for (Question q : questions) {
			if (q.getType() != Question.Type.TEXT) {
				hasOnlyTextQuestions = false;
			}
		}
		isExamMode = examMode;
	}

	/**
	 * Links the quiz to the questions of the given pool (after loading it from a file): the
	 * questions and replies are looked up by id; ids the pool does not hold are dropped.
	 */
	public void propUpWithQuestionPool(QuestionPool pool) {
		Map<Integer, Question> byId = new HashMap<Integer, Question>();
		for (Question q : pool.getQuestions()) {
			byId.put(q.getId(), q);
		}
		List<Question> linked = new ArrayList<Question>();
		for (Iterator<Integer> it = ids.iterator(); it.hasNext();) {
			Question q = byId.get(it.next());
			if (q != null) {
				linked.add(q);
			} else {
				it.remove();
			}
		}
		questions = linked;
		for (Iterator<Map.Entry<Integer, Response>> it = responses.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Response> entry = it.next();
			Question q = byId.get(entry.getKey());
			if (q != null && ids.contains(entry.getKey())) {
				entry.getValue().setQuestion(q);
			} else {
				it.remove();
			}
		}
		index = Math.max(0, Math.min(index, questions.size() - 1));
	}

	// Questions and replies

	public List<Question> getQuestions() {
		return Collections.unmodifiableList(questions);
	}

	public Question getQuestion(int i) {
		return questions.get(i);
	}

	public int getQuestionCount() {
		return questions.size();
	}

	public boolean containsOnlyTextQuestions() {
		return hasOnlyTextQuestions;
	}

	public boolean isExamMode() {
		return isExamMode;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastChangedTime() {
		return lastChangedTime;
	}

	public Stopwatch getStopwatch() {
		stopwatch.setQuiz(this);
		return stopwatch;
	}

	public int getIndex() {
		return index;
	}

	/** @return the current question, or null if the quiz has none */
	public Question getCurrentQuestion() {
		return questions.isEmpty() ? null : questions.get(index);
	}

	public Response getCurrentResponse() {
		return getResponse(getCurrentQuestion());
	}

	/**
	 * @return the reply to the question; an unanswered question has a reply of -1
	 */
	public Response getResponse(Question q) {
		if (q == null) {
			return new Response(null, -1, 0L, false);
		}
		Response r = responses.get(q.getId());
		if (r == null) {
			r = new Response(q, -1, 0L, false);
			responses.put(q.getId(), r);
		}
		return r;
	}

	/**
	 * Records a choice for the question.
	 * 
	 * @param tentative true to record the choice without committing it; false to commit it
	 */
	public void setResponse(Question q, int bits, boolean tentative) {
		Response r = getResponse(q);
		if (r.isAnswered()) {
			return;
		}
		if (!tentative && q.equals(getCurrentQuestion())) {
			bookQuestionTime();
		}
		r.setResponse(bits);
		if (!tentative) {
			r.commit();
		}
		changed();
	}

	/** Commits the given choice as the answer to the current question. */
	public void setAnswersForCurrentQuestion(int bits) {
		if (getCurrentQuestion() != null) {
			setResponse(getCurrentQuestion(), bits, false);
		}
	}

	/**
	 * Commits every reply (the hand-in of an exam); a question without a choice is committed with
	 * no choice.
	 */
	public void commitAllTentativeResponses() {
		bookQuestionTime();
		for (Question q : questions) {
			Response r = getResponse(q);
			if (!r.isAnswered()) {
				if (r.getResponse() < 0) {
					r.setResponse(0);
				}
				r.commit();
			}
		}
		changed();
	}

	/** Books the time running on the current question and keeps the stopwatch running. */
	public void refreshTimeTaken() {
		if (stopwatch.isRunning()) {
			bookQuestionTime();
			stopwatch.startQuestionTimeTracking();
		}
	}

	// Counters: only committed replies count as answered

	public int getAnsweredQuestionCount() {
		int count = 0;
		for (Question q : questions) {
			if (getResponse(q).isAnswered()) {
				count++;
			}
		}
		return count;
	}

	public int getUnansweredQuestionCount() {
		return questions.size() - getAnsweredQuestionCount();
	}

	public int getCorrectAnswersCount() {
		int count = 0;
		for (Question q : questions) {
			if (getResponse(q).isCorrect()) {
				count++;
			}
		}
		return count;
	}

	public int getIncorrectAnswersCount() {
		return getAnsweredQuestionCount() - getCorrectAnswersCount();
	}

	/** @return the answered questions whose reply is not correct, in quiz order */
	public List<Question> getIncorrectAnsweredQuestions() {
		List<Question> incorrect = new ArrayList<Question>();
		for (Question q : questions) {
			Response r = getResponse(q);
			if (r.isAnswered() && !r.isCorrect()) {
				incorrect.add(q);
			}
		}
		return incorrect;
	}

	/** @return true if a question is not answered (committed) */
	public boolean hasUnanswered() {
		return hasUnanswered(false);
	}

	/**
	 * @param tentativeCountsAsAnswered whether a tentative choice counts as an answer
	 */
	public boolean hasUnanswered(boolean tentativeCountsAsAnswered) {
		for (Question q : questions) {
			if (!getResponse(q).isAnswered(tentativeCountsAsAnswered)) {
				return true;
			}
		}
		return false;
	}

	// Navigation: each move books the time spent on the question left

	public boolean hasNext() {
		return index < questions.size() - 1;
	}

	public boolean hasPrevious() {
		return index > 0;
	}

	public Question first() {
		return moveTo(0);
	}

	public Question last() {
		return moveTo(questions.size() - 1);
	}

	public Question next() {
		return moveTo(hasNext() ? index + 1 : index);
	}

	public Question previous() {
		return moveTo(hasPrevious() ? index - 1 : index);
	}

	public void setIndex(int newIndex) {
		moveTo(newIndex);
	}

	/**
	 * Moves to the next open question after the current one, starting again at the first; in exam
	 * mode a question with a tentative choice is not open. Stays if there is no other open question.
	 */
	public Question nextUnanswered() {
		int n = questions.size();
		for (int step = 1; step <= n; step++) {
			int i = (index + step) % n;
			if (!getResponse(questions.get(i)).isAnswered(isExamMode)) {
				return moveTo(i);
			}
		}
		return getCurrentQuestion();
	}

	/**
	 * Moves to the previous open question before the current one, starting again at the last; in
	 * exam mode a question with a tentative choice is not open. Stays if there is no other open
	 * question.
	 */
	public Question previousUnanswered() {
		int n = questions.size();
		for (int step = 1; step <= n; step++) {
			int i = ((index - step) % n + n) % n;
			if (!getResponse(questions.get(i)).isAnswered(isExamMode)) {
				return moveTo(i);
			}
		}
		return getCurrentQuestion();
	}

	// Order

	public void shuffleQuestions() {
		Collections.shuffle(questions);
		orderChanged();
	}

	public void sortQuestions(Comparator<Question> comparator) {
		Collections.sort(questions, comparator);
		orderChanged();
	}

	public void sortQuestionsById() {
		sortQuestions(new Comparator<Question>() {
			@Override
			public int compare(Question q1, Question q2) {
				return Integer.compare(q1.getId(), q2.getId());
			}
		});
	}

	// Time limits

	/** @return the time limit of the quiz: the limit per question times the question count */
	public long getQuizTimeLimit(long millisPerQuestion) {
		return millisPerQuestion * questions.size();
	}

	/** @return true if the overall time exceeds the time limit of the quiz */
	public boolean isQuizTimeLimitExceeded(long millisPerQuestion) {
		return stopwatch.getOverallTimeTaken() > getQuizTimeLimit(millisPerQuestion);
	}

	/**
	 * Tells whether the questions worked on took longer on average than the limit per question:
	 * the answered questions (with or without the tentative ones) together with the question whose
	 * time is running.
	 */
	public boolean isQuestionsTimeLimitExceeded(long millisPerQuestion, boolean tentativeCountsAsAnswered) {
		long time = 0L;
		int count = 0;
		for (Question q : questions) {
			Response r = getResponse(q);
			if (r.isAnswered(tentativeCountsAsAnswered)) {
				time += r.getTimeTaken();
				count++;
			}
		}
		if (stopwatch.isRunning() && getCurrentQuestion() != null) {
			time += stopwatch.getRunningTime();
			if (!getCurrentResponse().isAnswered(tentativeCountsAsAnswered)) {
				count++;
			}
		}
		return count > 0 && time > millisPerQuestion * count;
	}

	/** @return the time spent on the answered (committed) questions in milliseconds */
	long getAnsweredTimeTaken() {
		long time = 0L;
		for (Question q : questions) {
			Response r = getResponse(q);
			if (r.isAnswered()) {
				time += r.getTimeTaken();
			}
		}
		return time;
	}

	private Question moveTo(int newIndex) {
		if (questions.isEmpty()) {
			return null;
		}
		newIndex = Math.max(0, Math.min(newIndex, questions.size() - 1));
		if (newIndex != index) {
			bookQuestionTime();
			index = newIndex;
			changed();
		}
		return getCurrentQuestion();
	}

	/** Stops the stopwatch and books the time spent on the current question to its reply. */
	private void bookQuestionTime() {
		long time = stopwatch.takeQuestionTime();
		if (time > 0L && getCurrentQuestion() != null) {
			getCurrentResponse().addTimeTaken(time);
		}
	}

	private void orderChanged() {
		bookQuestionTime();
		ids.clear();
		for (Question q : questions) {
			ids.add(q.getId());
		}
		index = 0;
		changed();
	}

	private void changed() {
		lastChangedTime = System.currentTimeMillis();
		setChanged();
		notifyObservers();
	}
}
