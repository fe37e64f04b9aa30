/*
 * History dialog for multiple choice quizzes. It passes its constructor arguments unchanged to
 * HistoryDialog and only supplies the table model, a McQuizHistoryTableModel built on the dialog's
 * trainer model.
 */
package de.galdalio.trainer.dialogs.history;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;

import java.util.Map;

import javax.swing.Action;

public class McHistoryDialog extends HistoryDialog
{
	private static final long serialVersionUID = 6690943178120407282L;

	public McHistoryDialog(TrainerFrame frame, TrainerModel model, Map<TrainerFrame.Actions,Action> actionMap)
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
		return new McQuizHistoryTableModel(model);
	}
}
