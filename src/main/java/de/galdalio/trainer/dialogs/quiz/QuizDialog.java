/*
 * Builds and drives the Swing panel in which a selected set of quiz questions is worked through:
 * question text, choices, commented answer, timed evaluation, notes and navigation buttons. The
 * constructor wires observers and listeners to the shared GaldalioQuiz and the model, assembles
 * split panes whose shape depends on text-only mode, exam mode and a layout setting, then shows
 * the current question and starts the time-limit timer. Every navigation goes through
 * switchQuestion, which redraws the question, rebuilds the choices and either reveals a stored
 * answer or starts time tracking. Answers flow from the choices panel into the quiz and then into
 * card box levels, while quiz observers refresh the evaluation text and reveal answers.
 * closeDialog must be called when the panel is discarded, so that both timers stop and the
 * settings, note and clipboard listeners are detached.
 */
package de.galdalio.trainer.dialogs.quiz;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.Question;
import com.jquizengine.quiz.Response;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.db.QuestionAttributesModel;
import de.galdalio.trainer.db.TrainerSettingsModel;
import de.galdalio.trainer.dialogs.GaldalioDialogPanel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.quiz.GaldalioQuizHelper;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerHyperlinkListener;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.swing.JAntialiasedTextButton;
import de.jalmero.util.HtmlUtil;
import de.jalmero.util.NoSelectionCaret;
import de.jalmero.util.Util;
import de.jalmero.util.text.CopyAction;
import de.jalmero.util.text.CutAction;
import de.jalmero.util.text.PasteAction;
import de.jalmero.util.undo.UndoManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.FlavorEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The panel is its own settings listener, so viewer, font and card box setting changes reach
 * settingChanged for as long as it stays registered.
 */
public class QuizDialog extends GaldalioDialogPanel implements TrainerSettingsModel.SettingsChangedListener {
    /**
     * Frame-wide action table shared with the main frame; this panel puts NEW_QUESTION_SELECTED
     * into it and reads JUSTIFY_TEXT, TO_EVALUATION, BACK_TO_MAIN_DIALOG and START_CARD_BOX_QUIZ,
     * which must already be present.
     */
    private Map<TrainerFrame.Actions, Action> actionMap;
    private JTextPane questionPane;
    /**
     * Quiz taken from the model at construction; its cursor, meaning the current question and
     * response, decides what every pane shows.
     */
    private GaldalioQuiz selectedQuestions;
    private JTextPane commentedAnswerPane;
    private GaldalioInternalFrame questionInternalFrame;
    private GaldalioInternalFrame answersInternalFrame;
    /**
     * Replaced by a new instance in each displayQuestion call, so listeners attached to it only
     * live as long as that question is shown.
     */
    private MultipleChoicesPanel answersPanel;
    private AbstractAction answerAction;
    private AbstractAction nextUnansweredAction;
    private AbstractAction previousUnansweredAction;
    private AbstractAction previousAction;
    private AbstractAction nextAction;
    private TrainerModel model;
    /**
     * Created by the first buildEvaluationPanel call; later calls only register their title labels
     * with it. closeDialog stops it.
     */
    private QuizTitleClock clock;
    protected boolean showTime;
    /**
     * Fires once the quiz time limit is near and checks every second until it is exceeded; see
     * deployQuizTimeLimitChecker.
     */
    private Timer timeLimitChecker;
    private TrainerFrame mainframe;
    private JCheckBox icuCheckBox;
    private JTextArea notesArea;
    /**
     * True only while showNote is loading a stored note into notesArea, which tells the document
     * listener not to write that text back to the model.
     */
    private boolean showingNote;
    private QuestionAttributesModel.NoteChangedListener noteChangedListener;
    private UndoManager notesUndo;
    private PasteAction pasteAction;
    private TrainerHyperlinkListener hyperLinkListener;
    private JScrollPane commentedAnswerScrollPane;
    private JScrollPane questionScrollPane;
    /**
     * One font-refresh runnable per evaluation panel, queued on the event thread by
     * settingChanged.
     */
    private Set<Runnable> configChangeRunnables;
    private JLabel questionIdLabel;

    private static final Logger logger = LoggerFactory.getLogger(QuizDialog.class);

