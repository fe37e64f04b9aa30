/*
 * Stand-in for the quiz engine library's Question (com.jquizengine), which no package registry
 * serves: one question of the question data with its HTML text, its commented answer, its choices
 * and the bitmask of the correct choices (choice i is bit 2^i).
 */
package com.jquizengine.questions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Question implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * SINGLE: one choice is correct; COMBI: one choice names the correct combination of the
	 * numbered statements (the combi answers); TEXT: an open (oral) question without choices.
	 */
	public enum Type {
		TEXT, SINGLE, COMBI
	}

	private final int id;
	private final Type type;
	private final String title;
	private final String text;
	private final String comment;
	private final List<String> answers;
	private final List<String> combiAnswers;
	private final int correctAnswerBits;
	private final Category category;
	private final Exam exam;

	/**
	 * @param exam the exam the question was asked in, or null
	 */
	public Question(int id, Type type, String title, String text, String comment, List<String> answers,
			List<String> combiAnswers, int correctAnswerBits, Category category, Exam exam) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.text = text;
		this.comment = comment;
		this.answers = new ArrayList<String>(answers != null ? answers : Collections.<String>emptyList());
		this.combiAnswers = new ArrayList<String>(combiAnswers != null ? combiAnswers : Collections.<String>emptyList());
		this.correctAnswerBits = correctAnswerBits;
		this.category = category;
		this.exam = exam;
	}

	public int getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	/** @return the question text (HTML) */
	public String getText() {
		return text;
	}

	/** @return the commented answer (HTML) */
	public String getComment() {
		return comment;
	}

	/** @return the choices, in order: choice i is bit 2^i of the answer bits */
	public List<String> getAnswers() {
		return Collections.unmodifiableList(answers);
	}

	/** @return the numbered statements of a COMBI question */
	public List<String> getCombiAnswers() {
		return Collections.unmodifiableList(combiAnswers);
	}

	public int getCorrectAnswerBits() {
		return correctAnswerBits;
	}

	public Category getCategory() {
		return category;
	}

	/** @return the exam, or null if the question belongs to none */
	public Exam getExam() {
		return exam;
	}

	/** Questions are identified by their id. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Question && ((Question) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return id + " " + title;
	}
}
