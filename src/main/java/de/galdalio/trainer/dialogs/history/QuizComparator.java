package de.galdalio.trainer.dialogs.history;

import com.jquizengine.quiz.Quiz;

import java.util.Comparator;

/**
 * Compares two quizzes by start time.
 */
public class QuizComparator implements Comparator<Quiz>
{
	/*
	 * (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Quiz o1, Quiz o2)
	{
		return new Long(o1.getStartTime()).compareTo(new Long(o2.getStartTime()));
	}
}
