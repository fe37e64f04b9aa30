/*
 * Sets up the ICU selection for multiple-choice questions with exam mode on. It uses the same
 * tooltip and explanation keys as TextICUSelectionDialog, so the two differ only in exam mode.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

public class MCICUSelectionDialog extends ICUSelectionDialog {
	private static final long serialVersionUID = -3426329519623200L;

	public MCICUSelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap, QuestionPool allMCQuestions) {
		super(parent, model, actionMap, allMCQuestions);
	}

	@Override
	protected boolean showExamMode() {
		return true;
	}
	
	@Override
    protected String getSelectionToolTipText() {
		return getSelectionToolTiptextImpl("SELECTION_LABEL_ICU_SELECTION_EXPLANATION");
	}

	@Override
	protected String getExplanationMessageKey() {
		return "showICUSelectionExplanationMessage";
	}


}
