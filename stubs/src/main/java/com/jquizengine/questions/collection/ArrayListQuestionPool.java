/*
 * Stand-in for the quiz engine library's ArrayListQuestionPool (com.jquizengine), which no package
 * registry serves: the list-backed question pool that the question data file holds.
 */
package com.jquizengine.questions.collection;

import com.jquizengine.questions.Question;

import java.util.Collection;

public class ArrayListQuestionPool extends QuestionPool {

	private static final long serialVersionUID = 1L;

	public ArrayListQuestionPool() {
	}

	public ArrayListQuestionPool(Collection<? extends Question> questions) {
		addAllQuestions(questions);
	}

	@Override
	public QuestionPool getEmptyQuestionPool() {
		return new ArrayListQuestionPool();
	}
}
