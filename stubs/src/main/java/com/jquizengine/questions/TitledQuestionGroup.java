/*
 * Stand-in for the quiz engine library's TitledQuestionGroup (com.jquizengine), which no package
 * registry serves: a named group of questions (a category or an exam), ordered and compared by
 * its title.
 */
package com.jquizengine.questions;

import java.io.Serializable;

public class TitledQuestionGroup implements Comparable<TitledQuestionGroup>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;

	public TitledQuestionGroup(String title) {
		this.title = title != null ? title : "";
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int compareTo(TitledQuestionGroup other) {
		return title.compareTo(other.title);
	}

	/**
	 * Two groups are equal when they are of the same kind (category or exam) and have the same
	 * title.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return title.equals(((TitledQuestionGroup) obj).title);
	}

	@Override
	public int hashCode() {
		return title.hashCode();
	}

	@Override
	public String toString() {
		return title;
	}
}
