/*
 * Pairs a quiz with an optional delete callback. Every read of the quiz stops its question time
 * tracking; delete only runs the callback if one was set.
 */
package de.galdalio.trainer.dialogs.history;

import de.galdalio.trainer.quiz.GaldalioQuiz;

public class HistoryItem {

	private final GaldalioQuiz quiz;
		
	private Runnable deleteAction;
	
	public HistoryItem (GaldalioQuiz quiz) {
		
		this.quiz = quiz;
		
	}
	
	public GaldalioQuiz getQuiz() {
		
		// Runs on every call, including each read made while rendering or sorting the table.
		quiz.getStopwatch().stopQuestionTimeTracking();
		
		return quiz;
		
	}

	public void setDeleteAction(Runnable deleteAction) {
		this.deleteAction = deleteAction;
	}
	
	public void delete () {
		
		if (deleteAction != null) {
			
			deleteAction.run();
		}
	}
}