    public QuizDialog(final TrainerFrame mainframe, final TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap) {
        this.mainframe = mainframe;
        this.model = model;
        selectedQuestions = this.model.getSelectedQuestions();
        this.actionMap = actionMap;

        // Whenever the quiz notifies its observers and the current response counts as answered
        // under isAnswered(false), the answer is revealed; no other code in this panel calls
        // revealCurrentAnswer.
        selectedQuestions.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (selectedQuestions.getCurrentResponse().isAnswered(false)) {
                    revealCurrentAnswer();
                }
            }
        });

        // Created before any panel is built, because buildEvaluationPanel adds a runnable to this
        // set.
        configChangeRunnables = new HashSet<Runnable>();
        this.model.getSettings().addSettingChangedListener(this);
        // Brings the notes area in line with the model's stored note for the current question when
        // notes change.
        noteChangedListener = new QuestionAttributesModel.NoteChangedListener() {
            @Override
            public void noteChanged() {
                logger.info("----------------------------------Notes changed!!!");

                Question selectedQuestion = selectedQuestions.getCurrentQuestion();
                String newNote = QuizDialog.this.model.getNote(selectedQuestion);
                String oldNote = notesArea.getText();
                // Redisplays only when the stored note differs from the area's text: a null note
                // while the area holds text, or a non-null note unequal to it. An update that
                // matches what the area already shows is skipped, which leaves the caret and undo
                // history alone.
                if (newNote == null && oldNote != null || newNote != null && !newNote.equals(oldNote)) {
                    // invokeLater runs showNote on the Swing event thread, whichever thread calls
                    // noteChanged; showNote's flag stops the redisplay from being saved back.
                    SwingUtilities.invokeLater(() -> showNote(newNote));
                }
            }
        };
        this.model.getQuestionAttributes().addNoteChangedListener(noteChangedListener);
        // Keeps the intensive care checkbox in step with the model; the setter runs on the event
        // thread, and only when the box disagrees with the model.
        this.model.getQuestionAttributes().addIcuChangedListener(new QuestionAttributesModel.IcuChangedListener() {
            @Override
            public void icuChanged() {
                logger.info("----------------------------------ICU changed!!!");

                Question selectedQuestion = selectedQuestions.getCurrentQuestion();
                boolean isInICU = QuizDialog.this.model.isInIntensiveCare(selectedQuestion);
                if (icuCheckBox.isSelected() != isInICU) {
                    SwingUtilities.invokeLater(() -> icuCheckBox.setSelected(isInICU));
                }
            }
        });

        // Must run before the panels are built, because both HTML panes register this hyperlink
        // listener.
        initHyperLinkListener();

        setLayout(new GridBagLayout());

        // A card box selection gets an opaque panel with a fixed blue background; other quizzes
        // stay transparent.
        boolean cardBoxSelection = model.getSelectedQuestions().isCardBoxSelection();
        if (cardBoxSelection) {
            setOpaque(true);
            setBackground(new Color(49, 102, 153));
        } else {
            setOpaque(false);
        }

        // Registered in the shared action map, so that other code can make this panel redisplay
        // whatever question the quiz currently points at.
        Action newQuestionAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayCurrentQuestion();
            }
        };
        newQuestionAction.putValue(AbstractAction.NAME, TrainerTextResources.getString("QUIZ_BUTTON_NEXT_QUESTION"));

        this.actionMap.put(TrainerFrame.Actions.NEW_QUESTION_SELECTED, newQuestionAction);
        // Reapplies the alignment whenever any property of the justify action changes.
        // wrapInHtmlAndSetFont reads its trainer.selected value only when text is set, so text
        // already shown must be set again.
        this.actionMap.get(TrainerFrame.Actions.JUSTIFY_TEXT).addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Justify or ragged right text of visible question and commented answer texts:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshTextAlignment();
                    }
                });
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);
        mainPanel.setBorder(Borders.DIALOG_BORDER);

        // Text-only layout: the left column holds the question over the notes, the right column
        // holds the commented answer over the evaluation, and the buttons strip is below. The
        // evaluation uses the text-question wording and has no diagram.
        if (selectedQuestions.containsOnlyTextQuestions()) {
            mainPanel.add(buildStaticVerticalSplit(buildHorizontalSplit(
                            buildVerticalSplit(buildQuestionPanel(),
                                    buildNotesPanel(150), 0.9f),
                            buildVerticalSplit(buildCommentedAnswerPanel(),
                                    buildEvaluationPanel(null, 150, true, false), 0.9f),
                    0.5f), buildButtonsPanel(), 95));
            // The answers frame is built but not placed in this layout. It still has to exist,
            // because displayQuestion fills answersInternalFrame for every question.
            buildAnswersPanel();
        } else {
            int heightEvalCmmnt = 260;
            JPanel evaluationPanel = null;
            // In exam mode the evaluation panels get the text-question wording and no card box
            // diagram; otherwise they get the multiple-choice wording and the diagram.
            if (selectedQuestions.isExamMode()) {
                evaluationPanel = buildEvaluationNotesPanel(heightEvalCmmnt, true);
            } else {
                evaluationPanel = buildEvaluationNotesPanel(heightEvalCmmnt, false);
            }

            // A config flag chooses between two arrangements of the same four panels.
            boolean showQuestionCommAnswersUnderneath = model.getConfig().getBool("useAltQuizSplitDisposition");

            // Default arrangement is two columns: question over choices on the left, commented
            // answer over evaluation on the right.
            if (!showQuestionCommAnswersUnderneath) {
                mainPanel.add(buildStaticVerticalSplit(
                        buildHorizontalSplit(
                                buildVerticalSplit(buildQuestionPanel(), buildAnswersPanel(), 0.9f),
                                buildVerticalSplit(buildCommentedAnswerPanel(), evaluationPanel, 0.9f), 0.5f), buildButtonsPanel(), 93,
                        1.0f));
            } else {
                // Alternative arrangement is two rows: question beside commented answer on top,
                // choices beside evaluation below.
                mainPanel.add(buildStaticVerticalSplit(
                        buildVerticalSplit(
                                buildHorizontalSplit(buildQuestionPanel(), buildCommentedAnswerPanel(), 0.5f),
                                buildHorizontalSplit(buildAnswersPanel(), evaluationPanel, 0.5f), 0.9f),
                        buildButtonsPanel(), 93, 1.0f));
            }
        }

        // The main panel fills its single grid cell and takes all extra space in both directions.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;

        mainPanel.setMaximumSize(TrainerFrame.FRAME_SIZE);

        add(mainPanel, gbc);

        // Display question on above panel
        displayCurrentQuestion();

        // Started last, after the first question has been displayed.
        deployQuizTimeLimitChecker();
    }

    /**
     * Uses questionTimeLimitText for text-only quizzes and questionTimeLimit otherwise, and lets
     * the quiz turn that value into the overall limit. Once the limit is exceeded the timer stops
     * itself, commits tentative answers in exam mode, shows a warning, and in exam mode goes on to
     * the evaluation.
     */
    private void deployQuizTimeLimitChecker() {
        // Ticks every 1000 ms. The listener is attached below so it can capture the final
        // questionLimit.
        timeLimitChecker = new Timer(1000, null);
        final long questionLimit;
        if (selectedQuestions.containsOnlyTextQuestions()) {
            questionLimit = model.getConfig().getLong("questionTimeLimitText");
        } else {
            questionLimit = model.getConfig().getLong("questionTimeLimit");
        }
        timeLimitChecker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedQuestions.isQuizTimeLimitExceeded(questionLimit)) {
                    // Stopping first means only one tick acts on the exceeded limit.
                    timeLimitChecker.stop();

                    if (selectedQuestions.isExamMode()) {
                        // Commits before the warning, so that responses and card box levels are
                        // final by the time the evaluation action runs.
                        commitTentativeAnswers();
                    }

                    final String title = TrainerTextResources.getString("QUIZ_TIME_LIMIT_EXCEEDED_TITLE");
                    final String message;
                    if (selectedQuestions.isExamMode()) {
                        message = TrainerTextResources.getString("QUIZ_TIME_LIMIT_EXCEEDED_EXAM_MESSAGE");
                    } else {
                        message = TrainerTextResources.getString("QUIZ_TIME_LIMIT_EXCEEDED_MESSAGE");
                    }
                    mainframe.showMessageDialog(title, message, JOptionPane.WARNING_MESSAGE);

                    if (selectedQuestions.isExamMode()) {
                        // Calls the frame's evaluation action directly and skips the confirmation
                        // wrapper built in buildButtonsPanel, because the answers are already
                        // committed.
                        actionMap.get(TrainerFrame.Actions.TO_EVALUATION).actionPerformed(e);
                    }
                }
            }
        });

        // The first tick waits for the quiz limit minus 9800, cast to int and read as milliseconds
        // by the Swing timer; after that, ticks repeat every 1000 ms until the limit is exceeded.
        timeLimitChecker.setInitialDelay(
                (int) selectedQuestions.getQuizTimeLimit(questionLimit) - 9800);
        timeLimitChecker.start();
    }

    /**
     * Builds the question frame, with the intensive care checkbox in its toolbar and a read-only
     * HTML pane. It also assigns questionInternalFrame, which refreshProgress reads.
     */
    private GaldalioInternalFrame buildQuestionPanel() {
        final JToolBar questionToolbar = new JToolBar();
        icuCheckBox = new JCheckBox();
        icuCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 4, 1, 4));
        icuCheckBox.setOpaque(false);
        icuCheckBox.setToolTipText(TrainerTextResources.getString("QUIZ_CHECKBOX_INTENSIVE_CARE_EXPLANATION"));
        icuCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The toggle follows the model's current state, not the checkbox's own selected
                // flag. The explanation message appears only when a question is added.
                Question q = model.getSelectedQuestions().getCurrentQuestion();
                if (model.isInIntensiveCare(q)) {
                    model.removeQuestionFromIcu(q);
                } else {
                    model.addQuestionToIcu(q);
                    showIcuExplanationMessage();
                }
            }
        });
        icuCheckBox.setFocusPainted(false);
        questionToolbar.add(new JLabel(TrainerTextResources.getString("QUIZ_CHECKBOX_INTENSIVE_CARE")));
        questionToolbar.add(icuCheckBox);
        questionToolbar.setToolTipText(TrainerTextResources.getString("QUIZ_CHECKBOX_INTENSIVE_CARE_EXPLANATION"));
        questionToolbar.setOpaque(false);
        questionToolbar.setBorder(BorderFactory.createEmptyBorder());
        questionToolbar.setFloatable(false);

        questionInternalFrame = new GaldalioInternalFrame(TrainerTextResources.getString("QUIZ_TITLE_QUESTION"), new BorderLayout(),
                questionToolbar, false, false);
        questionInternalFrame.setPreferredSize(new Dimension(300, 150));
        JPanel questionPanel = questionInternalFrame.getContent();
        questionPanel.setBorder(BorderFactory.createEmptyBorder());
        questionPane = new JTextPane();
        questionPane.setOpaque(false);
        questionPane.setEditable(false);
        // Outside dev mode a NoSelectionCaret replaces the pane's default caret; dev mode keeps
        // the default caret.
        if (!GaldalioGlobals.isDevMode()) {
            questionPane.setCaret(new NoSelectionCaret());
        }
        questionPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));
        questionPane.setContentType("text/html");
        questionPane.addHyperlinkListener(hyperLinkListener);
        // Needs questionInternalFrame, assigned just above, because it sets that frame's title.
        refreshProgress();
        questionScrollPane = Factory.createStrippedScrollPane(questionPane);
        questionScrollPane.setOpaque(false);
        questionScrollPane.getViewport().setOpaque(false);
        questionPanel.add(questionScrollPane);

        return questionInternalFrame;
    }

    /**
     * Creates the shared hyperlink listener for both HTML panes and applies the current viewer
     * settings.
     */
    private void initHyperLinkListener() {
        hyperLinkListener = new TrainerHyperlinkListener(mainframe);
        configureHyperLinkListener();
    }

    /**
     * Each internal viewer is enabled exactly when the matching external-viewer setting is off;
     * settingChanged calls this again when either setting changes.
     */
    private void configureHyperLinkListener() {
        hyperLinkListener.setImageViewerEnabled(!model.getSettings().getBooleanValue("useExternalImageViewer"));
        hyperLinkListener.setAudioViewerEnabled(!model.getSettings().getBooleanValue("useExternalAudioPlayer"));
    }

    private void showIcuExplanationMessage() {
        model.getHelpRegistry().showHelpMessage(mainframe, "showICUExplanationMessage");
    }

    /**
     * Builds the commented-answer frame. Its toolbar slot holds questionIdLabel, at the panel font
     * in 10 points, which displayQuestion fills with the question ID.
     */
    private GaldalioInternalFrame buildCommentedAnswerPanel() {
        questionIdLabel = new JLabel();
        questionIdLabel.setFont(getFont().deriveFont(10f));
        GaldalioInternalFrame commentedAnswerInternalFrame = new GaldalioInternalFrame(
                TrainerTextResources.getString("QUIZ_TITLE_COMMENTED_ANSWER"),
                new BorderLayout(), questionIdLabel, false, false);
        commentedAnswerInternalFrame.setPreferredSize(new Dimension(300, 150));
        JPanel anwerPanel = commentedAnswerInternalFrame.getContent();
        anwerPanel.setBorder(BorderFactory.createEmptyBorder());
        // Text antialiasing is forced on only while an exam question is still unanswered, which is
        // when switchQuestion puts the exam note into this pane.
        commentedAnswerPane = new JTextPane() {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;

                if (selectedQuestions.isExamMode() && !selectedQuestions.getCurrentResponse().isAnswered()) {
                    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }

                super.paint(g2d);
            }
        };
        commentedAnswerPane.setOpaque(false);
        commentedAnswerPane.setEditable(false);
        if (!GaldalioGlobals.isDevMode()) {
            commentedAnswerPane.setCaret(new NoSelectionCaret());
        }
        commentedAnswerPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));
        commentedAnswerPane.setContentType("text/html");
        commentedAnswerPane.addHyperlinkListener(hyperLinkListener);
        commentedAnswerScrollPane = Factory.createStrippedScrollPane(commentedAnswerPane);
        commentedAnswerScrollPane.setOpaque(false);
        commentedAnswerScrollPane.getViewport().setOpaque(false);
        anwerPanel.add(commentedAnswerScrollPane);

        return commentedAnswerInternalFrame;
    }

    /**
     * The two branches differ only in the title: none for text-only quizzes, the answers title
     * otherwise. The one-cell grid lets the scroll pane added by displayQuestion fill the whole
     * content area.
     */
    private GaldalioInternalFrame buildAnswersPanel() {
        String answerPanelTitle;
        if (selectedQuestions.containsOnlyTextQuestions()) {
            answerPanelTitle = null;
            answersInternalFrame = new GaldalioInternalFrame(answerPanelTitle, new GridLayout(1, 1),
                    null, false, false);
        } else {
            answerPanelTitle = TrainerTextResources.getString("QUIZ_TITLE_ANSWERS");
            answersInternalFrame = new GaldalioInternalFrame(answerPanelTitle,
                    new GridLayout(1, 1), null, false, false);
        }
        answersInternalFrame.setPreferredSize(new Dimension(300, 260));
        answersInternalFrame.getContent().setBorder(BorderFactory.createEmptyBorder());
        return answersInternalFrame;
    }

    /**
     * Stacks two CardLayout cards. "false" holds the evaluation alone with a show-notes bar;
     * "true" holds a smaller evaluation with a hide-notes bar above the notes. The card names
     * given to add and to show must match.
     */
    private JPanel buildEvaluationNotesPanel(final int heightTotal, final boolean textQuestionMode) {
        final CardLayout layout = new CardLayout();
        JPanel evalNotesPanel = new JPanel(layout);
        evalNotesPanel.setPreferredSize(new Dimension(300, heightTotal));
        evalNotesPanel.setBorder(BorderFactory.createEmptyBorder());

        String path = "/de/galdalio/trainer/resources/images/down12_grey.gif";
        String pathLight = "/de/galdalio/trainer/resources/images/down12_grey_light.gif";
        String pathDark = "/de/galdalio/trainer/resources/images/down12_grey_dark.gif";
        URL downIconUrl = GaldalioGlobals.class.getResource(path);
        URL downIconLightUrl = GaldalioGlobals.class.getResource(pathLight);
        URL downIconDarkUrl = GaldalioGlobals.class.getResource(pathDark);

        final ActionListener onList = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Switching to the notes card also asks the help registry for the notes
                // explanation message.
                layout.show(evalNotesPanel, "true");
                showNotesExplanationMessage();
            }
        };
        String label = TrainerTextResources.getString("QUIZ_SHOW_NOTES");
        String toolTip = TrainerTextResources.getString("QUIZ_SHOW_NOTES_TOOL_TIP");
        ImageIcon imageIcon = new ImageIcon(downIconUrl);
        ImageIcon lightImageIcon = new ImageIcon(downIconLightUrl);
        ImageIcon darkImageIcon = new ImageIcon(downIconDarkUrl);
        JToolBar barEval = GaldalioInternalFrame.createLabeledIconButtonToolBar(imageIcon, lightImageIcon,
                darkImageIcon, label, toolTip, onList);

        // Added first, so CardLayout shows the evaluation-only card at the start.
        evalNotesPanel.add(buildEvaluationPanel(barEval, heightTotal, textQuestionMode, false), "false");

        path = "/de/galdalio/trainer/resources/images/up12_grey.gif";
        pathLight = "/de/galdalio/trainer/resources/images/up12_grey_light.gif";
        pathDark = "/de/galdalio/trainer/resources/images/up12_grey_dark.gif";
        URL upIconUrl = GaldalioGlobals.class.getResource(path);
        URL upIconLightUrl = GaldalioGlobals.class.getResource(pathLight);
        URL upIconDarkUrl = GaldalioGlobals.class.getResource(pathDark);

        ActionListener offList = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                layout.show(evalNotesPanel, "false");
            }
        };
        label = TrainerTextResources.getString("QUIZ_HIDE_NOTES");
        toolTip = TrainerTextResources.getString("QUIZ_HIDE_NOTES_TOOL_TIP");
        imageIcon = new ImageIcon(upIconUrl);
        lightImageIcon = new ImageIcon(upIconLightUrl);
        darkImageIcon = new ImageIcon(upIconDarkUrl);
        JToolBar barNotes = GaldalioInternalFrame.createLabeledIconButtonToolBar(imageIcon, lightImageIcon,
                darkImageIcon, label, toolTip, offList);

        // Each half gets (heightTotal - 10) / 2, e.g. 260 gives 125 for the evaluation and 125 for
        // the notes. The diagram is hidden in this card.
        evalNotesPanel.add(buildStaticVerticalSplit(
                buildEvaluationPanel(barNotes, (heightTotal - 10) / 2, textQuestionMode, true),
                buildNotesPanel((heightTotal - 10) / 2)), "true");

        return evalNotesPanel;
    }

    private void showNotesExplanationMessage() {
        model.getHelpRegistry().showHelpMessage(mainframe, "showNotesExplanationMessage");
    }

    /**
     * Builds one evaluation frame. Its text and diagram follow the quiz through an observer, its
     * fonts follow settings through configChangeRunnables, and its title is driven by the shared
     * clock. Every call adds another observer and another runnable to shared collections.
     */
    private GaldalioInternalFrame buildEvaluationPanel(JToolBar bar, int height, final boolean textQuestionMode, boolean hideDiagram) {
        final GaldalioInternalFrame evalInternalFrame = new GaldalioInternalFrame("", new BorderLayout(), bar, false, false);
        evalInternalFrame.setPreferredSize(new Dimension(300, height));
        // In exam mode the show/hide-notes toolbar stays disabled until hasUnanswered(false)
        // reports no unanswered question; after that the observer keeps it enabled.
        if (selectedQuestions.isExamMode()) {
            bar.setEnabled(false);
            selectedQuestions.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (!selectedQuestions.hasUnanswered(false)) {
                        bar.setEnabled(true);
                    }
                }
            });
        }
        JPanel evalPanel = evalInternalFrame.getContent();
        evalPanel.setBorder(BorderFactory.createEmptyBorder());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);

        // Short form of the evaluation text, computed from the quiz counts at the moment of the
        // call.
        final JLabel evaluationComent = new JLabel(generateEvaluationHtml(textQuestionMode, true));
        evaluationComent.setFont(getEvaluationFont());
        evaluationComent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(evaluationComent);
        evaluationComent.setHorizontalAlignment(SwingConstants.CENTER);

        final CardBoxPanel cardBoxDiagramPanel;
        // The card box diagram is shown only with the multiple-choice wording and when it is not
        // hidden, so the notes card and text-question wording show text only.
        if (!hideDiagram && !textQuestionMode) {
            cardBoxDiagramPanel = new CardBoxPanel(model, mainframe,
                    actionMap.get(TrainerFrame.Actions.START_CARD_BOX_QUIZ));
            cardBoxDiagramPanel.setFont(getEvaluationFont());
            panel.add(cardBoxDiagramPanel);
        } else {
            cardBoxDiagramPanel = null;
        }

        // Recomputes the short evaluation text and redraws the diagram on every quiz notification.
        selectedQuestions.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                String evaluationComentText = generateEvaluationHtml(textQuestionMode, true);
                evaluationComent.setText(evaluationComentText);

                if (cardBoxDiagramPanel != null) {
                    cardBoxDiagramPanel.repaint();
                }
            }
        });

        // Run on the event thread by settingChanged after a font-size or card box setting change.
        configChangeRunnables.add(new Runnable() {
            @Override
            public void run() {
                evaluationComent.setFont(getEvaluationFont());

                if (cardBoxDiagramPanel != null) {
                    cardBoxDiagramPanel.setFont(getEvaluationFont());
                    cardBoxDiagramPanel.repaint();
                }
            }
        });

        JScrollPane evaluationScrollPane = Factory.createStrippedScrollPane(panel);
        evaluationScrollPane.setOpaque(false);
        evaluationScrollPane.getViewport().setOpaque(false);
        // Only vertical scrolling is allowed, and only as needed.
        evaluationScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        evaluationScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        evalPanel.add(evaluationScrollPane);

        // The same limit choice as in deployQuizTimeLimitChecker: the text limit for text-only
        // quizzes, the general limit otherwise.
        final long questionLimit;
        if (selectedQuestions.containsOnlyTextQuestions()) {
            questionLimit = model.getConfig().getLong("questionTimeLimitText");
        } else {
            questionLimit = model.getConfig().getLong("questionTimeLimit");
        }
        // The first evaluation panel creates the clock and starts it at once with initial delay 0.
        // Later panels add their own title labels to the same clock, prefixed with the evaluation
        // title.
        if (clock == null) {
            clock = new QuizTitleClock(500, selectedQuestions, evalInternalFrame.getTitleLabel(),
                    TrainerTextResources.getString("QUIZ_TITLE_COMMENTED_EVALUATION") + " - ", "", questionLimit,
                    selectedQuestions.isExamMode());
            clock.setInitialDelay(0);
            clock.start();
        } else {
            clock.addLabel(evalInternalFrame.getTitleLabel(),
                    TrainerTextResources.getString("QUIZ_TITLE_COMMENTED_EVALUATION") + " - ", "");
        }
        return evalInternalFrame;
    }

    /**
     * Builds the notes frame: a word-wrapping text area whose every change is saved to, or erased
     * from, the model for the current question, plus an erase toolbar, undo and redo, and a
     * clipboard popup.
     */
    private GaldalioInternalFrame buildNotesPanel(int height) {
        String path = "/de/galdalio/trainer/resources/images/close12_grey2.gif";
        String pathLight = "/de/galdalio/trainer/resources/images/close12_grey2_light.gif";
        String pathDark = "/de/galdalio/trainer/resources/images/close12_grey2_dark.gif";
        URL closeIconUrl = GaldalioGlobals.class.getResource(path);
        URL closeIconLightUrl = GaldalioGlobals.class.getResource(pathLight);
        URL closeIconDarkUrl = GaldalioGlobals.class.getResource(pathDark);

        final ActionListener eraseList = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing the text fires the document listener, which erases the stored note and
                // disables this toolbar.
                notesArea.setText(null);
            }
        };
        String label = TrainerTextResources.getString("QUIZ_ERASE_NOTE");
        String toolTip = TrainerTextResources.getString("QUIZ_ERASE_NOTE_TOOL_TIP");
        ImageIcon imageIcon = new ImageIcon(closeIconUrl);
        ImageIcon lightImageIcon = new ImageIcon(closeIconLightUrl);
        ImageIcon darkImageIcon = new ImageIcon(closeIconDarkUrl);
        final JToolBar eraseNoteToolBar = GaldalioInternalFrame.createLabeledIconButtonToolBar(imageIcon, lightImageIcon,
                darkImageIcon, label, toolTip, eraseList);
        // Starts disabled; applyNoteChange enables it whenever the area holds text.
        eraseNoteToolBar.setEnabled(false);

        final GaldalioInternalFrame noteInternalFrame = new GaldalioInternalFrame(TrainerTextResources.getString("QUIZ_TITLE_NOTES"),
                new BorderLayout(), eraseNoteToolBar, false, false);
        noteInternalFrame.setPreferredSize(new Dimension(300, height));
        JPanel notePanel = noteInternalFrame.getContent();
        notePanel.setBorder(BorderFactory.createEmptyBorder());

        // Each layout builds exactly one notes panel, so this field refers to the notes area
        // actually shown.
        notesArea = new JTextArea();
        notesArea.setOpaque(false);
        notesArea.setFont(getEvaluationFont());
        notesArea.setLineWrap(true);
        notesArea.setWrapStyleWord(true);
        notesArea.setMargin(new Insets(0, 2, 2, 2));
        // All three document events lead to the same applyNoteChange.
        notesArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent event) {
                applyNoteChange();
            }

            @Override
            public void insertUpdate(DocumentEvent event) {
                applyNoteChange();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                applyNoteChange();
            }

            // Non-empty text is stored as the current question's note and empty text erases it.
            // Both writes are skipped while showNote is loading, but the erase toolbar is always
            // updated, so loading a stored note still enables it.
            private void applyNoteChange() {
                String text = notesArea.getText();
                if (text != null && text.length() > 0) {
                    if (!showingNote) {
                        model.putNote(selectedQuestions.getCurrentQuestion(), text);
                    }
                    eraseNoteToolBar.setEnabled(true);
                } else {
                    if (!showingNote) {
                        model.eraseNote(selectedQuestions.getCurrentQuestion());
                    }
                    eraseNoteToolBar.setEnabled(false);
                }
            }
        });
        // Undo history is meant to cover one question at a time; displayQuestion discards all
        // edits after loading each note.
        notesUndo = new UndoManager();
        notesArea.getDocument().addUndoableEditListener(notesUndo);

        final JPopupMenu popup = new JPopupMenu();
        // Each action is placed in the popup and is also bound to its own accelerator key in the
        // area's input map.
        InputMap im = notesArea.getInputMap();
        Action action = notesUndo.getUndoAction();
        JMenuItem menuItem = new JMenuItem(action);
        im.put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action);
        popup.add(menuItem);
        action = notesUndo.getRedoAction();
        menuItem = new JMenuItem(action);
        im.put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action);
        popup.add(menuItem);
        popup.addSeparator();
        CutAction cutAction = new CutAction();
        menuItem = new JMenuItem(cutAction);
        im.put((KeyStroke) cutAction.getValue(Action.ACCELERATOR_KEY), cutAction);
        // Cut and copy are registered as caret listeners on the area, as is done again for copy
        // below.
        notesArea.addCaretListener(cutAction);
        popup.add(menuItem);
        CopyAction copyAction = new CopyAction();
        menuItem = new JMenuItem(copyAction);
        im.put((KeyStroke) copyAction.getValue(Action.ACCELERATOR_KEY), copyAction);
        notesArea.addCaretListener(copyAction);
        popup.add(menuItem);
        pasteAction = new PasteAction();
        menuItem = new JMenuItem(pasteAction);
        im.put((KeyStroke) pasteAction.getValue(Action.ACCELERATOR_KEY), pasteAction);
        // Paste listens to flavor changes on the system clipboard; closeDialog removes this
        // listener.
        Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(pasteAction);
        // Calls the listener once by hand, so that paste starts with a state matching the
        // clipboard's present contents before any change event arrives.
        pasteAction.flavorsChanged(new FlavorEvent(Toolkit.getDefaultToolkit().getSystemClipboard()));
        popup.add(menuItem);

        // The popup trigger is checked on both press and release, because platforms differ in
        // which of the two reports isPopupTrigger; both events are consumed.
        notesArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                handlePopup(evt);
                evt.consume();
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                handlePopup(evt);
                evt.consume();
            }

            void handlePopup(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    popup.show(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });

        JScrollPane notesScrollPane = Factory.createStrippedScrollPane(notesArea);
        notesScrollPane.setOpaque(false);
        notesScrollPane.getViewport().setOpaque(false);
        notePanel.add(notesScrollPane);

        return noteInternalFrame;
    }

    /**
     * Builds the button bar: answer, previous and next, previous and next unanswered, evaluate,
     * and back to the main dialog, each driven by an action whose enabled state is updated
     * elsewhere.
     */
    private GaldalioInternalFrame buildButtonsPanel() {
        GaldalioInternalFrame buttonsInternalFrame = new GaldalioInternalFrame(null, new GridBagLayout(), null, false, false);
        JPanel buttonsPanel = buttonsInternalFrame.getContent();
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 11, 10));
        buttonsPanel.setLayout(new GridBagLayout());

        JButton answerButton = new JButton();
        answerAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                answerCurrentQuestion();
            }
        };
        String labelText = TrainerTextResources.getString("QUIZ_BUTTON_ANSWER_QUESTION");
        // Text-only quizzes and exam quizzes use the solve label instead of the answer label.
        if (selectedQuestions.containsOnlyTextQuestions()) {
            labelText = TrainerTextResources.getString("QUIZ_BUTTON_SOLVE_QUESTION");
        } else if (selectedQuestions.isExamMode()) {
            labelText = TrainerTextResources.getString("QUIZ_BUTTON_SOLVE_QUESTION");
        }
        // On macOS the label is trimmed of leading and trailing whitespace.
        if (Util.isMacOS()) {
            labelText = labelText.trim();
        }
        answerAction.putValue(AbstractAction.NAME, labelText);
        answerButton.setAction(answerAction);

        JButton nextUnansweredButton = new JAntialiasedTextButton();
        nextUnansweredAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextUnansweredQuestion();
            }
        };
        nextUnansweredAction.putValue(AbstractAction.NAME,
                TrainerTextResources.getString("QUIZ_BUTTON_NEXT_UNANSWERED"));
        nextUnansweredAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                TrainerTextResources.getString("QUIZ_BUTTON_NEXT_UNANSWERED_SHORT_DESC"));
        // Initial enabled states only; refreshButtonStates updates them after every switch.
        nextUnansweredAction.setEnabled(selectedQuestions.hasUnanswered());
        nextUnansweredButton.setAction(nextUnansweredAction);

        JButton previousUnansweredButton = new JAntialiasedTextButton();
        previousUnansweredAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                previousUnansweredQuestion();
            }
        };
        previousUnansweredAction.putValue(AbstractAction.NAME,
                TrainerTextResources.getString("QUIZ_BUTTON_PREVIOUS_UNANSWERED"));
        previousUnansweredAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                TrainerTextResources.getString("QUIZ_BUTTON_PREVIOUS_UNANSWERED_SHORT_DESC"));
        previousUnansweredAction.setEnabled(selectedQuestions.hasUnanswered());
        previousUnansweredButton.setAction(previousUnansweredAction);

        JButton nextButton = new JAntialiasedTextButton();
        nextAction = new AbstractAction(TrainerTextResources.getString("QUIZ_BUTTON_NEXT")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                next();
            }
        };
        nextAction.putValue(AbstractAction.SHORT_DESCRIPTION, TrainerTextResources.getString("QUIZ_BUTTON_NEXT_SHORT_DESC"));
        // next and back wrap around, so plain stepping is enabled only when there is more than one
        // question.
        nextAction.setEnabled(selectedQuestions.getQuestionCount() > 1);
        nextButton.setAction(nextAction);
        // Taking the sizes of the unanswered buttons makes the navigation buttons the same width.
        nextButton.setPreferredSize(nextUnansweredButton.getPreferredSize());

        JButton previousButton = new JAntialiasedTextButton();
        previousAction = new AbstractAction(TrainerTextResources.getString("QUIZ_BUTTON_PREVIOUS")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                back();
            }
        };
        previousAction.putValue(AbstractAction.SHORT_DESCRIPTION, TrainerTextResources.getString("QUIZ_BUTTON_PREVIOUS_SHORT_DESC"));
        previousAction.setEnabled(selectedQuestions.getQuestionCount() > 1);
        previousButton.setAction(previousAction);
        previousButton.setPreferredSize(previousUnansweredButton.getPreferredSize());

        // Wraps the frame's evaluation action. In exam mode with unanswered questions the user
        // must confirm handing in, and No cancels. After committing, or outside exam mode after
        // the time taken is refreshed, the original action runs.
        final Action originalAction = actionMap.get(TrainerFrame.Actions.TO_EVALUATION);
        Action tmp = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selectedQuestions.isExamMode()) {
                    if (selectedQuestions.hasUnanswered(false)) {
                        if (!reallyCommitTentativeAnswers()) {
                            return;
                        }
                        commitTentativeAnswers();
                    }
                } else {
                    selectedQuestions.refreshTimeTaken();
                }

                originalAction.actionPerformed(e);
            }
        };
        // Copies only the name; the wrapper keeps its own enabled state.
        tmp.putValue(AbstractAction.NAME, originalAction.getValue(AbstractAction.NAME));
        JButton evaluateButton = new JButton(tmp);

        JButton backToSetSelectionButton = new JButton(actionMap.get(TrainerFrame.Actions.BACK_TO_MAIN_DIALOG));

        ButtonBarBuilder builder = new ButtonBarBuilder();
        // Left-to-right order puts evaluate at the start and back at the end; the other order
        // swaps the two ends. The navigation group stays in the middle between glue.
        if (builder.isLeftToRightButtonOrder()) {
            builder.addGlue();
            builder.addGridded(evaluateButton);
            builder.addUnrelatedGap();
            builder.addGlue();

            builder.addFixed(previousUnansweredButton);
            builder.addUnrelatedGap();
            builder.addFixed(previousButton);
            builder.addUnrelatedGap();
            builder.addGridded(answerButton);
            builder.addUnrelatedGap();
            builder.addFixed(nextButton);
            builder.addUnrelatedGap();
            builder.addFixed(nextUnansweredButton);
            builder.addUnrelatedGap();
            builder.addGlue();
            builder.addGridded(backToSetSelectionButton);
            // Text-only quizzes keep the evaluate button in the bar but hide it.
            if (selectedQuestions.containsOnlyTextQuestions()) {
                evaluateButton.setVisible(false);
            }
            builder.addGlue();
        } else {
            builder.addGlue();
            builder.addGridded(backToSetSelectionButton);
            builder.addUnrelatedGap();
            builder.addGlue();

            builder.addFixed(previousUnansweredButton);
            builder.addUnrelatedGap();
            builder.addFixed(previousButton);
            builder.addUnrelatedGap();
            builder.addGridded(answerButton);
            builder.addUnrelatedGap();
            builder.addFixed(nextButton);
            builder.addUnrelatedGap();
            builder.addFixed(nextUnansweredButton);
            builder.addUnrelatedGap();
            builder.addGlue();
            builder.addGridded(evaluateButton);
            if (selectedQuestions.containsOnlyTextQuestions()) {
                evaluateButton.setVisible(false);
            }
            builder.addGlue();
        }
        JPanel buttonBarPanel = builder.getPanel();
        buttonBarPanel.setOpaque(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        buttonsPanel.add(buttonBarPanel, constraints);
        return buttonsInternalFrame;
    }

    /**
     * Stores the selected choices for the current question, updates its card box level from the
     * resulting response, and checks whether evaluation should be proposed. This method does not
     * reveal the answer itself; the constructor's quiz observer does that on notification.
     */
    private void answerCurrentQuestion() {
        selectedQuestions.setAnswersForCurrentQuestion(answersPanel.getSelected());
        updateCardBoxLevel(selectedQuestions.getCurrentQuestion(), selectedQuestions.getCurrentResponse());
        updateProposeEvaluationFlag();
        logger.info("Answer was " + (selectedQuestions.getCurrentResponse().isCorrect() ? "" : "in") + "correct!");
    }

    /**
     * Once a multiple-choice quiz has no unanswered question, marks the back-to-main action with
     * trainer.proposeEvaluation. This code only ever sets that value to TRUE.
     */
    private void updateProposeEvaluationFlag() {
        if (!selectedQuestions.hasUnanswered() && !selectedQuestions.containsOnlyTextQuestions()) {
            actionMap.get(TrainerFrame.Actions.BACK_TO_MAIN_DIALOG).putValue("trainer.proposeEvaluation", Boolean.TRUE);
        }
    }

    /**
     * A correct response raises the card box level by one step; any other response resets it to 0.
     * A text question first has its current level written back unchanged, then gets the same raise
     * or reset.
     */
    private void updateCardBoxLevel(Question q, Response rsp) {
        if (q.getType() == Question.Type.TEXT) {
            // Re-store the current card box level of text questions, whether answered correctly or not.
            model.setCardBoxLevel(q, model.getCardBoxLevel(q));
        }

        if (rsp.isCorrect()) {
            model.increaseCardBoxLevel(q);
        } else {
            model.setCardBoxLevel(q, 0);
        }
    }

    private void revealCurrentAnswer() {
        // The clock stops only once no question is left unanswered; while questions remain it
        // keeps running.
        if (!selectedQuestions.hasUnanswered()) {
            clock.stop();
        }

        answersPanel.setEnabled(false);
        showCurrentAnswer();
        refreshButtonStates();
    }

    /**
     * Shows the question's comment, scrolls it to the top left, and highlights the correct choices
     * from the question's answer bits. It works on the current answersPanel, so displayQuestion
     * must have built that panel first.
     */
    private void showCurrentAnswer() {
        String commentedAnswerText = selectedQuestions.getCurrentQuestion().getComment();
        logger.info("Commented answer text: " + commentedAnswerText);
        setTextPaneText(commentedAnswerPane, commentedAnswerText);
        commentedAnswerScrollPane.getVerticalScrollBar().setValue(0);
        commentedAnswerScrollPane.getHorizontalScrollBar().setValue(0);
        if (GaldalioGlobals.isDevMode()) {
            logger.info(wrapInHtmlAndSetFont(commentedAnswerText));
        }
        answersPanel.highlightCorrectAnswers(selectedQuestions.getCurrentQuestion().getCorrectAnswerBits());
    }

    private void clearAnswer() {
        clearTextPane(commentedAnswerPane);
    }

    /**
     * Returns true only if the user picks Yes in the hand-in confirmation.
     */
    private boolean reallyCommitTentativeAnswers() {
        return JOptionPane.showConfirmDialog(this, TrainerTextResources.getString("QUIZ_HAND_IN_EXAM_MESSAGE"),
                TrainerTextResources.getString("QUIZ_HAND_IN_EXAM_TITLE"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Commits every tentative response, runs updateCardBoxLevel for every question in the quiz
     * with its response, and finally checks the evaluation flag. The raw double cast is needed
     * because getQuestions is not typed as List<Question>.
     */
    @SuppressWarnings("unchecked")
    private void commitTentativeAnswers() {
        selectedQuestions.commitAllTentativeResponses();
        for (Question q : (List<Question>) (List) selectedQuestions.getQuestions()) {
            updateCardBoxLevel(q, selectedQuestions.getResponse(q));
        }
        updateProposeEvaluationFlag();
    }

    /**
     * Shows whatever question the quiz reports as the next unanswered one; switchQuestion does the
     * redraw.
     */
    private void nextUnansweredQuestion() {
        switchQuestion(selectedQuestions.nextUnanswered());
    }

    private void previousUnansweredQuestion() {
        switchQuestion(selectedQuestions.previousUnanswered());
    }

    /**
     * Wraps around: stepping past the last question goes to the first, e.g. from 10 of 10 to 1 of
     * 10.
     */
    private void next() {
        if (selectedQuestions.hasNext()) {
            switchQuestion(selectedQuestions.next());
        } else {
            switchQuestion(selectedQuestions.first());
        }
    }

    /**
     * Wraps the other way: stepping before the first question goes to the last.
     */
    private void back() {
        if (selectedQuestions.hasPrevious()) {
            switchQuestion(selectedQuestions.previous());
        } else {
            switchQuestion(selectedQuestions.last());
        }
    }

    /**
     * Central redraw for every navigation and setting change. It clears the comment and shows the
     * question and its choices. An answered question then gets its answer revealed with the
     * choices locked; an unanswered one starts its question stopwatch and, in exam mode, shows the
     * exam note. Title and buttons are refreshed last because they read the quiz's new position.
     */
    private void switchQuestion(Question question) {
        // Cleared first, so the previous question's comment does not remain when moving to an
        // unanswered question.
        clearAnswer();
        displayQuestion(question);

        if (selectedQuestions.getCurrentResponse().isAnswered()) {
            showCurrentAnswer();
            answersPanel.setEnabled(false);
        } else {
            selectedQuestions.getStopwatch().startQuestionTimeTracking();
            if (selectedQuestions.isExamMode()) {
                setTextPaneText(commentedAnswerPane, TrainerTextResources.getString("QUIZ_TEXT_EXAM_MODE_NOTE"));
            }
        }

        refreshProgress();
        refreshButtonStates();
    }

    /**
     * Fills the ID label, the question pane, a freshly built choices panel, the intensive care box
     * and the notes for question q.
     */
    private void displayQuestion(final Question q) {
        logger.info("Displaying question " + q.getId() + ", type " + q.getType());
        logger.info("Card box level for question " + q.getId() + " is " + model.getCardBoxLevel(q));

        questionIdLabel.setText("(ID " + q.getId() + ") ");

        String html = attachCombiAnswers(q);
        // The pane gets a new document before the HTML is set, which drops the previous question's
        // content and styles.
        clearTextPane(questionPane);
        setTextPaneText(questionPane, html);
        questionScrollPane.getVerticalScrollBar().setValue(0);
        questionScrollPane.getHorizontalScrollBar().setValue(0);
        if (GaldalioGlobals.isDevMode()) {
            logger.info(wrapInHtmlAndSetFont(html));
        }

        // The choices panel is rebuilt for each question, using the configured answers font and
        // line-wrap setting, and is preloaded with any stored response.
        answersInternalFrame.getContent().removeAll();
        answersPanel = new MultipleChoicesPanel(q.getAnswers(), q.getType(), getAnswersFont(),
                model.getConfig().getBool("wrapChoiceLines"));
        final Response rsp = selectedQuestions.getResponse(q);
        answersPanel.setSelected(rsp.getResponse());
        // Each selection change is saved at once as the question's response, with true as the last
        // argument; answerCurrentQuestion stores the selection again when the answer button is
        // used.
        answersPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                selectedQuestions.setResponse(q, answersPanel.getSelected(), true);
            }
        });
        JScrollPane scrollPane = Factory.createStrippedScrollPane(answersPanel);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        answersInternalFrame.getContent().add(scrollPane);
        answersInternalFrame.revalidate();
        answersInternalFrame.repaint();

        if (model.isInIntensiveCare(q)) {
            icuCheckBox.setSelected(true);
        } else {
            icuCheckBox.setSelected(false);
        }

        // Loads the stored note without writing it back, then discards the undo history so that
        // undo cannot bring back the previous question's text.
        showNote(model.getNote(q));
        notesUndo.discardAllEdits();

        // Dev mode shows the correct choices straight away and logs the question ID, title and
        // answer bits.
        if (GaldalioGlobals.isDevMode()) {
            answersPanel.highlightCorrectAnswers(q.getCorrectAnswerBits());
            logger.info(q.getId() + " - \"" + q.getTitle() + "\"");
            logger.info("Correct answer bits: " + q.getCorrectAnswerBits());
        }
    }

    /**
     * Shows a stored note; only the user's editing writes notes, so the document listener writes
     * nothing meanwhile.
     */
    private void showNote(String note) {
        showingNote = true;
        notesArea.setText(note);
        // Reset only after setText returns, because the document events caused by setText arrive
        // while it runs.
        showingNote = false;
    }

    /**
     * Redraws whatever question the quiz currently points at, through the same path as navigation.
     */
    private void displayCurrentQuestion() {
        switchQuestion(selectedQuestions.getCurrentQuestion());
    }

    /**
     * For COMBI questions that have combination items, appends the items to the question HTML as a
     * numbered list after two line breaks, e.g. two items give a list of two entries. Other
     * question types, and an empty item list, return the text unchanged.
     */
    private String attachCombiAnswers(Question q) {
        String html = q.getText();
        if (q.getType() == Question.Type.COMBI) {
            List<String> listOFAnswers = q.getCombiAnswers();
            if (listOFAnswers.size() > 0) {
                html += "<br ><br ><ol>";
                for (String answer : listOFAnswers) {
                    html += "<li>" + answer + "</li>";
                }
                html += "</ol>";
            }
        }
        return html;
    }

    private void refreshButtonStates() {
        // Answering by button is possible only for unanswered questions, and never in exam mode.
        answerAction.setEnabled(!selectedQuestions.getCurrentResponse().isAnswered() && !selectedQuestions.isExamMode());
        if (selectedQuestions.isExamMode()) {
            nextUnansweredAction.setEnabled(selectedQuestions.getUnansweredQuestionCount() > 1);
        } else {
            nextUnansweredAction
                    .setEnabled(selectedQuestions.getCurrentResponse().isAnswered() && selectedQuestions.hasUnanswered());
        }
        nextUnansweredAction.setEnabled(selectedQuestions.hasUnanswered());
        previousUnansweredAction.setEnabled(selectedQuestions.hasUnanswered());
    }

    /**
     * Swaps in the empty styled document of a throwaway HTML pane, so the next setText starts from
     * a fresh HTML document.
     */
    private void clearTextPane(JTextPane pane) {
        JTextPane tmp = new JTextPane();
        tmp.setContentType("text/html");
        pane.setStyledDocument(tmp.getStyledDocument());
    }

    /**
     * Wraps the text in HTML with the current CSS, rewrites relative image paths against the
     * resources directory, sets the text, and puts the caret at 0 so the view starts at the top.
     */
    private void setTextPaneText(JTextPane pane, String text) {
        String wrappedText = replaceRelativeImagesPaths(wrapInHtmlAndSetFont(text));
        pane.setText(wrappedText);
        pane.setCaretPosition(0);
    }

    private String replaceRelativeImagesPaths(String html) {
        return TrainerHtmlUtil.replaceRelativePathOfImages(html, GaldalioGlobals.getResourcesDir());
    }

    /**
     * The CSS is justified when the JUSTIFY_TEXT action's trainer.selected value equals TRUE, and
     * it uses the question/comment font. The fragment is cleaned up before being wrapped.
     */
    private String wrapInHtmlAndSetFont(String html) {
        String css = TrainerHtmlUtil.getCssWithFont(
                actionMap.get(TrainerFrame.Actions.JUSTIFY_TEXT).getValue("trainer.selected").equals(Boolean.TRUE),
                getQuestionCommentFont());
        return TrainerHtmlUtil.wrapInHtml(HtmlUtil.cleanupHtml(html), css);
    }

    /**
     * Title is the quiz title followed by a one-based position out of the total, e.g. index 0 in a
     * quiz of 12 questions shows 1 of 12.
     */
    private void refreshProgress() {
        GaldalioQuiz q = model.getSelectedQuestions();
        String title = GaldalioQuizHelper.getTitle(q) + " - "
                + TrainerTextResources.getString("QUIZ_TITLE_QUESTION")
                + " "
                + (selectedQuestions.getIndex() + 1)
                + " "
                + TrainerTextResources.getString("QUIZ_TITLE_QUESTION_OF")
                + " "
                + selectedQuestions.getQuestionCount();
        questionInternalFrame.setTitle(title);
    }

    private void refreshTextAlignment() {
        refreshTextAlignment(questionPane, attachCombiAnswers(selectedQuestions.getCurrentQuestion()));
        // The comment pane is refreshed only for answered questions; otherwise it holds the exam
        // note or nothing.
        if (selectedQuestions.getCurrentResponse().isAnswered()) {
            refreshTextAlignment(commentedAnswerPane, selectedQuestions.getCurrentQuestion().getComment());
        }
    }

    /**
     * Same reset-then-set sequence as display, so the new CSS takes effect.
     */
    private void refreshTextAlignment(JTextPane pane, String text) {
        clearTextPane(pane);
        setTextPaneText(pane, text);
    }

    /**
     * Multiple-choice wording takes seven values: answered, total, correct, incorrect, unanswered,
     * correct over answered, and correct over total, each ratio being 0 when its divisor is 0.
     * E.g. 10 questions, 4 answered, 3 correct give 75% and 30%.
     */
    private String generateEvaluationHtml(boolean textQuestionMode, boolean shortForm) {
        int questionCount = selectedQuestions.getQuestionCount();
        int answeredQuestionCount = selectedQuestions.getAnsweredQuestionCount();
        int correctAnswersCount = selectedQuestions.getCorrectAnswersCount();
        int incorrectAnswersCount = selectedQuestions.getIncorrectAnswersCount();

        double quoteOfCorrectAnswersAnswered = answeredQuestionCount > 0 ? correctAnswersCount / (double) answeredQuestionCount
                : 0;
        double quoteOfCorrectAnswersTotal = questionCount > 0 ? correctAnswersCount / (double) questionCount : 0;
        String evaluationHtml = "";
        if (!textQuestionMode) {
            evaluationHtml = TrainerTextResources.getStringWithSubstitution(
                    shortForm ? "QUIZ_EVALUATION_TEXT_FOR_MC_SHORT" : "QUIZ_EVALUATION_TEXT_FOR_MC",
                    new String[]{
                            answeredQuestionCount + "",
                            questionCount + "",
                            correctAnswersCount + "",
                            incorrectAnswersCount + "",
                            (questionCount - answeredQuestionCount) + "",
                            NumberFormat.getPercentInstance().format(quoteOfCorrectAnswersAnswered),
                            NumberFormat.getPercentInstance().format(quoteOfCorrectAnswersTotal)});
        } else {
            // Text wording takes answered, total, unanswered, overall minutes and a supplement.
            // The supplement is empty in short form and a non-breaking space in long form with
            // nothing answered; otherwise it is the normal or the slow note, depending on whether
            // the answered questions exceeded questionLimit.
            final long questionLimit;
            if (!shortForm) {
                questionLimit = model.getConfig().getLong("questionTimeLimitText");
            } else {
                questionLimit = model.getConfig().getLong("questionTimeLimit");
            }
            evaluationHtml = TrainerTextResources.getStringWithSubstitution("QUIZ_EVALUATION_TEXT_FOR_TEXT", new String[]{
                    answeredQuestionCount + "",
                    questionCount + "",
                    (questionCount - answeredQuestionCount) + "",
                    selectedQuestions.getStopwatch().getOverallTimeTakenMinutesString(),

                    selectedQuestions.getAnsweredQuestionCount() > 0 && !shortForm ?
                            TrainerTextResources.getString(
                                    selectedQuestions.isQuestionsTimeLimitExceeded(questionLimit, false)
                                            ? "QUIZ_EVALUATION_TEXT_FOR_TEXT_SUPPLEMENT_SLOW"
                                            : "QUIZ_EVALUATION_TEXT_FOR_TEXT_SUPPLEMENT") :
                            (shortForm ? "" : "&nbsp;")
            });
        }
        return evaluationHtml;
    }

    /**
     * Uses the per-user size setting when it is at least 1; 0 or a negative value falls back to
     * questionDialogFontSize from the config. The font family always comes from the config value
     * questionDialogFont, in plain style.
     */
    private Font getQuizFont(String settingName) {
        int configuredQuestionDialogFontSize = model.getSettings().getIntValue(settingName);
        if (configuredQuestionDialogFontSize < 1) {
            configuredQuestionDialogFontSize = model.getConfig().getInt("questionDialogFontSize");
        }
        return new Font(model.getConfig().getString("questionDialogFont"), Font.PLAIN,
                configuredQuestionDialogFontSize);
    }

    private Font getQuestionCommentFont() {
        return getQuizFont("questionCommentFontSize");
    }

    private Font getEvaluationFont() {
        return getQuizFont("evaluationFontSize");
    }

    private Font getAnswersFont() {
        return getQuizFont("answersFontSize");
    }

    /**
     * Stops both timers and detaches the settings, note and clipboard listeners that this panel
     * registered.
     */
    public void closeDialog() {
        clock.stop();
        clock = null;
        timeLimitChecker.stop();
        timeLimitChecker = null;

        model.getSettings().removeSettingChangedListener(this);
        model.getQuestionAttributes().removeNoteChangedListener(noteChangedListener);
        Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(pasteAction);
    }

    /**
     * The two viewer settings only reconfigure the hyperlink listener. Font sizes and
     * cardBoxActive redisplay the current question, which rebuilds the choices with the new
     * answers font and resets the HTML with the new comment font, then queue every evaluation
     * panel's runnable on the event thread. Any other setting name is ignored.
     */
    @Override
    public void settingChanged(String settingName) {
        if (settingName.equals("useExternalImageViewer") || settingName.equals("useExternalAudioPlayer")) {
            configureHyperLinkListener();
        } else if (settingName.equals("questionCommentFontSize") || settingName.equals("answersFontSize")
                || settingName.equals("evaluationFontSize") || settingName.equals("cardBoxActive")) {
            switchQuestion(selectedQuestions.getCurrentQuestion());
            for (Runnable r : configChangeRunnables) {
                SwingUtilities.invokeLater(r);
            }
        }
    }
}
