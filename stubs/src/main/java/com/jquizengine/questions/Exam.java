/*
 * Stand-in for the quiz engine library's Exam (com.jquizengine), which no package registry serves:
 * the exam a question was asked in, titled like "Examen Herbst 2020".
 */
package com.jquizengine.questions;

public class Exam extends TitledQuestionGroup {

	private static final long serialVersionUID = 1L;

	public Exam(String title) {
		super(title);
	}
}
