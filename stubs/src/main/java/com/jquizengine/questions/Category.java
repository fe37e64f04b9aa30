/*
 * Stand-in for the quiz engine library's Category (com.jquizengine), which no package registry
 * serves: the subject group a question belongs to.
 */
package com.jquizengine.questions;

public class Category extends TitledQuestionGroup {

	private static final long serialVersionUID = 1L;

	public Category(String title) {
		super(title);
	}
}
