package de.galdalio.trainer.dialogs.selection;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

/**
 * Selection of the questions in the intensive care unit (ICU): lists the
 * categories of the given questions but offers only those of their questions
 * that are in the ICU. The ICU filter is therefore always on and not shown,
 * and the total number of questions is that of the filtered questions.
 */
public abstract class ICUSelectionDialog extends ListSelectionDialog {
	private static final long serialVersionUID = -7140958203367118525L;

	public ICUSelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap,
			QuestionPool allQuestions) {
		super(parent, model, actionMap, allQuestions);
	}

	@Override
	protected boolean showExams() {
		return false;
	}

	@Override
	protected boolean showCardBoxPanel() {
		return false;
	}

	@Override
	protected boolean showCardBoxFilterOption() {
		return false;
	}

	@Override
	protected boolean showICU() {
		return false;
	}

	@Override
	protected boolean useICUQuestionsOnly() {
		return true;
	}

	@Override
	protected boolean isTotalDependsOnFilter() {
		return true;
	}

	@Override
	protected boolean showCategoryColors() {
		return false;
	}
}
