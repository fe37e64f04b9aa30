/*
 * Abstract panel that shows a sortable, filterable table of past quizzes and lets the user load
 * one again or delete selected ones; subclasses supply the table model. The constructor builds the
 * table first, then the load and delete actions bound to it, then the filter strip, the table
 * panel and the button bar, which use both. Selection changes enable the actions. Buttons, popup
 * menu, keystrokes and double-click all end in selectionConfirmed or deleteConfirmed. Counters in
 * the filter strip follow filter and model changes through listeners.
 */
package de.galdalio.trainer.dialogs.history;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.dialogs.GaldalioDialogPanel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.swingx.CellStringFiltering;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;

import org.jdesktop.swingx.decorator.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HistoryDialog extends GaldalioDialogPanel {

	/*
	 * LOGGER
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(HistoryDialog.class);

	protected TrainerModel model;
	protected Map<TrainerFrame.Actions, Action> actionMap;
	
	protected JLabel numberOfTotalQuestionsLabel;
	protected JLabel numberOfSelectedQuestionsLabel;

	protected JButton loadButton;
	protected JButton deleteButton;

	protected QuestionPool allQuestions;

	protected JLabel explanationLabel;

	protected TrainerFrame mainframe;

	/**
	 * Created by initTable during construction; the build methods and all listeners expect it to
	 * be set already.
	 */
	protected HistoryTable table;
	
	/**
	 * Set when the panel is shown with an empty table, so the columns get packed on a later
	 * showing once rows exist.
	 */
	private boolean needsRepack = false;

	/**
	 * Created in initActions and shared by the buttons, the popup menu and the table key bindings,
	 * so enabling an action enables all of its controls.
	 */
	private AbstractAction loadAction, deleteAction;

	public HistoryDialog(TrainerFrame mainframe, TrainerModel internalModel,
			Map<TrainerFrame.Actions, Action> actionMap) {
		
		super();
		
		this.mainframe = mainframe;
		this.model = internalModel;
		this.actionMap = actionMap;

		// initTable must run first, because initActions and the build methods register on the
		// table. initActions must precede buildButtonsPanel, which attaches these actions to the
		// buttons.
		initTable();

		initActions();
		
		setLayout(new GridBagLayout());

		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		JPanel historyPanel = new JPanel(new GridBagLayout());
		historyPanel.setOpaque(false);
		// Sized from the small dialog size minus fixed margins; the minimum equals the preferred
		// size, so the layout cannot shrink the panel below it.
		int width = TrainerFrame.SMALL_DIALOG_SIZE.width
				- 40;
		int height = TrainerFrame.SMALL_DIALOG_SIZE.height
				- 90;
		historyPanel.setPreferredSize(new Dimension(width, height));
		historyPanel.setMinimumSize(historyPanel.getPreferredSize());
		historyPanel.setBorder(BorderFactory.createEmptyBorder());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;

		// Stacks the filter strip above the table panel, and that pair above the button bar.
		JPanel panel = buildStaticVerticalSplit(
				buildStaticVerticalSplit(buildFilterPanel(),
						buildHistoryPanel(),
						5), buildButtonsPanel(),
						100);

		historyPanel.add(panel, gridBagConstraints);

		add(historyPanel, gridBagConstraints);

		// Runs each time the panel becomes visible, so the repack check and the explanation
		// message repeat on every showing.
		addComponentListener(new ComponentAdapter() {
			
			public void componentShown(ComponentEvent e) {
				
				table.revalidate();
				table.repaint();
				
				// If the table is empty, we want to repack him as soon 
				// as the first item is added:
				if (table.getRowCount() < 1) {
					needsRepack = true;
				} else {
					// Otherwise, repack only if empty at last time shown:
					if (needsRepack) {
						table.packAll();
						needsRepack = false;
					}
				}
				
				// Asks the help registry on every showing; whether a message actually appears is
				// left to the registry.
				showExplanationMessage();
				
			}
			
		});
		
	}

	/**
	 * Builds the strip above the table: a filter field with a clear button, a count of rows in
	 * view and a count of all rows. Typing filters the table live through CellStringFiltering. The
	 * filter is bound to the table, so this must run after initTable.
	 */
	protected GaldalioInternalFrame buildFilterPanel() {
		
		final GaldalioInternalFrame filterPanel = new GaldalioInternalFrame(null,
				new GridBagLayout());
		
		JPanel contentPane = filterPanel.getContent();
		contentPane.setBorder(BorderFactory.createEmptyBorder(
				6,
				10,
				7,
				10));

		JPanel filterElementsContainer = new JPanel(new GridLayout(1, 3));
		filterElementsContainer.setOpaque(false);
		filterElementsContainer.setBorder(BorderFactory.createEmptyBorder());

		final JPanel inputFieldAndLabelContainer = new JPanel(
				new BorderLayout());
		inputFieldAndLabelContainer.setOpaque(false);
		inputFieldAndLabelContainer.setBorder(BorderFactory.createEmptyBorder());

		JPanel filterFieldAndEraseButtonContainer = new JPanel(
				new BorderLayout(2, 2));
		filterFieldAndEraseButtonContainer.setOpaque(false);
		filterFieldAndEraseButtonContainer.setBorder(BorderFactory
				.createEmptyBorder());

		final JLabel filterStringLabel = new JLabel(TrainerTextResources
				.getString("HISTORY_LABEL_FILTER") + ":");
		final JTextField filterTextField = new JTextField(24);

		final CellStringFiltering filter = new CellStringFiltering(table, 2);
		
		filterTextField.getDocument().addDocumentListener(
				new DocumentListener() {

					public void changedUpdate(DocumentEvent e) {
						handleEvent(e);
					}

					public void insertUpdate(DocumentEvent e) {
						handleEvent(e);
					}

					public void removeUpdate(DocumentEvent e) {
						handleEvent(e);
					}

					// Each change passes the whole document text, so the filter always holds the
					// field's current content rather than the single edit.
					private void handleEvent(DocumentEvent e) {
						try {
							filter.setFilterString(e.getDocument().getText(0,
									e.getDocument().getLength()));
						} catch (BadLocationException ex) {

						}
					}
				});

		final String iconPathNormal = "/de/galdalio/trainer/resources/images/close12_grey2.gif";
		final String iconPathRollover = "/de/galdalio/trainer/resources/images/close12_grey2_light.gif";
		final String iconPathPressed = "/de/galdalio/trainer/resources/images/close12_grey2_dark.gif";

		// Icons are resolved as absolute resource paths through GaldalioGlobals' class.
		final URL iconNormalURL = GaldalioGlobals.class
				.getResource(iconPathNormal);
		final URL iconRolloverURL = GaldalioGlobals.class
				.getResource(iconPathRollover);
		final URL iconPressedURL = GaldalioGlobals.class
				.getResource(iconPathPressed);

		// Clearing the field fires a document remove event, which resets the filter through the
		// listener above.
		ActionListener deleteActionListener = new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				filterTextField.setText("");
			}
		};

		String eraseFilterToolTip = TrainerTextResources
				.getString("HISTORY_TEXT_ERASE_FILTER");

		JButton deleteFilterButton = GaldalioInternalFrame.createIconButton(
				new ImageIcon(iconNormalURL), new ImageIcon(iconRolloverURL),
				new ImageIcon(iconPressedURL), eraseFilterToolTip, deleteActionListener);

		filterFieldAndEraseButtonContainer.add(filterStringLabel, BorderLayout.WEST);
		filterFieldAndEraseButtonContainer.add(filterTextField,
				BorderLayout.CENTER);
		filterFieldAndEraseButtonContainer.add(deleteFilterButton,
				BorderLayout.EAST);

		inputFieldAndLabelContainer.add(filterFieldAndEraseButtonContainer,
				BorderLayout.CENTER);

		JPanel numberInViewContainer = new JPanel(new BorderLayout());
		numberInViewContainer.setOpaque(false);
		numberInViewContainer.setBorder(BorderFactory.createEmptyBorder());

		final JLabel numberInViewLabel = new JLabel(TrainerTextResources
				.getStringWithSubstitution("HISTORY_LABEL_NUMBER_IN_VIEW", filter
						.getViewSize()
						+ ""), SwingConstants.CENTER);
		
		// The in-view count is refreshed both when the filter string changes and when the model
		// changes, since either can change how many rows stay visible.
		filter.addPropertyChangeListener("filterString",
				new PropertyChangeListener() {

					public void propertyChange(PropertyChangeEvent evt) {
						numberInViewLabel.setText(TrainerTextResources
								.getStringWithSubstitution(
										"HISTORY_LABEL_NUMBER_IN_VIEW", filter
												.getViewSize()
												+ ""));

					}
				});

		table.getModel().addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				numberInViewLabel.setText(TrainerTextResources
						.getStringWithSubstitution("HISTORY_LABEL_NUMBER_IN_VIEW",
								filter.getViewSize() + ""));
			}
		});

		numberInViewContainer.add(numberInViewLabel, BorderLayout.CENTER);

		JPanel numberTotalContainer = new JPanel(new BorderLayout());
		numberTotalContainer.setOpaque(false);
		numberTotalContainer.setBorder(BorderFactory.createEmptyBorder());

		// The total count starts from the table's row count but is later refreshed from the
		// model's row count, so after any model change it ignores the filter.
		final JLabel numberTotalLabel = new JLabel(TrainerTextResources
				.getStringWithSubstitution("HISTORY_LABEL_NUMBER_TOTAL", table
						.getRowCount()
						+ ""), SwingConstants.CENTER);
		
		table.getModel().addTableModelListener(new TableModelListener() {

			public void tableChanged(TableModelEvent e) {
				numberTotalLabel.setText(TrainerTextResources
						.getStringWithSubstitution("HISTORY_LABEL_NUMBER_TOTAL",
								table.getModel().getRowCount() + ""));
			}
		});

		numberTotalContainer.add(numberTotalLabel, BorderLayout.CENTER);

		filterElementsContainer.add(inputFieldAndLabelContainer);
		filterElementsContainer.add(numberInViewContainer);
		filterElementsContainer.add(numberTotalContainer);

		GridBagConstraints glbc = new GridBagConstraints();
		glbc.fill = GridBagConstraints.HORIZONTAL;
		glbc.gridy = 0;
		glbc.gridx = 0;
		glbc.weightx = 1.0;
		glbc.weighty = 1.0;

		contentPane.add(filterElementsContainer, glbc);

		return filterPanel;
		
	}

	/**
	 * Creates the load and delete actions, binds their keystrokes on the table and offers both in
	 * a right-click popup. Both start disabled until tableSelectionChanged enables them.
	 */
	private void initActions() {
		
		InputMap tableInputMap = table.getInputMap();
		ActionMap tableActionMap = table.getActionMap();

		final JPopupMenu popup = new JPopupMenu();
		// Checks for the popup on both press and release because platforms differ in which of the
		// two is the popup trigger.
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				handlePopup(e);
				e.consume();
			}

			public void mouseReleased(MouseEvent e) {
				handlePopup(e);
				e.consume();
			}

			void handlePopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		loadAction = new AbstractAction(TrainerTextResources
				.getString("HISTORY_ACTION_LOAD")) {
			public void actionPerformed(ActionEvent actionEvent) {
				selectionConfirmed();
			}
		};

		// Enter is bound in the table's focused input map, which takes precedence over the table's
		// own Enter handling while it has focus.
		KeyStroke loadKS = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		loadAction.putValue(Action.ACCELERATOR_KEY, loadKS);
		loadAction.putValue(Action.ACTION_COMMAND_KEY, "loadQuiz");

		loadAction.setEnabled(false);

		tableInputMap.put(loadKS, loadAction.getValue(Action.ACTION_COMMAND_KEY));
		tableActionMap.put(loadAction.getValue(Action.ACTION_COMMAND_KEY),
				loadAction);

		popup.add(new JMenuItem(loadAction));

		deleteAction = new AbstractAction(TrainerTextResources
				.getString("HISTORY_ACTION_DELETE")) {
			public void actionPerformed(ActionEvent actionEvent) {
				deleteConfirmed();
			}
		};

		KeyStroke deleteKS;

		// On macOS delete is Command+Backspace; elsewhere it is the plain Delete key.
		if (OSDetector.getOs().isMac()) {

			deleteKS = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ActionEvent.META_MASK);

		} else {

			deleteKS = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

		}

		deleteAction.putValue(Action.ACCELERATOR_KEY, deleteKS);
		deleteAction.putValue(Action.ACTION_COMMAND_KEY, "deleteQuiz");

		deleteAction.setEnabled(false);

		tableInputMap.put(deleteKS, deleteAction
				.getValue(Action.ACTION_COMMAND_KEY));
		tableActionMap.put(deleteAction.getValue(Action.ACTION_COMMAND_KEY),
				deleteAction);

		popup.add(new JMenuItem(deleteAction));

	}

	protected GaldalioInternalFrame buildButtonsPanel() {
		
		GaldalioInternalFrame buttonPanel = new GaldalioInternalFrame(null,
				new GridBagLayout());

		JPanel contentPane = buttonPanel.getContent();
		contentPane.setBorder(BorderFactory.createEmptyBorder(
				10,
				10,
				11,
				10));

		// Setting the text after the action overrides the action's name, so the buttons can be
		// labelled differently from the popup menu items.
		JButton loadButton = new JButton();
		loadButton.setAction(loadAction);
		loadButton.setText(TrainerTextResources.getString("HISTORY_BUTTON_LOAD"));

		JButton deleteButton = new JButton();
		deleteButton.setAction(deleteAction);
		deleteButton.setText(TrainerTextResources.getString("HISTORY_BUTTON_DELETE"));

		JButton closeButton = new JButton(actionMap
				.get(TrainerFrame.Actions.BACK_TO_MAIN_DIALOG));

		ButtonBarBuilder builder = new ButtonBarBuilder();
		// The same three buttons with surrounding glue, in mirrored order when the builder does
		// not use left-to-right button order.
		if (builder.isLeftToRightButtonOrder()) {
			builder.addGlue();
			builder.addGridded(loadButton);
			builder.addGlue();
			builder.addGlue();
			builder.addGridded(deleteButton);
			builder.addGlue();
			builder.addGlue();
			builder.addGridded(closeButton);
			builder.addGlue();
		} else {
			builder.addGlue();
			builder.addGridded(closeButton);
			builder.addGlue();
			builder.addGlue();
			builder.addGridded(deleteButton);
			builder.addGlue();
			builder.addGlue();
			builder.addGridded(loadButton);
			builder.addGlue();
		}

		JPanel buttonContainer = builder.getPanel();
		buttonContainer.setOpaque(false);

		GridBagConstraints glbc = new GridBagConstraints();
		glbc.fill = GridBagConstraints.HORIZONTAL;
		glbc.gridy = 0;
		glbc.gridx = 0;
		glbc.weightx = 1.0;
		glbc.weighty = 1.0;
		
		contentPane.add(buttonContainer, glbc);

		return buttonPanel;
		
	}

	protected GaldalioInternalFrame buildHistoryPanel() {
		
		final GaldalioInternalFrame historyTablePanel = new GaldalioInternalFrame(
				TrainerTextResources.getString("HISTORY_TABLE_TITLE"),
				new BorderLayout());

		JPanel contentPane = historyTablePanel.getContent();
		contentPane.setBorder(BorderFactory.createEmptyBorder());

		JScrollPane scrollp = Factory.createStrippedScrollPane(table);
		
		// With the gradient look turned on, the scroll pane and its viewport are made transparent
		// so the background shows around the table.
		if (Boolean.TRUE.equals(UIManager.getDefaults().get("useGradientBackground"))) {
			scrollp.setOpaque(false);
			scrollp.getViewport().setOpaque(false);
		}
				
		contentPane.add(scrollp);
 
		setFocusJComponent(table);

		return historyTablePanel;
		
	}

	private void initTable() {
		
		AbstractHistoryTableModel tableModel = getHistoryTableModel();
		table = new HistoryTable(tableModel);
		// This SwingX client property is switched off, so the colors HistoryCellRenderer sets on
		// each call are the ones painted.
		table.putClientProperty(
				"useDTCRColorMemoryHack",
				Boolean.FALSE);
		// The renderer is registered for whatever class column 0 reports; columns that report
		// another class keep their own renderers.
		table.setDefaultRenderer(table.getColumnClass(0),
				new HistoryCellRenderer());
		table.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					public void valueChanged(ListSelectionEvent arg0) {
						tableSelectionChanged();

					}
				});

		table.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// A double-click loads the selected quiz just like the load action.
				if (e.getClickCount() == 2) {
					selectionConfirmed();
				}
			}
		});

		// Each column sorts with the comparator its model supplies for that index.
		for (int i = 0; i < table.getColumnCount(); i++) {
			
			table.getColumnExt(i).setComparator(
					tableModel.getComparator(i));
		}

		table.setSortOrder(0,
				SortOrder.DESCENDING);

		table.setOpaque(false);

		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
		table.packAll();
		
	}

	private void tableSelectionChanged() {
		
		// Load needs exactly one selected row. Delete accepts one or more, which also keeps
		// removeRows from receiving an empty array.
		loadAction.setEnabled(table.getSelectedRowCount() == 1);
		deleteAction.setEnabled(table.getSelectedRowCount() > 0);
		
	}

	/**
	 * Loads the quiz in column 0 of the selected row into the model as the selected questions; a
	 * quiz with no questions gets a warning instead. Nothing happens without a selection or when
	 * that cell is not a GaldalioQuiz.
	 */
	protected void selectionConfirmed() {
		
		int r = table.getSelectedRow();
		
		if (r == -1) {
			
			return;
			
		} else {

			// The selected row is in view order, so it is converted before reading the model.
			Object selectedItem = table.getModel().getValueAt(
					table.convertRowIndexToModel(r),
					0) ;

			if (selectedItem instanceof GaldalioQuiz) {
				
				GaldalioQuiz selectedQuiz = (GaldalioQuiz) selectedItem;
				
				if (selectedQuiz.getQuestionCount() > 0) {
					
					model.setSelectedQuestions(selectedQuiz);
					
				} else {

					String msg = TrainerTextResources
					.getString("HISTORY_TABLE_NO_QUESTIONS_MESSAGE");

					String title = TrainerTextResources.getString("HISTORY_TABLE_NO_QUESTIONS_TITLE");

					mainframe.showMessageDialog(title, msg,
							JOptionPane.WARNING_MESSAGE);
					
				}
				
			}
		}

	}

	
	protected void deleteConfirmed() {
		
		logger.info("this.table.getSelectedRowCount(): "
				+ this.table.getSelectedRowCount());
	
		// Selected rows come in view order and are converted one by one to the model indices that
		// removeRows expects.
		int[] r = table.getSelectedRows();
		
		int[] r_model = new int[r.length];
		
		for (int i = 0; i < r.length; ++i) {
			
			r_model[i] = table.convertRowIndexToModel(r[i]);
		}
		
		table.getModel().removeRows(r_model);

		logger.info("this.table.getSelectedRowCount(): "
				+ this.table.getSelectedRowCount());
	}
	
	/**
	 * Called from the constructor through initTable before subclass field initializers have run,
	 * so implementations cannot rely on their own instance fields being set.
	 */
	protected abstract AbstractHistoryTableModel getHistoryTableModel();
	
	protected void showExplanationMessage() {

		
		model.getHelpRegistry().showHelpMessage(mainframe, "showHistoryExplanationMessage");

	}
}
