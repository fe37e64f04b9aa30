/*
 * JXTable that narrows getModel to AbstractHistoryTableModel, so callers can call removeRows
 * without a cast; the cast expects that model type to stay in place.
 */
package de.galdalio.trainer.dialogs.history;

import org.jdesktop.swingx.JXTable;

public class HistoryTable extends JXTable {

	public HistoryTable (AbstractHistoryTableModel tableModel) {

		super(tableModel);
		
	}

	public void setModel(AbstractHistoryTableModel dataModel) {
		super.setModel(dataModel);
	}
	
	@Override
	public AbstractHistoryTableModel getModel() {
		
		return (AbstractHistoryTableModel) super.getModel();
		
	}
}
