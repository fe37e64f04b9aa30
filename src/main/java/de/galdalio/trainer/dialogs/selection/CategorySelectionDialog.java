package de.galdalio.trainer.dialogs.selection;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

/**
 * Selection of questions by category: lists the categories of all given
 * questions, colored by their average card box level, and offers the ICU
 * filter. The total number of questions is that of all given questions.
 */
public abstract class CategorySelectionDialog extends ListSelectionDialog {
	private static final long serialVersionUID = 1645930178412760337L;

	public CategorySelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap,
			QuestionPool allQuestions) {
		super(parent, model, actionMap, allQuestions);
	}

	@Override
	protected boolean showExams() {
		return false;
	}

	@Override
	protected boolean showICU() {
		return true;
	}

	@Override
	protected boolean isTotalDependsOnFilter() {
		return false;
	}

	@Override
	protected boolean showCategoryColors() {
		return true;
	}
}
