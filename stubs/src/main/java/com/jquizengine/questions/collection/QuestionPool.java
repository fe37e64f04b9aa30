/*
 * Stand-in for the quiz engine library's QuestionPool (com.jquizengine), which no package registry
 * serves: a set of questions (each id at most once, in insertion order) with the queries by
 * category and exam that the trainer uses. Methods named get... return new pools; intersect and
 * addAllQuestions change this pool.
 */
package com.jquizengine.questions.collection;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.Question;
import com.jquizengine.questions.TitledQuestionGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class QuestionPool implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The questions by id, in the order they were added. */
	private final Map<Integer, Question> questions = new LinkedHashMap<Integer, Question>();

	/**
	 * @return a new, empty pool of the same kind as this one
	 */
	public abstract QuestionPool getEmptyQuestionPool();

	/**
	 * Adds the given questions; a question whose id is already in the pool is not added twice.
	 */
	public void addAllQuestions(Collection<? extends Question> newQuestions) {
		for (Question q : newQuestions) {
			if (!questions.containsKey(q.getId())) {
				questions.put(q.getId(), q);
			}
		}
	}

	/** @return a copy of the questions, in pool order */
	public List<Question> getQuestions() {
		return new ArrayList<Question>(questions.values());
	}

	public int getQuestionCount() {
		return questions.size();
	}

	/** @return a new pool with the same questions */
	public QuestionPool getClone() {
		QuestionPool clone = getEmptyQuestionPool();
		clone.addAllQuestions(questions.values());
		return clone;
	}

	/**
	 * Keeps only the questions that are also in the other pool.
	 * 
	 * @return this pool
	 */
	public QuestionPool intersect(QuestionPool other) {
		questions.keySet().retainAll(other.questions.keySet());
		return this;
	}

	/** @return a new pool with the questions that are in this pool and in the other one */
	public QuestionPool getIntersection(QuestionPool other) {
		return getClone().intersect(other);
	}

	/** @return the categories of the questions */
	public Set<Category> getCategories() {
		Set<Category> categories = new LinkedHashSet<Category>();
		for (Question q : questions.values()) {
			if (q.getCategory() != null) {
				categories.add(q.getCategory());
			}
		}
		return categories;
	}

	/** @return the exams of the questions (questions without an exam add none) */
	public Set<Exam> getExams() {
		Set<Exam> exams = new LinkedHashSet<Exam>();
		for (Question q : questions.values()) {
			if (q.getExam() != null) {
				exams.add(q.getExam());
			}
		}
		return exams;
	}

	public QuestionPool getQuestionPoolForCategory(Category category) {
		return getQuestionPoolForGroups(Collections.<TitledQuestionGroup>singleton(category));
	}

	public QuestionPool getQuestionPoolForExam(Exam exam) {
		return getQuestionPoolForGroups(Collections.<TitledQuestionGroup>singleton(exam));
	}

	/** @return a new pool with the questions that belong to any of the groups */
	public QuestionPool getQuestionPoolForGroups(Collection<? extends TitledQuestionGroup> groups) {
		QuestionPool pool = getEmptyQuestionPool();
		List<Question> selected = new ArrayList<Question>();
		for (Question q : questions.values()) {
			if (belongsToAny(q, groups)) {
				selected.add(q);
			}
		}
		pool.addAllQuestions(selected);
		return pool;
	}

	public int getQuestionCountForCategory(Category category) {
		return getQuestionCountForGroup(category);
	}

	public int getQuestionCountForGroup(TitledQuestionGroup group) {
		return getQuestionCountForGroups(Collections.singleton(group));
	}

	/** @return the number of questions that belong to any of the groups */
	public int getQuestionCountForGroups(Collection<? extends TitledQuestionGroup> groups) {
		int count = 0;
		for (Question q : questions.values()) {
			if (belongsToAny(q, groups)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return a new pool with at most max questions drawn at random from the questions that belong
	 *         to any of the groups, kept in pool order
	 */
	public QuestionPool getRandomQuestionPoolForGroups(Collection<? extends TitledQuestionGroup> groups, int max) {
		List<Question> candidates = getQuestionPoolForGroups(groups).getQuestions();
		if (candidates.size() > max) {
			List<Question> drawn = new ArrayList<Question>(candidates);
			Collections.shuffle(drawn);
			Set<Question> chosen = new LinkedHashSet<Question>(drawn.subList(0, Math.max(max, 0)));
			candidates.retainAll(chosen);
		}
		QuestionPool pool = getEmptyQuestionPool();
		pool.addAllQuestions(candidates);
		return pool;
	}

	/** @return true if the pool holds questions and all of them are TEXT questions */
	public boolean isTextQuestionPool() {
		if (questions.isEmpty()) {
			return false;
		}
		for (Question q : questions.values()) {
			if (q.getType() != Question.Type.TEXT) {
				return false;
			}
		}
		return true;
	}

	private static boolean belongsToAny(Question q, Collection<? extends TitledQuestionGroup> groups) {
		return (q.getCategory() != null && groups.contains(q.getCategory()))
				|| (q.getExam() != null && groups.contains(q.getExam()));
	}
}
