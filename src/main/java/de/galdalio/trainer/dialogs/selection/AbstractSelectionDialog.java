/*
 * Base Swing panel for picking the questions of a quiz: it places a subclass-supplied selection
 * panel next to a shared parameters panel, with an optional card box panel and a start/back button
 * bar below. The parameters panel holds filters (unanswered, ICU, card box level, text search).
 * applyFilters narrows a fresh clone of the full pool into choosableQuestions with these filters,
 * tells the subclass through choosableQuestionsChanged, and then refreshes counts, scheduled time
 * and the start button in selectionChanged. Listeners on settings, question attributes and the
 * panel being shown recompute the filter states and the per-category average card box levels that
 * calculateCategoryColor turns into colors. Pressing start builds a GaldalioQuiz from the
 * subclass's getSelectedQuestions and hands it to the model.
 */
package de.galdalio.trainer.dialogs.selection;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.db.QuestionAttributesModel;
import de.galdalio.trainer.db.TrainerSettingsModel;
import de.galdalio.trainer.dialogs.GaldalioDialogPanel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.galdalio.trainer.dialogs.quiz.CardBoxPanel;
import de.galdalio.trainer.exceptions.TrainerStorageException;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerTextResources;
import de.galdalio.trainer.util.TrainerUtil;
import de.jalmero.awt.ColorUtil;
import de.jalmero.util.Util;
import de.jalmero.util.config.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//######################################################################

/**
 * Abstract base class for the category and exam selection dialogs
 */
public abstract class AbstractSelectionDialog extends GaldalioDialogPanel {

  /**
   * Owning frame, used as the parent for help messages and the fatal error dialog, and passed on
   * to the card box panel.
   */
  private TrainerFrame mainframe;

  private TrainerModel model;

  /**
   * Shared actions looked up by key: the card box quiz start action for the card box panel and the
   * back action for the cancel button.
   */
  private Map<TrainerFrame.Actions, Action> actionMap;

  /**
   * The full pool the dialog was opened with; it is never reassigned, and every filter run starts
   * again from a clone of it.
   */
  private final QuestionPool allQuestions;

  /**
   * Result of the latest applyFilters run, read by subclasses through getChoosableQuestions; it
   * starts as an unfiltered clone so it is non-null before the first filter run.
   */
  private QuestionPool choosableQuestions;

  private JButton startButton;

  private JLabel numberOfTotalQuestionsLabel;

  private JLabel numberOfSelectedQuestionsLabel;

  private JLabel scheduledTimeLabel;

  private JCheckBox unansweredCheckBox;

  private JCheckBox icuFilterCheckBox;

  private JCheckBox cardBoxCheckBox;

  private JComboBox<String> cardBoxComboBox;

  private JRadioButton completeCatRadioButton;

  private JRadioButton numberOfQuestionsRadioButton;

  private JSpinner numberOfQuestionsField;

  private JCheckBox examModeCheckBox;

  private JCheckBox shuffleCheckBox;

  private JTextField searchStringTextField;

  private JButton searchButton;

  /**
   * Search text used by the last applyFilters run; the search button is enabled only while the
   * text field differs from it, so an unchanged search is not run again.
   */
  private String storedSearchString = "";

  /**
   * Per-question time read from config in the constructor; selectionChanged divides it by 60000,
   * so it is treated as milliseconds, e.g. 90000 gives 1.5 minutes per question.
   */
  private int questionTimeLimit;

  /**
   * Average card box level per category, filled by calculateAverageCardBoxLevels and read by
   * calculateCategoryColor; a category without an entry falls back to the default level.
   */
  private HashMap<Category, Float> averageCategoryLevels = new HashMap<>();

  private static final Logger logger = LoggerFactory.getLogger(AbstractSelectionDialog.class);

  /**
   * Subclass must provide an internal frame containing the selection UI elements.
   */
  protected abstract GaldalioInternalFrame buildSelectionPanel();

  /**
   * Should cardbox panel be shown?
   */
  protected abstract boolean showCardBoxPanel();

  /**
   * Show filter option to use only questions that are in a specified
   * box.
   */
  protected abstract boolean showCardBoxFilterOption();

  /**
   * Show exam mode option?
   */
  protected abstract boolean showExamMode();

  /**
   * Decide whether the 'ICU' option should be displayed
   */
  protected abstract boolean showICU();

  /**
   * Decide whether the 'total number of questions' label value depends on
   * the selected filter options.
   */
  protected abstract boolean isTotalDependsOnFilter();

  /**
   * Should category colors be shown in the selection panel?
   */
  protected abstract boolean showCategoryColors();

  /**
   * Returns the selected questions that will be used for the selected
   * quiz.
   */
  protected abstract QuestionPool getSelectedQuestions();

  /**
   * This method is called if the set of choosable questions has changed
   */
  protected abstract void choosableQuestionsChanged();

  /**
   * Method is called whenever the user made a selection. Must compute the
   * number of selected questions.
   */
  protected abstract int getSelectedQuestionsCount();

  /**
   * Returns the resource key for the explanation message.
   */
  protected abstract String getExplanationMessageKey();

  //--------------------------------------------------------------------

