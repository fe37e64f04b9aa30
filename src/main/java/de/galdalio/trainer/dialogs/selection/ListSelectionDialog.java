/*
 * Builds a selection panel that lists every category, sorted and labelled with its count of
 * choosable questions, and turns the rows the user picks into a question pool. buildSelectionPanel
 * creates the JList that every other method reads, so it must run before
 * choosableQuestionsChanged, getSelectedQuestions or getSelectedQuestionsCount. A selection change
 * is passed on to selectionChanged, and a double click on a selected row is passed on to
 * selectionConfirmed. The renderer reads the question counts on every paint, so a change in
 * choosable questions only needs a repaint.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.TitledQuestionGroup;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.awt.ColorUtil;
import de.jalmero.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ListSelectionDialog extends AbstractSelectionDialog {
	/**
	 * Assigned in buildSelectionPanel and null until then.
	 */
	private JList<TitledQuestionGroup> list;

    private static final Logger logger = LoggerFactory.getLogger(ListSelectionDialog.class);

    public ListSelectionDialog(TrainerFrame parent, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap,
			QuestionPool allQuestions) {
		super(parent, model, actionMap, allQuestions);
	}

	/**
	 * In this class it only shapes the panel title: true appends the exams title after the
	 * categories title, separated by " / ".
	 */
	protected abstract boolean showExams();

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("serial")
	@Override
	protected GaldalioInternalFrame buildSelectionPanel() {
		String title = TrainerTextResources.getString("CATEGORY_SELECTION_TITLE_CATEGORIES");

		if (showExams())
			title += " / " + TrainerTextResources.getString("CATEGORY_SELECTION_TITLE_EXAMS");

		GaldalioInternalFrame categoryPanel = new GaldalioInternalFrame(title, new BorderLayout());
		JPanel categoryContentPanel = categoryPanel.getContent();
		categoryContentPanel.setBorder(BorderFactory.createEmptyBorder());

		// Categories are copied and sorted by their natural ordering, so the row order does not
		// depend on the order of the source collection.
		ArrayList<TitledQuestionGroup> items = new ArrayList<TitledQuestionGroup>(getAllCategories());
		Collections.sort(items);

		ArrayList<TitledQuestionGroup> itemsAndExams = new ArrayList<TitledQuestionGroup>(items);

		// The Vector copy becomes the list's fixed model, so later changes to items or
		// itemsAndExams do not reach the list.
		list = new JList<TitledQuestionGroup>(new Vector<TitledQuestionGroup>(itemsAndExams));
		list.setToolTipText(getSelectionToolTipText());
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				selectionChanged();
			}
		});

		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// The first click of the pair has already selected the row, so checking
				// isSelectedIndex confirms only when the pointer is on a highlighted entry.
				if (mouseEvent.getClickCount() == 2) {
					int index = list.locationToIndex(mouseEvent.getPoint());
					if (list.isSelectedIndex(index)) {
						selectionConfirmed();
					}
				}
			}
		});

		// With a gradient background the list is made transparent; the scroller and viewport below
		// are made transparent too, so the gradient shows through.
		if (Boolean.TRUE.equals(UIManager.getDefaults().get("useGradientBackground"))) {
			list.setOpaque(false);
		}

		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Passing false for cellHasFocus means no cell ever draws a focus border.
				JComponent component = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, false);

				// The renderer's existing border is rebuilt with two extra pixels on the left, so
				// insets 1,1,1,1 become 1,3,1,1.
				Insets ins = component.getBorder().getBorderInsets(component);
				// slightly adjust indentation
				component.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left + 2, ins.bottom, ins.right));

				boolean enabled = true;
				if (value instanceof TitledQuestionGroup) {
					TitledQuestionGroup group = (TitledQuestionGroup) value;
					// The count is read on every render, so a group whose count drops to 0 is
					// drawn disabled and labelled "Title (0)".
					int questionCount = getChoosableQuestions().getQuestionCountForGroup(group);

					if (questionCount < 1) {
                        enabled = false;
                    }

					String text = "";

					if (value instanceof Category) {
						Category category = (Category) value;
						text = category.getTitle();

						// Colors are only applied to enabled cells. A selected cell gets its
						// background tinted from the selection color, which is turned to grayscale
						// first on macOS, and gets white text if that background is dark. An
						// unselected cell gets its text color tinted instead.
						if (showCategoryColors() && enabled) {
							Color bg = null;

							if (isSelected) {
								bg = component.getBackground();

								//on Mac OS, derive the category color from a grayscale selection background
								if (Util.isMacOS()) {
									bg = ColorUtil.convertToRGB(ColorUtil.convertToGrayscale(component.getBackground()));
                                }
								Color adjustedColor = calculateCategoryColor(category, bg);
								component.setBackground(adjustedColor);
								//use white text on dark backgrounds
								if (ColorUtil.isDarkColor(adjustedColor)) {
									component.setForeground(Color.WHITE);
								}
							} else {
								component.setForeground(calculateCategoryColor(category, component.getForeground()));
							}

						}
					} else if (value instanceof Exam)
                        text = ((Exam) value).getTitle();

					// A value that is neither a Category nor an Exam keeps an empty title and
					// shows only the count, e.g. " (5)".
					setText(text + " (" + questionCount + ")");
				}

				component.setEnabled(enabled);

				//only selected, enabled cells paint their background
				if (isSelected && enabled)
                    component.setOpaque(true);
				else component.setOpaque(false);

				return component;
			}
	});
		
		JScrollPane scroller = Factory.createStrippedScrollPane(list);
		scroller.setOpaque(false);
		scroller.getViewport().setOpaque(false);
		categoryContentPanel.add(scroller);

		setFocusJComponent(list);

		return categoryPanel;
	}

    /**
     * Called when the choosable questions have changed.
     */
    @Override
    protected final void choosableQuestionsChanged() {
        // let the JList re-render with the current question counts
        list.revalidate();
        list.repaint();
    }
	
	/**
	 * The HashSet drops duplicates and discards the selection order.
	 */
	private Set<TitledQuestionGroup> extractGroups(List<TitledQuestionGroup> genericGroupList) {
		Set<TitledQuestionGroup> groups = new HashSet<TitledQuestionGroup>();
		for (TitledQuestionGroup group : genericGroupList) {
            groups.add(group);
        }
		return groups;
	}
	
	@Override
	protected QuestionPool getSelectedQuestions() {
		// The selected rows are the only input; the requested number of questions comes from the
		// maximum setting when it is active, otherwise from the full choosable count of the
		// selection.
		Set<TitledQuestionGroup> selectedGroups = extractGroups(list.getSelectedValuesList());
		
		int choosableQuestionCount = getChoosableQuestions().getQuestionCountForGroups(selectedGroups);
		int maxNumberOfQuestions;
		if (isMaxNumberOfQuestionsSelected()) {
			maxNumberOfQuestions = getMaxNumberOfQuestions();
		} else {
			maxNumberOfQuestions = choosableQuestionCount;
		}
			
		QuestionPool questionPool;
		// A single group whose whole choosable set is wanted is taken as it is, without a random
		// draw. For example, one group with 30 questions and no maximum gives that group's pool
		// directly, while groups of 10 and 20 with a maximum of 15 give a random draw of 15.
		if (selectedGroups.size() == 1 && getChoosableQuestions().getQuestionCountForGroups(selectedGroups) == maxNumberOfQuestions) {
			questionPool = getChoosableQuestions().getQuestionPoolForGroups(selectedGroups);
		} else {
			questionPool = getChoosableQuestions().getRandomQuestionPoolForGroups(selectedGroups, maxNumberOfQuestions);
		}
		
		return questionPool;
	}
	
	@Override
    protected int getSelectedQuestionsCount() {
		// Before any choosable questions exist the count is 0.
		if (getChoosableQuestions() != null) {
			return getChoosableQuestions().getQuestionCountForGroups(extractGroups(list.getSelectedValuesList()));
		}
		return 0;
	}
}
