/*
 * Renders history table cells as centered text or an icon, chosen by the runtime type of the cell
 * value. When the table is a JXTable whose model is a McQuizHistoryTableModel, it also colors
 * whole rows by the quiz's share of correct answers. Text and icon are set in setValue. Row colors
 * are chosen in getTableCellRendererComponent, after the superclass has prepared the shared
 * component.
 */
package de.galdalio.trainer.dialogs.history;

import com.jquizengine.quiz.Quiz;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.quiz.GaldalioQuizHelper;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.awt.ColorUtil;
import de.jalmero.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = -1305351930240399543L;

	private static final Logger logger = LoggerFactory
			.getLogger(HistoryCellRenderer.class);
	
	public HistoryCellRenderer () {
		
		super();
		
		// Centers the content of every cell this renderer draws.
		super.setHorizontalAlignment(SwingConstants.CENTER);
		
	}
	
	@Override
	protected void setValue(Object value) {
		
		if (value == null) {
			
			setText("");
			setIcon(null);
			return;
			
		} else if (value instanceof String) {
			
			setText((String) value);
			setIcon(null);
			return;
			
		} else if (value instanceof Integer) {
			
			setText(value.toString());
			setIcon(null);
			return;
			
		} else if (value instanceof Double) {
			
			// Fractions are shown as locale percentages, e.g. 0.75 as "75%" in an English locale.
			setText(NumberFormat.getPercentInstance().format(value));
			setIcon(null);
		
		} else if (value instanceof Long) {
			
			setText(getDateTimeString((Long) value));
			setIcon(null);
			return;
			
		} else if (value instanceof Quiz) {
			
			// A quiz cell shows the quiz's start time in the same date and time format as a Long
			// timestamp.
			Quiz quiz = (Quiz) value;
			setText(getDateTimeString(quiz.getStartTime()));
			setIcon(null);
			return;
			
		} else if (value instanceof ImageIcon) {
			
			setText("");
			setIcon((ImageIcon) value);
			return;
			
		} else {
			
			super.setValue(TrainerTextResources.getString("HISTORY_TABLE_ERROR"));

		}

	}

	/**
	 * Uses the medium date style and the short time style of the default locale.
	 */
	private String getDateTimeString(Long timestamp) {
		
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.SHORT).format(timestamp);
		
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		// Passes false for hasFocus, so no cell gets the focus border.
		Component ret = super.getTableCellRendererComponent(table, value,
				isSelected, false, row, column);

		Color rowColor = null;
		if ((table instanceof JXTable)) {

			JXTable detailedHistoryTable = (JXTable) table;
			
			if (detailedHistoryTable.getModel() instanceof McQuizHistoryTableModel) {
				
				McQuizHistoryTableModel model = (McQuizHistoryTableModel) detailedHistoryTable
						.getModel();
				// The row index arrives in view order, which sorting or filtering can change, so
				// it is converted before indexing the model's items.
				row = detailedHistoryTable.convertRowIndexToModel(row);
				
				GaldalioQuiz quiz = (GaldalioQuiz) model.getHistoryItems().get(row).getQuiz();
				
				Double correct = GaldalioQuizHelper.getCorrect(quiz);
				Double progress = GaldalioQuizHelper.getProgress(quiz);
				// Rows with at least 0.75 correct get the correct color. Otherwise, rows where
				// progress exceeds correct by more than 0.25 get the wrong color: correct 0.5 with
				// progress 0.9 gives 0.4, so the row is marked wrong. A null from either helper
				// skips its test.
				if (correct != null && correct >= 0.75) {
					
					rowColor = GaldalioGlobals.CORRECT_COLOR;
					
				} else if (correct != null	&& progress != null && progress - correct > 0.25) {
					
					rowColor = GaldalioGlobals.WRONG_COLOR;
					
				}
				
				// Both colors are set on every call, including rows with no tint, because the
				// reused component would otherwise keep the previous row's colors.
				if (rowColor != null) {

					if (!isSelected) {

						ret.setForeground(rowColor);
						ret.setBackground(UIManager.getColor("Table.background"));
						
					} else {

						ret.setForeground(Color.WHITE);
						ret.setBackground(rowColor);
						
					}
				} else {
					
					if (!isSelected) {
						
						ret.setForeground(UIManager.getColor("Table.foreground"));
						
						ret.setBackground(UIManager.getColor("Table.background"));
						
					} else {
						
						ret.setForeground(UIManager.getColor("Table.selectionForeground"));
						
						// On macOS the selection background is converted to grayscale.
						if (Util.isMacOS() == false) {
							
							ret.setBackground(UIManager.getColor("Table.selectionBackground"));
							
						} else {
							
							ret.setBackground(ColorUtil.convertToGrayscale(UIManager
									.getColor("Table.selectionBackground")));
						}
					}
				}
			}
		}

		return ret;
		
	}
	
}
