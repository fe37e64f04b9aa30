/*
 * Sets up the ICU selection for text questions with exam mode off. The tooltip and explanation
 * keys match MCICUSelectionDialog, so exam mode is the only difference.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

public class TextICUSelectionDialog extends ICUSelectionDialog {
	private static final long serialVersionUID = 2964890722198784802L;

	public TextICUSelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap, QuestionPool allTextQuestions) {
		super(parent, model, actionMap, allTextQuestions);
	}

	@Override
	protected boolean showExamMode() {
		return false;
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
