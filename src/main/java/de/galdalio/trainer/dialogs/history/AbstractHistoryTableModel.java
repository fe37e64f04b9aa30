/*
 * Read-only Swing table model over a list of history items supplied by a subclass, which also
 * provides the cell values and one comparator per column. Row counts and cell reads go straight to
 * those abstract methods. The only change it supports is removing rows: each item's own delete
 * action runs, then listeners are notified.
 */
package de.galdalio.trainer.dialogs.history;

import de.galdalio.trainer.TrainerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHistoryTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = -7485148038100775437L;

	public static final String ICON_EXAM_MODE = "/de/galdalio/trainer/resources/images/status_display_grey_ok.png";
	
	protected TrainerModel model;

	private static final Logger logger = LoggerFactory
			.getLogger(AbstractHistoryTableModel.class);

	public AbstractHistoryTableModel(TrainerModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return getHistoryItems().size();
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getValue(rowIndex, columnIndex);
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Every edit attempt ends here with an exception; rows leave the table only through
		// removeRows.
		throw new IllegalArgumentException("Only deletion (setting to null) "
				+ "is allowed!");
	}
	
	/**
	 * Sorts the given model indices in place, so the caller's array is reordered. All items are
	 * looked up, from highest index to lowest, before any delete action runs, so each index refers
	 * to the list as it stood. Example: {4, 1, 3} becomes {1, 3, 4}, items 4, 3 and 1 are deleted,
	 * and one event covers rows 1 to 4. The array must hold at least one index, since its first
	 * and last entries bound that event.
	 */
	public void removeRows(int[] rowIndices) {

		ArrayList<HistoryItem> removeList = new ArrayList<HistoryItem>();

		Arrays.sort(rowIndices);

		for (int i = rowIndices.length - 1; i >= 0; --i) {

			removeList.add(getHistoryItems().get(rowIndices[i]));

		}

		for (HistoryItem item : removeList) {

			item.delete();

		}

		this.fireTableRowsDeleted(rowIndices[0], rowIndices[rowIndices.length-1]);
	}

	/**
	 * Reads the start time through HistoryItem.getQuiz, which also stops that quiz's question time
	 * tracking.
	 */
	protected long getStartTimeTimestamp (int rowIndex) {
		
		return getHistoryItems().get(rowIndex).getQuiz().getStartTime();
		
	}
	
	abstract List<HistoryItem> getHistoryItems ();
	
	protected abstract Object getValue (int rowIndex, int columnIndex);
	
	public abstract Comparator getComparator(int columnIndex);
}
