/*
 * Supplies the cells of the multiple choice quiz history table. Rows are re-read from the model's
 * multiple choice history on every cell request, and each cell is derived from that row's quiz. A
 * storage listener makes the table reload when that history changes. getComparator orders the
 * start column by quiz start time and every other column by value or text.
 */
package de.galdalio.trainer.dialogs.history;

import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.TrainerStorage;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.quiz.GaldalioQuizHelper;
import de.galdalio.trainer.util.TrainerTextResources;

import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table model that displays the multiple choice quiz history.
 */
public class McQuizHistoryTableModel extends AbstractHistoryTableModel
{
	private static final long serialVersionUID = 4389788471198025204L;
	/**
	 * Header texts are looked up once, when the class loads. Their order must match the cases in
	 * getValue: index 0 is the start column and 7 is the exam mode column.
	 */
	private static final String[] COLUMNS = { TrainerTextResources.getString("HISTORY_COLUMN_START"),
			TrainerTextResources.getString("HISTORY_COLUMN_MODIFIED"),
			TrainerTextResources.getString("HISTORY_COLUMN_CATEGORY_EXAM"),
			TrainerTextResources.getString("HISTORY_COLUMN_QUESTIONS"), TrainerTextResources.getString("HISTORY_COLUMN_DONE"),
			TrainerTextResources.getString("HISTORY_COLUMN_CORRECT"), TrainerTextResources.getString("HISTORY_COLUMN_TIME"),
			TrainerTextResources.getString("HISTORY_COLUMN_EXAMMODE") };
	private static final Logger logger = LoggerFactory.getLogger(McQuizHistoryTableModel.class);
	
	public McQuizHistoryTableModel(TrainerModel model)
	{
		super(model);
		
		// Any change to the stored multiple choice history makes the whole table re-read its rows
		// and cells.
		model.getStorage().addMcHistoryChangedListener(new TrainerStorage.McHistoryChangedListener()
		{
			@Override
			public void historyChanged()
			{
				fireTableDataChanged();
			}
		});
	}

	/**
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return COLUMNS.length;
	}
	
	/**
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column)
	{
		return COLUMNS[column];
	}

	List<HistoryItem> getHistoryItems()
	{
		return model.getHistoryItemsMc();
	}
	
	public Comparator getComparator(int column)
	{
		switch (column)
		{
			case 0:
				return new QuizComparator();
			default:
				// Other columns sort by value when both cells are Comparable and of the same
				// class, and by text otherwise. For question counts 9 and 10 this puts 9 first,
				// where text order would put "10" first.
				return new Comparator<Object>()
				{
					public int compare(Object object1, Object object2)
					{
						// numbers and dates compare by value, the rest by text
						if (object1 instanceof Comparable && object1.getClass() == object2.getClass())
						{
							return ((Comparable) object1).compareTo(object2);
						}
						return object1.toString().compareTo(object2.toString());
					}
				};
		}
	}

	/**
	 * (non-Javadoc)
	 * @see de.galdalio.trainer.dialogs.history.AbstractHistoryTableModel#getValue(int, int)
	 */
	protected Object getValue(int row, int column)
	{
		GaldalioQuiz quiz = getHistoryItems().get(row).getQuiz();

		switch (column)
		{
			case 0:
				return quiz;
			case 1:
				return quiz.getLastChangedTime();
			case 2:
				return GaldalioQuizHelper.getTitle(quiz);
			case 3:
				return new Integer(quiz.getQuestionCount());
			case 4:
				return GaldalioQuizHelper.getProgress(quiz);
			case 5:
				return GaldalioQuizHelper.getCorrect(quiz);
			case 6:
				return quiz.getStopwatch().getOverallTimeTakenString();
			case 7:
				// The icon is loaded from the class path relative to TrainerMain. It is shown only
				// for exam mode quizzes, and other rows get null.
				return quiz.isExamMode() ? new ImageIcon(
					TrainerMain.class.getResource(ICON_EXAM_MODE)) : null;
		}
		// Column indexes outside 0 to 7 return a localized error text instead of throwing.
		return TrainerTextResources.getString("HISTORY_TABLE_ERROR");
	}
}
