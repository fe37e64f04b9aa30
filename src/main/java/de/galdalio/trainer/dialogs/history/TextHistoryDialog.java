/*
 * History dialog for text quizzes. It hands its constructor arguments unchanged to HistoryDialog
 * and only chooses the table model, a TextQuizHistoryTableModel reading the text quiz history from
 * the same trainer model.
 */
package de.galdalio.trainer.dialogs.history;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

/**
 * Dialog that shows you the history of the training.
 */
public class TextHistoryDialog extends HistoryDialog
{
	private static final long serialVersionUID = -3339959834837239738L;

	public TextHistoryDialog(TrainerFrame frame, TrainerModel model, Map<TrainerFrame.Actions,Action> actionMap)
	{
		super(frame, model, actionMap);
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.galdalio.trainer.dialogs.history.HistoryDialog#getHistoryTableModel()
	 */
	@Override
	protected AbstractHistoryTableModel getHistoryTableModel()
	{
		return new TextQuizHistoryTableModel(model);
	}
}
