/*
 * Sets up the category selection for multiple-choice questions: the card box panel, the card box
 * filter option and exam mode are all switched on. The tooltip and explanation use the
 * multiple-choice keys, and all other behaviour comes from CategorySelectionDialog.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays the category selection dialog
 */
public class MCCategorySelectionDialog extends CategorySelectionDialog {
	private static final long serialVersionUID = -6174449623980719715L;

	private static final Logger logger = LoggerFactory.getLogger(MCCategorySelectionDialog.class);

	/**
	 * Constructor for Multiple Choice
	 * 
	 * @param parent the parent {@link TrainerFrame}
	 * @param allMCQuestions the {@link QuestionPool} with all Multiple Choice questions
	 */
	public MCCategorySelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap, QuestionPool allMCQuestions) {
		super(parent, model, actionMap, allMCQuestions);
	}

	@Override
	protected boolean showCardBoxPanel() {
		return true;
	}

	@Override
	protected boolean showCardBoxFilterOption() {
		return true;
	}

	@Override
	protected boolean showExamMode() {
		return true;
	}

	@Override
    protected String getSelectionToolTipText() {
		// The resource key is handed to the shared helper getSelectionToolTiptextImpl, which
		// builds the actual tooltip text from it.
		return getSelectionToolTiptextImpl("SELECTION_LABEL_CATEGORY_SELECTION_MC_EXPLANATION");
	}

	@Override
	protected String getExplanationMessageKey() {
		return "showCategorySelectionMCExplanationMessage";
	}
}