  public AbstractSelectionDialog(TrainerFrame mainframe, TrainerModel model,
                                 Map<TrainerFrame.Actions, Action> actionMap, QuestionPool allQuestions) {
    // References are stored first because the build methods called below read model and actionMap.
    this.mainframe = mainframe;
    this.model = model;
    this.actionMap = actionMap;
    this.allQuestions = allQuestions;
    this.choosableQuestions = this.allQuestions.getClone();

    // This dialog contains another panel that holds the sub panels
    setLayout(new GridBagLayout());
    setOpaque(false);
    setBorder(Borders.DIALOG_BORDER);

    JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(false);
    Dimension prefSize = null;
    // The large-font setting picks the medium dialog size as the base for the inner panel.
    if (Util.isLargeFontSize())
      prefSize = TrainerFrame.MEDIUM_DIALOG_SIZE;
    else
      prefSize = TrainerFrame.SMALL_DIALOG_SIZE;
    // The inner panel is 40 pixels narrower than the base size, and 40 taller with the card box
    // panel or 90 shorter without it; the minimum size is pinned to the preferred size so
    // GridBagLayout does not shrink it.
    int width = prefSize.width - 40;
    int height;
    if (showCardBoxPanel())
      height = prefSize.height + 40;
    else
      height = prefSize.height - 90;
    p.setPreferredSize(new Dimension(width, height));
    p.setMinimumSize(p.getPreferredSize());
    p.setBorder(BorderFactory.createEmptyBorder());

    // The selection panel
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    // Java evaluates these arguments left to right, so the subclass's buildSelectionPanel runs
    // before buildParamsPanel creates the filter widgets; all of it runs inside this superclass
    // constructor, before any subclass field initializers.
    if (showCardBoxPanel()) {
      // The selection panel, parameters panel, cardbox panel, and
      // the buttons panel.
      p.add(buildStaticVerticalSplit(
        buildStaticHorizontalSplit(
          buildSelectionPanel(),
          buildParamsPanel()
        ),
        buildStaticVerticalSplit(
          buildCardBoxPanel(),
          buildButtonsPanel(),
          100
        ),
        100
      ), gbc);
    } else {
      // The selection panel, parameters panel, and the buttons panel.
      p.add(buildStaticVerticalSplit(
        buildStaticHorizontalSplit(
          buildSelectionPanel(),
          buildParamsPanel()
        ),
        buildButtonsPanel(),
        100
      ), gbc);
    }
    this.add(p);

    // This must follow the build calls, since the spinner and labels exist only once
    // buildParamsPanel has run; setting the spinner value fires its change listener, whose
    // selectionChanged call also needs startButton from buildButtonsPanel. Text question pools
    // read their own count and time keys.
    if (allQuestions.isTextQuestionPool()) {
      numberOfQuestionsField.setValue(this.model.getConfig().getInt("defaultNumberOfQuestionsText"));
      questionTimeLimit = this.model.getConfig().getInt("questionTimeLimitText");
    } else {
      numberOfQuestionsField.setValue(this.model.getConfig().getInt("defaultNumberOfQuestions"));
      questionTimeLimit = this.model.getConfig().getInt("questionTimeLimit");
    }
    // Initial total; selectionChanged replaces it with the filtered count only for subclasses
    // whose isTotalDependsOnFilter returns true.
    numberOfTotalQuestionsLabel.setText(Integer.toString(allQuestions.getQuestionCount()));

    // Filter checkboxes are re-evaluated on every show because the attribute listeners ignore
    // changes while the panel is hidden; both refresh calls end in applyFilters, so filtering runs
    // twice per show.
    addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent evt) {
        refreshIcuFilterState();
        refreshQuestionAttributesFilterState();
        // Category averages are skipped in demo mode and for subclasses that show no category
        // colors.
        if (showCategoryColors() && !GaldalioGlobals.isDemo()) {
          calculateAverageCardBoxLevels();
        }
        showExplanationMessage();
        if (showCardBoxFilterOption()) {
          // Card box warnings appear only when the subclass offers the card box filter, the
          // cardBoxActive setting is on and the model reports a full card box.
          if (model.getSettings().getBooleanValue("cardBoxActive") && model.existsFullCardBox()) {
            showCardBoxWarnings();
          }
        }
      }
    });

    // We need a listener on the model if the settings have changed.
    this.model.getSettings().addSettingChangedListener(new TrainerSettingsModel.SettingsChangedListener() {
      public void settingChanged(String settingName) {
        // This setting only needs a refilter; the two level settings change how many combo entries
        // exist and which is default, so the combo is rebuilt and the averages recomputed before
        // refiltering.
        if (settingName.equals("useUnansweredQuestionsForCardBox")) {
          applyFilters();
        } else if (settingName.equals("maxCardBoxLevel") ||
          settingName.equals("defaultCardBoxLevel")) {
          refreshCardBoxLevels();
          if (showCategoryColors() && !GaldalioGlobals.isDemo()) {
            calculateAverageCardBoxLevels();
          }
          applyFilters();
        }
      }
    });
  }

  //--------------------------------------------------------------------
  // Build selection panel

  protected final GaldalioInternalFrame buildParamsPanel() {
    // Creates every widget of the parameters panel and assigns it to the fields the rest of the
    // class reads, so this must run before selectionChanged or applyFilters can be called.
    GaldalioInternalFrame internalFrame = new GaldalioInternalFrame(
      TrainerTextResources.getString("CATEGORY_SELECTION_TITLE_PARAMS"),
      new GridBagLayout());

    // Create the widgets
    numberOfTotalQuestionsLabel = new JLabel("0");
    numberOfSelectedQuestionsLabel = new JLabel("0");
    completeCatRadioButton = new JRadioButton(TrainerTextResources.getString("SELECTION_LABEL_COMPLETE_CATEGORIES"));
    completeCatRadioButton.setOpaque(false);
    // Complete categories is the initial mode; the item listener is added afterwards, so this
    // selection does not call selectionChanged before the other widgets exist.
    completeCatRadioButton.setSelected(true);
    completeCatRadioButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        selectionChanged();
      }
    });
    numberOfQuestionsRadioButton = new JRadioButton(TrainerTextResources.getString("SELECTION_LABEL_NUMBER_OF_QUESTION_MAX"));
    numberOfQuestionsRadioButton.setOpaque(false);
    numberOfQuestionsRadioButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        // The spinner is editable only in count mode; both radio buttons share a ButtonGroup, so
        // switching modes fires both item listeners.
        numberOfQuestionsField.setEnabled(numberOfQuestionsRadioButton.isSelected());
        selectionChanged();
      }
    });
    // Range 1 to 999 in steps of 1, starting at 1; the constructor later sets the configured
    // default count.
    numberOfQuestionsField = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    numberOfQuestionsField.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        selectionChanged();
      }
    });
    // Disabled at start to match the initially selected complete-categories mode.
    numberOfQuestionsField.setEnabled(false);
    ButtonGroup bg = new ButtonGroup();
    bg.add(completeCatRadioButton);
    bg.add(numberOfQuestionsRadioButton);
    scheduledTimeLabel = new JLabel("0 min");

    unansweredCheckBox = new JCheckBox(TrainerTextResources.getString("SELECTION_LABEL_UNANSWERED_FILTER"));
    // The tooltip starts with a count of 0; refreshQuestionAttributesFilterState substitutes the
    // real number of unanswered questions.
    unansweredCheckBox.setToolTipText(TrainerTextResources.getStringWithSubstitution(
      "SELECTION_LABEL_UNANSWERED_FILTER_EXPLANATION", "0"));
    unansweredCheckBox.setOpaque(false);
    unansweredCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The explanation appears only when the filter is switched on, but both on and off
        // refilter.
        if (unansweredCheckBox.isSelected())
          showUnansweredFilterExplanationMessage();
        applyFilters();
      }
    });
    icuFilterCheckBox = new JCheckBox(TrainerTextResources.getString("SELECTION_LABEL_ICU_FILTER"));
    icuFilterCheckBox.setToolTipText(TrainerTextResources.getStringWithSubstitution(
      "SELECTION_LABEL_ICU_FILTER_EXPLANATION", "0"));
    icuFilterCheckBox.setOpaque(false);
    icuFilterCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (icuFilterCheckBox.isSelected())
          showIcuFilterExplanationMessage();
        applyFilters();
      }
    });
    // It has no text of its own; the level entries in the combo box beside it serve as its label.
    cardBoxCheckBox = new JCheckBox();
    cardBoxCheckBox.setToolTipText(TrainerTextResources.getString("SELECTION_LABEL_CARD_BOX_FILTER_EXPLANATION"));
    cardBoxCheckBox.setOpaque(false);
    cardBoxCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The level combo only matters while the filter is on, so it is enabled and disabled
        // together with the checkbox.
        if (cardBoxCheckBox.isSelected()) {
          showCardBoxFilterExplanationMessage();
          cardBoxComboBox.setEnabled(true);
        } else {
          cardBoxComboBox.setEnabled(false);
        }
        applyFilters();
      }
    });
    cardBoxComboBox = new JComboBox<>();
    // Filled before its action listener is added, so the initial entries and selection do not
    // trigger applyFilters while other widgets are still missing.
    refreshCardBoxLevels();
    cardBoxComboBox.setEnabled(false);
    cardBoxComboBox.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
    cardBoxComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyFilters();
      }
    });
    FlowLayout cardBoxFlowLayout = new FlowLayout();
    cardBoxFlowLayout.setHgap(0);
    JPanel cardBoxPanel = new JPanel(cardBoxFlowLayout);
    cardBoxPanel.setOpaque(false);
    cardBoxPanel.add(cardBoxCheckBox);
    cardBoxPanel.add(cardBoxComboBox);

    searchStringTextField = new JTextField();
    searchStringTextField.setBorder(BorderFactory.createCompoundBorder(searchStringTextField.getBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    searchStringTextField.setMargin(new Insets(1, 1, 1, 1));
    searchStringTextField.getDocument().addDocumentListener(new DocumentListener() {
      public void removeUpdate(DocumentEvent e) {
        textChanged();
      }

      public void insertUpdate(DocumentEvent e) {
        textChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        textChanged();
      }

      private void textChanged() {
        // E.g. after typing and then restoring the last searched text, the button goes back to
        // disabled.
        searchButton.setEnabled(!searchStringTextField.getText().equals(storedSearchString));
      }
    });
    String searchButtonText = TrainerTextResources.getString("SELECTION_LABEL_SEARCH_BUTTON");
    AbstractAction searchAction = new AbstractAction(searchButtonText) {
      public void actionPerformed(ActionEvent e) {
        // The same action is bound to the text field, so Enter fires it even while the button is
        // disabled; this guard makes Enter do nothing when the text matches the last search.
        if (!searchButton.isEnabled())
          return;
        // Disabled before filtering; applyFilters then stores the current text as the last search,
        // keeping the button off until the text changes again.
        searchButton.setEnabled(false);
        applyFilters();
        showTextSearchExplanationMessage();
      }
    };
    searchAction.putValue(Action.SHORT_DESCRIPTION,
      TrainerTextResources.getString("SELECTION_LABEL_SEARCH_BUTTON_TOOL_TIP"));
    searchButton = new JButton(searchAction);
    searchButton.setAction(searchAction);
    searchButton.setEnabled(false);
    // Binding the action to the text field makes Enter in the field run the search.
    searchStringTextField.setAction(searchAction);

    // We need a listener on the model if card box levels or ICU have changed.
    this.model.getQuestionAttributes().addCardBoxChangedListener(new QuestionAttributesModel.CardBoxChangedListener() {
      public void cardBoxLevelChanged() {
        // Changes while hidden are skipped; componentShown refreshes the filters when the panel
        // appears again.
        if (!isVisible()) {
          return;
        }
        refreshQuestionAttributesFilterState();
      }
    });
    this.model.getQuestionAttributes().addIcuChangedListener(new QuestionAttributesModel.IcuChangedListener() {
      public void icuChanged() {
        if (!isVisible()) {
          return;
        }
        refreshIcuFilterState();
      }
    });

    examModeCheckBox = new JCheckBox(TrainerTextResources.getString("SELECTION_LABEL_EXAM_MODE"));
    examModeCheckBox.setToolTipText(TrainerTextResources.getString("SELECTION_LABEL_EXAM_MODE_EXPLANATION"));
    examModeCheckBox.setOpaque(false);
    examModeCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (examModeCheckBox.isSelected()) {
          showExamModeExplanationMessage();
        }
      }
    });
    shuffleCheckBox = new JCheckBox(TrainerTextResources.getString("SELECTION_LABEL_SHUFFLE"));
    shuffleCheckBox.setToolTipText(TrainerTextResources.getString("SELECTION_LABEL_SHUFFLE_EXPLANATION"));
    shuffleCheckBox.setSelected(false);
    shuffleCheckBox.setOpaque(false);

    // Components go into the even rows 2 to 30, and the odd rows between them are mostly growing
    // gaps whose weights match their dlu heights. Rows 10, 12 and 14 are fixed at 20dlu, so the
    // filter rows keep their height even when the ICU or card box option is left out.
    FormLayout layout = new FormLayout(
      "1dlu:g(1), right:pref, 3dlu, right:30dlu, 1dlu:g(1)",  // columns
      "f:7dlu:g(7), p,f:2dlu:g(2), p,f:4dlu:g(4), p,f:5dlu:g(5), p,f:5dlu:g(5), c:20dlu,p, c:20dlu,p, c:20dlu,f:6dlu:g(6), p,f:4dlu:g(4), p,f:2dlu:g(2), p,f:5dlu:g(5), p,f:5dlu:g(5), p,f:3dlu:g(3), p,f:5dlu:g(5), p,f:5dlu:g(5), c:p,f:9dlu:g(9)"); // rows

    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();

    builder.addLabel(TrainerTextResources.getString("SELECTION_LABEL_TOTAL_NUMBER_OF_QUESTIONS"), cc.xy(2, 2));
    builder.add(numberOfTotalQuestionsLabel, cc.xy(4, 2));
    builder.addLabel(TrainerTextResources.getString("SELECTION_LABEL_NUMBER_OF_QUESTIONS_IN_SELECTION"), cc.xy(2, 4));
    builder.add(numberOfSelectedQuestionsLabel, cc.xy(4, 4));
    builder.addLabel(TrainerTextResources.getString("SELECTION_LABEL_SCHEDULED_TIME"), cc.xy(2, 6));
    builder.add(scheduledTimeLabel, cc.xy(4, 6));
    builder.addSeparator("", cc.xyw(2, 8, 3));
    builder.add(unansweredCheckBox, cc.xy(2, 10, "l, c"));
    if (showICU()) {
      builder.add(icuFilterCheckBox, cc.xy(2, 12, "l, c"));
    }
    if (showCardBoxFilterOption()) {
      builder.add(cardBoxPanel, cc.xyw(2, 14, 3, "l, c"));
    }
    builder.addLabel(TrainerTextResources.getString("SELECTION_LABEL_NUMBER_OF_QUESTIONS_TO_DO"), cc.xy(2, 16, "l, c"));
    builder.add(completeCatRadioButton, cc.xy(2, 18, "l, c"));
    builder.add(numberOfQuestionsRadioButton, cc.xy(2, 20, "l, c"));
    builder.add(numberOfQuestionsField, cc.xy(4, 20, "f, c"));
    builder.addSeparator("", cc.xyw(2, 22, 3));
    // With exam mode shown, shuffle moves down to row 26; otherwise it takes row 24 and row 26
    // stays empty.
    if (showExamMode()) {
      builder.add(examModeCheckBox, cc.xy(2, 24, "l, c"));
      builder.add(shuffleCheckBox, cc.xy(2, 26, "l, c"));
    } else {
      builder.add(shuffleCheckBox, cc.xy(2, 24, "l, c"));
    }
    builder.addSeparator("", cc.xyw(2, 28, 3));
    JPanel searchTextPanel = new JPanel();
    searchTextPanel.setLayout(new BoxLayout(searchTextPanel, BoxLayout.X_AXIS));
    searchTextPanel.setOpaque(false);
    searchTextPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    searchTextPanel.add(searchStringTextField);
    searchTextPanel.add(new JLabel(" "));
    searchTextPanel.add(searchButton);
    searchStringTextField.setAlignmentY(Component.CENTER_ALIGNMENT);
    builder.add(searchTextPanel, cc.xyw(2, 30, 3));

    JPanel panel = builder.getPanel();
    panel.setOpaque(false);

    // The scroll pane keeps the form reachable when the frame is smaller than the form; making the
    // panel, scroll pane and viewport non-opaque lets the internal frame's background show
    // through.
    JScrollPane scrollPane = Factory.createStrippedScrollPane(panel);
    scrollPane.setOpaque(false);
    scrollPane.getViewport().setOpaque(false);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    internalFrame.getContent().setBorder(BorderFactory.createEmptyBorder());
    internalFrame.getContent().add(scrollPane, gbc);

    return internalFrame;
  }

  //--------------------------------------------------------------------
  // Build cardbox panel

  private Component buildCardBoxPanel() {
    // Fixed height of 105 (preferred and maximum) with a width between 600 and 800; the
    // CardBoxPanel receives the card box quiz start action from the action map.
    GaldalioInternalFrame internalFrame = new GaldalioInternalFrame(null, new BorderLayout());
    internalFrame.setPreferredSize(new Dimension(800, 105));
    internalFrame.setMaximumSize(new Dimension(800, 105));
    internalFrame.setMinimumSize(new Dimension(600, 105));
    CardBoxPanel cardBoxPanel = new CardBoxPanel(model, mainframe, actionMap.get(TrainerFrame.Actions.START_CARD_BOX_QUIZ));
    JPanel p = internalFrame.getContent();
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    p.setMinimumSize(new Dimension(400, 220));
    p.add(cardBoxPanel);
    return internalFrame;
  }

  //--------------------------------------------------------------------
  // Build buttons panel

  protected GaldalioInternalFrame buildButtonsPanel() {
    GaldalioInternalFrame internalFrame = new GaldalioInternalFrame(null, new GridBagLayout());
    JPanel p = internalFrame.getContent();
    p.setBorder(BorderFactory.createEmptyBorder(10, 10, 11, 10));

    // Start stays disabled until selectionChanged sees at least one selected question; the bold
    // font keeps the current font's name and size.
    startButton = new JButton(TrainerTextResources.getString("SELECTION_BUTTON_START"));
    startButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        selectionConfirmed();
      }
    });
    startButton.setEnabled(false);
    startButton.setFont(new Font(startButton.getFont().getName(),
      Font.BOLD, startButton.getFont().getSize()));

    JButton cancelButton = new JButton(actionMap.get(TrainerFrame.Actions.BACK_TO_MAIN_DIALOG));

    ButtonBarBuilder bb = new ButtonBarBuilder();
    // Button order follows the builder's platform order; a glue on each side of each button
    // centres each button in its half of the bar.
    if (bb.isLeftToRightButtonOrder()) {
      bb.addGlue();
      bb.addGridded(startButton);
      bb.addGlue();
      bb.addGlue();
      bb.addGridded(cancelButton);
      bb.addGlue();
    } else {
      bb.addGlue();
      bb.addGridded(cancelButton);
      bb.addGlue();
      bb.addGlue();
      bb.addGridded(startButton);
      bb.addGlue();
    }
    JPanel panel = bb.getPanel();
    panel.setOpaque(false);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    p.add(panel, gbc);

    return internalFrame;
  }

  //--------------------------------------------------------------------
  // Helper methods

  /**
   * Recomputes the choosable questions from all questions by applying the
   * selected filters and the search string.
   */
  private void applyFilters() {
    // Timestamp is used only for the dev-mode timing log below.
    long timeStamp = System.currentTimeMillis();
    // Starting from a fresh clone means switching a filter off restores the questions it had
    // removed; active filters are intersected one after another, e.g. unanswered and ICU both on
    // leaves only questions in both sets.
    choosableQuestions = allQuestions.getClone();
    if (useUnansweredQuestionsOnly()) {
      choosableQuestions.intersect(model.getUnansweredQuestions());
    }
    if (useICUQuestionsOnly()) {
      choosableQuestions.intersect(model.getIcuQuestions());
    }
    if (useCardBoxQuestionsOnly()) {
      // The combo index equals the card box level, as built by refreshCardBoxLevels.
      int cardBoxLevel = getSelectedCardBoxLevel();
      QuestionPool cardBoxQuestionPool = model.getQuestionsForCardBoxLevel(cardBoxLevel);
      choosableQuestions.intersect(cardBoxQuestionPool);
    }

    String searchString = getSearchString();
    // An empty search string skips text search; on a storage failure the fatal error dialog is
    // shown and the pool keeps only the other filters.
    if (!"".equals(searchString)) {
      try {
        choosableQuestions.intersect(model.searchQuestions(searchString));
      } catch (TrainerStorageException e) {
        mainframe.showFatalErrorDialogWithoutQuit();
      }
    }
    // Stored even after a failed search, so the search button stays disabled until the text
    // changes.
    storedSearchString = searchString;

    if (GaldalioGlobals.isDevMode()) {
      logger.info("Time for applyFilters: " + Long.toString(System.currentTimeMillis() - timeStamp) + "ms");
    }
    // The subclass is told first so that selectionChanged reads its count from the updated
    // selection.
    choosableQuestionsChanged();
    selectionChanged();
  }

  private void refreshCardBoxLevels() {
    // Rebuilds entries for levels 0 to maxCardBoxLevel inclusive, so the index equals the level;
    // e.g. a maximum of 4 gives labels 1, 2, 3, 4 and 'Archiv' for index 4.
    cardBoxComboBox.removeAllItems();
    int maxCardBoxLevel = model.getSettings().getIntValue("maxCardBoxLevel");
    for (int level = 0; level <= maxCardBoxLevel; level++) {
      String levelAsString;
      if (level == maxCardBoxLevel) {
        levelAsString = "'Archiv'";
      } else {
        levelAsString = level + 1 + "";
      }
      cardBoxComboBox.addItem(TrainerTextResources.getStringWithSubstitution(
        "SELECTION_LABEL_CARD_BOX_FILTER", levelAsString));
    }
    // Select default card box level
    cardBoxComboBox.setSelectedIndex(Math.min(model.getSettings().getIntValue("defaultCardBoxLevel"), cardBoxComboBox.getItemCount() - 1));
  }

  private void refreshIcuFilterState() {
    // Counts ICU questions within this dialog's pool only; with none the checkbox is disabled and
    // cleared, and the following applyFilters drops a filter that was on.
    int icuQuestionCount = allQuestions.getIntersection(model.getIcuQuestions()).getQuestionCount();
    icuFilterCheckBox.setEnabled(icuQuestionCount > 0);
    icuFilterCheckBox.setToolTipText(TrainerTextResources.getStringWithSubstitution("SELECTION_LABEL_ICU_FILTER_EXPLANATION", icuQuestionCount + ""));
    if (icuQuestionCount < 1) {
      icuFilterCheckBox.setSelected(false);
    }
    applyFilters();
  }

  private void refreshQuestionAttributesFilterState() {
    QuestionPool unansweredQuestions = model.getUnansweredQuestions();
    // The returned pool is intersected with allQuestions before counting, so the tooltip and
    // enabled state reflect only this dialog's questions; a zero count clears the checkbox before
    // refiltering.
    unansweredQuestions.intersect(allQuestions);
    int unansweredQuestionCount = unansweredQuestions.getQuestionCount();
    unansweredCheckBox.setEnabled(unansweredQuestionCount > 0);
    unansweredCheckBox.setToolTipText(TrainerTextResources.getStringWithSubstitution("SELECTION_LABEL_UNANSWERED_FILTER_EXPLANATION", unansweredQuestionCount + ""));
    if (unansweredQuestionCount < 1) {
      unansweredCheckBox.setSelected(false);
    }
    applyFilters();
  }

  protected final void selectionChanged() {
    // The subclass computes the selected count from its own selection state.
    int numberOfSelectedQuestions = getSelectedQuestionsCount();

    if (choosableQuestions != null) {
      if (isTotalDependsOnFilter()) {
        numberOfTotalQuestionsLabel.setText(choosableQuestions.getQuestionCount() + "");
      }
    }
    numberOfSelectedQuestionsLabel.setText(numberOfSelectedQuestions + "");
    // Start is enabled only while at least one question is selected.
    startButton.setEnabled(numberOfSelectedQuestions > 0);

    // The next lines update the scheduled time label
    int numberOfQuestions;
    if (completeCatRadioButton.isSelected()) {
      numberOfQuestions = numberOfSelectedQuestions;
    } else {
      numberOfQuestions = (Integer) numberOfQuestionsField.getValue();
    }
    // Example: 30 selected, count mode with 20, limit 90000 ms gives min(30, 20) × 1.5 = 30 min;
    // 25 × 1.5 = 37.5 is truncated to 37 by the cast. In complete-categories mode both operands
    // are the selected count.
    long time = (long) (Math.min(numberOfSelectedQuestions, numberOfQuestions) *
      (questionTimeLimit / 60000.0));
    scheduledTimeLabel.setText(time + " min");
  }

  /**
   * Creates a quiz from the selected questions and passes it to the model.
   */
  protected void selectionConfirmed() {
    QuestionPool questionPool = getSelectedQuestions();
    // A null or empty selection returns without creating a quiz.
    if ((questionPool == null) || (questionPool.getQuestionCount() == 0)) {
      return;
    }
    GaldalioQuiz quiz;
    if (useCardBoxQuestionsOnly()) {
      int selectedCardBoxLevel = getSelectedCardBoxLevel();
      // A card box quiz keeps the chosen level, and its questions are sorted by card box timestamp
      // in ascending order, oldest first.
      quiz = new GaldalioQuiz(questionPool, isExamMode(), selectedCardBoxLevel);
      // Sort questions using oldest timestamp first
      quiz.sortQuestions(new Comparator<Question>() {
        public int compare(Question q1, Question q2) {
          return (Long.valueOf(model.getCardBoxTimestamp(q1)).compareTo(model.getCardBoxTimestamp(q2)));
        }
      });
    } else {
      quiz = new GaldalioQuiz(questionPool, isExamMode());
      // Use question IDs regarding only one category and only one exam...
      if ((questionPool.getCategories().size() == 1) &&
        (questionPool.getExams().size() == 1)) {
        quiz.sortQuestionsById();
      }
    }
    // Shuffle questions
    if (shuffleCheckBox.isSelected())
      quiz.shuffleQuestions();
    // Handing the quiz to the model is the only result of confirming the selection here.
    model.setSelectedQuestions(quiz);
  }

  // Methods related to card box coloring

  private void calculateAverageCardBoxLevels() {
    // Recomputes the average for every category of allQuestions, overwriting earlier entries; the
    // default level is adjusted exactly as in calculateCategoryColor so both use the same default.
    int maxCardBoxLevel = model.getSettings().getIntValue("maxCardBoxLevel");
    int defaultCardBoxLevel = model.getSettings().getIntValue("defaultCardBoxLevel");
    // Special case: a default card box level of 0 is treated as 1
    if (defaultCardBoxLevel == 0) {
      defaultCardBoxLevel = 1;
    }
    for (Category category : allQuestions.getCategories()) {
      averageCategoryLevels.put(category,
        calculateAverageCardBoxLevel(category, maxCardBoxLevel, defaultCardBoxLevel));
    }
  }

  /**
   * Calculate a color for 'category' from its average card box level.
   * Below the default card box level the color is mixed towards the wrong
   * color, above it towards the correct color.
   */
  protected Color calculateCategoryColor(Category category, Color defaultColor) {
    // Reads the same two settings on each call, so colors follow setting changes even before
    // averages are recomputed.
    int maxCardBoxLevel = model.getSettings().getIntValue("maxCardBoxLevel");
    int defaultCardBoxLevel = model.getSettings().getIntValue("defaultCardBoxLevel");
    // Special case: a default card box level of 0 is treated as 1
    if (defaultCardBoxLevel == 0) {
      defaultCardBoxLevel = 1;
    }
    float averageLevel;
    // A category without an average takes the default level, which falls into the second branch
    // with a mix fraction of 0.
    if (averageCategoryLevels.get(category) != null) {
      averageLevel = averageCategoryLevels.get(category);
    } else {
      averageLevel = defaultCardBoxLevel;
    }
    Color lcolor;
    // With default 1 and maximum 4: an average of 0.5 gives fraction 0.5 between WRONG_COLOR and
    // defaultColor; an average of 2.5 gives (2.5 − 1) / 3 = 0.5 between defaultColor and
    // CORRECT_COLOR.
    if (averageLevel < defaultCardBoxLevel) {
      lcolor = ColorUtil.mixColorsRGB(GaldalioGlobals.WRONG_COLOR, defaultColor,
        averageLevel / (float) defaultCardBoxLevel);
    } else {
      lcolor = ColorUtil.mixColorsRGB(defaultColor, GaldalioGlobals.CORRECT_COLOR,
        (averageLevel - defaultCardBoxLevel) / (float) (maxCardBoxLevel - defaultCardBoxLevel));
    }
    return lcolor;
  }

  /**
   * Returns an 'average' card box level from all questions of category
   * 'category'. The maximum supported card box level is 'maxCardBoxLevel'.
   * Questions that are in higher card boxes will be regarded as being only
   * in 'maxCardBoxLevel'. Questions that have currently no associated card
   * box will be regarded as being in 'defaultCardBoxLevel'.
   */
  private float calculateAverageCardBoxLevel(Category category, int maxCardBoxLevel, int defaultCardBoxLevel) {
    QuestionPool questionPool = allQuestions.getQuestionPoolForCategory(category);
    float sum = 0;
    for (Question question : questionPool.getQuestions()) {
      int cardBoxLevel = model.getTrueCardBoxLevel(question);
      // Example with default 1 and maximum 4: levels −1, 2 and 7 count as 1, 2 and 4, so the
      // average is 7 / 3 ≈ 2.33.
      if (cardBoxLevel == -1) {
        cardBoxLevel = defaultCardBoxLevel;
      }
      int c = Math.min(maxCardBoxLevel, cardBoxLevel);
      sum += c;
    }
    float average = sum / (float) questionPool.getQuestionCount();
    // Only categories whose average differs from the default level are logged.
    if (average != defaultCardBoxLevel) {
      logger.info("Average card box level for category '" + category + "' is " + average);
    }
    return average;
  }

  // Methods for subclasses

  protected final boolean isTextQuestionPool() {
    return allQuestions.isTextQuestionPool();
  }

  protected final Set<Category> getAllCategories() {
    return allQuestions.getCategories();
  }

  protected final Set<Exam> getAllExams() {
    return allQuestions.getExams();
  }

  protected final Set<Category> getCategoriesForExam(Exam exam) {
    return allQuestions.getQuestionPoolForExam(exam).getCategories();
  }

  protected final QuestionPool getChoosableQuestions() {
    return choosableQuestions;
  }

  protected int getSelectedCardBoxLevel() {
    // Valid as a level because refreshCardBoxLevels adds one entry per level starting at 0.
    return cardBoxComboBox.getSelectedIndex();
  }

  protected boolean useUnansweredQuestionsOnly() {
    return unansweredCheckBox.isSelected();
  }

  protected boolean useCardBoxQuestionsOnly() {
    return cardBoxCheckBox.isSelected();
  }

  protected boolean useICUQuestionsOnly() {
    return icuFilterCheckBox.isSelected();
  }

  protected boolean isMaxNumberOfQuestionsSelected() {
    return numberOfQuestionsRadioButton.isSelected();
  }

  protected int getMaxNumberOfQuestions() {
    return (Integer) numberOfQuestionsField.getValue();
  }

  protected boolean isExamMode() {
    // Text question pools never use exam mode, whatever the checkbox shows.
    if (allQuestions.isTextQuestionPool()) {
      // No exam mode for text questions
      return false;
    }
    return examModeCheckBox.isSelected();
  }

  protected String getSearchString() {
    return searchStringTextField.getText();
  }

  // Helper methods to show explanation messages.

  protected void showExplanationMessage() {
    // The help message key comes from the subclass, so each dialog shows its own explanation.
    model.getHelpRegistry().showHelpMessage(mainframe, getExplanationMessageKey());
  }

  private void showIcuFilterExplanationMessage() {
    model.getHelpRegistry().showHelpMessage(mainframe, "showICUFilterExplanationMessage");
  }

  private void showUnansweredFilterExplanationMessage() {
    model.getHelpRegistry().showHelpMessage(mainframe, "showUnansweredFilterExplanationMessage");
  }

  private void showCardBoxFilterExplanationMessage() {
    model.getHelpRegistry().showHelpMessage(mainframe, "showCardBoxFilterExplanationMessage");
  }

  private void showTextSearchExplanationMessage() {
    model.getHelpRegistry().showHelpMessage(mainframe, "showTextSearchExplanationMessage");
  }

  protected void showExamModeExplanationMessage() {
    model.getHelpRegistry().showHelpMessage(mainframe, "showExamModeExplanationMessage");
  }

  protected void showShuffleExplanationMessage() {
    model.getHelpRegistry().showHelpMessage(mainframe, "showExamModeExplanationMessage");
  }

  private void showCardBoxWarnings() {
    // Captured so the deactivatable dialog is positioned relative to this selection dialog rather
    // than the mainframe.
    AbstractSelectionDialog parent = this;

    // Get some card box statistics
    int maxCardBoxLevel = model.getSettings().getIntValue("maxCardBoxLevel");
    // Levels run from 0 to maxCardBoxLevel, so there is one more box than the maximum level.
    int numberOfCardBoxes = maxCardBoxLevel + 1;
    // The message parameters are, per card box: the number of cards, the
    // warning limit and a full / not full text.
    String[] messageParms = new String[numberOfCardBoxes * 3 - 2];
    // Example with maxCardBoxLevel 4: five boxes give 13 parameters at offsets 0, 3, 6, 9 and 12;
    // boxes 0 to 3 get count, warning limit and full text, while box 4 at offset 12 equals length
    // − 1 and gets only its count.
    for (int offset = 0; offset < messageParms.length; offset += 3) {
      int cardBoxLevel = offset / 3;
      int numberOfQuestionsInBox = model.getQuestionsForCardBoxLevel(cardBoxLevel).getQuestionCount();
      messageParms[offset] = numberOfQuestionsInBox + "";
      if (offset != messageParms.length - 1) {
        // The last box doesn't have a warning limit!
        int cardBoxWarnLimit = GaldalioGlobals.getCardBoxWarnLimit(cardBoxLevel);
        messageParms[offset + 1] = cardBoxWarnLimit + "";
        String isFullWarning =
          TrainerTextResources.getString("SELECTION_LABEL_CARD_BOX_WARNINGS_FULL");
        String isNotFullWarning =
          TrainerTextResources.getString("SELECTION_LABEL_CARD_BOX_WARNINGS_NOT_FULL");
        // A box counts as full once its count reaches the limit, e.g. 50 questions with a limit of
        // 50 is full.
        messageParms[offset + 2] =
          (numberOfQuestionsInBox >= cardBoxWarnLimit) ? isFullWarning : isNotFullWarning;
      }
    }
    // Correct explanation message based on the chosen max level
    String explanationMessage = TrainerTextResources.getStringWithSubstitution(
      getTextResourceCardBoxWarnings(numberOfCardBoxes), messageParms);

    // Passes the cardBoxActive key, the same setting that gates these warnings, with a Config
    // built from the settings' properties.
    TrainerUtil.showDeactivateableDialog(
      TrainerTextResources.getString("SELECTION_LABEL_CARD_BOX_WARNINGS_TITLE"),
      explanationMessage,
      "cardBoxActive",
      new Config(model.getSettings().getSettingProperties()),
      // Important, to display the user tip relative to the
      // selection dialog and not to the mainframe!
      parent);
  }

  private static String getTextResourceCardBoxWarnings(int numberOfCardBoxes) {
    // The key suffix is the box count, e.g. 5 boxes give the key ending in _5, so each box count
    // uses its own message template.
    return "SELECTION_LABEL_CARD_BOX_WARNINGS_MESSAGE_FOR_MAX_LEVEL_" +
      numberOfCardBoxes;
  }

  // Tooltip helper methods

  protected abstract String getSelectionToolTipText();

  protected String getSelectionToolTiptextImpl(String textResource) {
    // The modifier key name fills three placeholders in the given tooltip resource.
    String modifier = Util.getModifierKeyName();
    return TrainerTextResources.getStringWithSubstitution(textResource,
      new String[]{modifier, modifier, modifier});
  }

}
