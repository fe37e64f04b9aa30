/*
 * Builds the evaluation screen shown after a quiz. It has a question list with one result row per
 * question, a stats panel with a pie chart and an HTML summary, buttons for the incorrect
 * questions, and navigation buttons. The constructor registers the dialog as an observer of the
 * model's selected quiz. On each notification, update regenerates the summary text, rewrites the
 * pie data array, sets whether the incorrect-question actions are enabled, and may rename the
 * back-to-quiz button. Commands go through a shared action map, either bound to buttons or fired
 * through temporary buttons. A timer started while building the stats panel keeps its title
 * current until closeDialog stops it.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif_lite.component.Factory;
import com.jquizengine.questions.Question;
import com.jquizengine.quiz.Quiz;
import com.jquizengine.quiz.Response;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.dialogs.quiz.QuizTitleClock;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.util.JScrollablePanel;
import de.jalmero.util.Util;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.jCharts.chartData.PieChartDataSet;
import org.jCharts.nonAxisChart.PieChart2D;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LegendProperties;
import org.jCharts.properties.PieChart2DProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swing panel that lays out the evaluation view and listens to the quiz so its summary, chart data
 * and action states follow changes to the answers.
 */
public class EvaluationDialog extends GaldalioDialogPanel implements Observer {

    /**
     * Classpath resources resolved through TrainerMain by the cell renderer: this one marks a
     * correct response, the next one an answered but wrong response.
     */
    public static final String ICON_CORRECT_PATH = "/de/galdalio/trainer/resources/images/status_display_ok.png";
    public static final String ICON_WRONG_PATH = "/de/galdalio/trainer/resources/images/status_display_false.png";

    /**
     * Both bounds share one width: 90% of the frame width with large fonts, 70% otherwise. They
     * differ in height: frame height minus 90 here, minus 260 below. For a 1000x700 frame with
     * normal fonts, that gives 700x610 and 700x440.
     */
    private static final Dimension maxSize = new Dimension((int) (Util.isLargeFontSize() ? TrainerFrame.FRAME_SIZE.width * .9 : TrainerFrame.FRAME_SIZE.width * .7), TrainerFrame.FRAME_SIZE.height - 90);
    private static final Dimension minSize = new Dimension((int) (Util.isLargeFontSize() ? TrainerFrame.FRAME_SIZE.width * .9 : TrainerFrame.FRAME_SIZE.width * .7), TrainerFrame.FRAME_SIZE.height - 260);

    /**
     * Shared application actions, looked up by key to build buttons, toggle enabled states and
     * trigger navigation.
     */
    private Map<TrainerFrame.Actions, Action> actionMap;

    /**
     * The quiz taken from the model once at construction; every count, response and index
     * operation in this class goes through this reference.
     */
    private Quiz selectedQuestions;

    private JList<QuestionTuple> list;

    private JLabel evaluationLabel;

    private PieChart2D pieChart2D;
    /**
     * Correct, wrong and unanswered counts in legend order; updatePieData overwrites the entries
     * of this same array rather than replacing it.
     */
    private double[] data;

    private JPopupMenu popup;

    private TrainerModel model;
    /**
     * Title-refreshing timer created and started in buildStatsPanel and stopped in closeDialog.
     */
    private Timer clock;
    /**
     * Local wrapper around the shared back-to-quiz action, so its label can change without
     * renaming the shared action.
     */
    private AbstractAction backToQuizAction;

    private static final Logger logger = LoggerFactory.getLogger(EvaluationDialog.class);

    /**
     * Registers as a quiz observer before building the UI, then nests the four sub-panels into one
     * panel that is centered and re-sized whenever this component is shown or resized.
     */
    public EvaluationDialog(final Window owner, TrainerModel model, Map<TrainerFrame.Actions, Action> actionMap) {
        this.model = model;
        this.selectedQuestions = this.model.getSelectedQuestions();
        this.selectedQuestions.addObserver(this);
        this.actionMap = actionMap;

        setLayout(new GridBagLayout());
        setOpaque(false);

        final JPanel evalPanel = new JPanel(new BorderLayout());
        evalPanel.setOpaque(false);
        evalPanel.setBorder(Borders.DIALOG_BORDER);
        // Starts at the tall size only when the screen can show more than the frame height, and at
        // the short size otherwise.
        if (Util.getMaximumFrameSize(owner.getGraphicsConfiguration()).height > TrainerFrame.FRAME_SIZE.height) {
            evalPanel.setPreferredSize(maxSize);
        } else {
            evalPanel.setPreferredSize(minSize);
        }
        evalPanel.setMaximumSize(maxSize);
        // The question list is stacked over the utility buttons; that column sits beside the stats
        // panel, and the whole is stacked over the navigation buttons.
        evalPanel.add(buildStaticVerticalSplit(buildStaticHorizontalSplit(buildStaticVerticalSplit(buildQuestionListPanel(), buildUtilityButtonsPanel(), 70, 1), buildStatsPanel(), 40, .2), buildNavigationButtonsPanel(), 90, 1));

        GridBagConstraints c = new GridBagConstraints();
        // With fill NONE and the default center anchor, the weights only spread free space around
        // evalPanel, which keeps its preferred size and stays centered.
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;

        add(evalPanel, c);
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                adjustPreferredSize(evalPanel);
            }

            public void componentResized(ComponentEvent e) {
                adjustPreferredSize(evalPanel);
            }
        });
    }

    /**
     * Clamps the visible height between the two bounds while keeping their shared width. With
     * bounds of 700x440 and 700x610, a visible height of 300 gives 700x440, 500 gives 700x500, and
     * 800 gives 700x610.
     */
    private Dimension calculatePreferedSize() {
        Dimension visible = getVisibleRect().getSize();
        if (visible.height < minSize.height) {
            return new Dimension(minSize);
        } else if (maxSize.height > visible.height) {
            return new Dimension(maxSize.width, visible.height);
        } else {
            return new Dimension(maxSize);
        }
    }

    /**
     * Applies the size computed from the visible area, then revalidates and repaints on every call
     * so the layout picks up any new size.
     */
    private void adjustPreferredSize(JPanel evalPanel) {
        Dimension prefered = calculatePreferedSize();
        if (!prefered.equals(getPreferredSize())) {
            evalPanel.setPreferredSize(prefered);
        }
        revalidate();
        repaint();
    }

    /**
     * Builds the stats frame, whose initial title carries the overall time taken; the clock then
     * keeps rewriting the title label using the same prefix.
     */
    private JComponent buildStatsPanel() {
        // general contents
        GaldalioInternalFrame statsPanel = new GaldalioInternalFrame(TrainerTextResources.getString("EVALUATION_TITLE_STATS") + " - " + selectedQuestions.getStopwatch().getOverallTimeTakenString(),
                new BorderLayout());

        clock = new QuizTitleClock(500, selectedQuestions, statsPanel.getTitleLabel(), TrainerTextResources.getString("EVALUATION_TITLE_STATS") + " - ", "", model.getConfig().getLong("questionTimeLimit"), selectedQuestions.isExamMode());
        // A zero initial delay makes the first tick fire right after start instead of after the
        // timer's usual delay.
        clock.setInitialDelay(0);
        clock.start();

        final JPanel cont = statsPanel.getContent();
        cont.setBorder(BorderFactory.createEmptyBorder());
        cont.setPreferredSize(new Dimension(360, 500));

        // Always follows the viewport width, so there is no horizontal scrolling. It follows the
        // height only while the container is at least as tall as the panel's minimum height; below
        // that, the content scrolls vertically.
        final JPanel contentPanel = new JScrollablePanel() {
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }

            public boolean getScrollableTracksViewportHeight() {
                return cont.getSize().height >= getMinimumSize().height;
            }
        };
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        contentPanel.setBorder(Borders.DIALOG_BORDER);
        contentPanel.setOpaque(false);

        //Pie Chart
        final JPanel pieChartPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                try {
                    pieChart2D.setGraphics2D((Graphics2D) g);
                    pieChart2D.render();
                } catch (Exception e) {
                    logger.error("Problem encountered when trying to render pie chart!", e);
                }
            }
        };
        // The array must exist and be filled before the data set is built from it, and update
        // later refreshes the same entries.
        data = new double[3];
        updatePieData();

        String[] legendLabels = new String[]{TrainerTextResources.getString("EVALUATION_PIE_LEGEND_CORRECT"), TrainerTextResources.getString("EVALUATION_PIE_LEGEND_WRONG"), TrainerTextResources.getString("EVALUATION_PIE_LEGEND_UNANSWERED")};

        // Slice paints follow the data order: a green gradient, a red gradient, and a grey that
        // fades to fully transparent across 200 pixels.
        Paint[] paints = new Paint[]{new GradientPaint(0, 0, new Color(0, 165, 55), 200, 0, new Color(0, 75, 55)), new GradientPaint(0, 0, new Color(165, 0, 0), 200, 0, new Color(75, 0, 0)), new GradientPaint(0, 0, new Color(75, 75, 75, 255), 200, 0, new Color(75, 75, 75, 0))};

        PieChart2DProperties pieChart2DProperties = new PieChart2DProperties();

        pieChart2DProperties.setBorderStroke(new BasicStroke(0.5f));
        pieChart2DProperties.setZeroDegreeOffset(180f);

        try {
            PieChartDataSet pieChartDataSet = new PieChartDataSet(null, data, legendLabels, paints, pieChart2DProperties);
            ChartProperties chartProperties = new ChartProperties();
            // A fully transparent background lets the dialog's own background show behind the
            // chart.
            chartProperties.setBackgroundPaint(new Color(0, 0, 0, 0));

            final LegendProperties legendProperties = new LegendProperties();
            legendProperties.setBorderStroke(null);
            // The legend reuses the default label font family and style at a fixed size of 11.
            Font baseFont = new JLabel().getFont();
            legendProperties.setFont(new Font(baseFont.getName(), baseFont.getStyle(), 11));
            pieChart2D = new PieChart2D(pieChartDataSet, legendProperties, chartProperties, 200, 200);

        } catch (Exception e) {
            logger.error("Problem encountered when setting up pie chart!", e);
        }

        pieChartPanel.setOpaque(false);
        // The chart panel takes the chart's image size as its preferred and minimum size, so the
        // surrounding layout never squeezes it.
        pieChartPanel.setPreferredSize(new Dimension(pieChart2D.getImageWidth(), pieChart2D.getImageHeight()));
        pieChartPanel.setMinimumSize(pieChartPanel.getPreferredSize());

        // A GridBagLayout with default constraints centers the chart horizontally in the stacked
        // content.
        final JPanel centralJPanel = new JPanel(new GridBagLayout());
        centralJPanel.setBorder(BorderFactory.createEmptyBorder());
        centralJPanel.setOpaque(false);
        centralJPanel.add(pieChartPanel);
        contentPanel.add(centralJPanel);

        // Evaluation html
        evaluationLabel = new JLabel(generateEvaluationHtml(), JLabel.CENTER);
        final JPanel evaluationPanel = new JPanel(new GridBagLayout());
        evaluationPanel.setBorder(BorderFactory.createEmptyBorder());
        evaluationPanel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 0;
        c.gridx = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        evaluationPanel.add(evaluationLabel, c);

        contentPanel.add(evaluationPanel);

        final JScrollPane scrollPane = Factory.createStrippedScrollPane(contentPanel);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        cont.add(scrollPane);

        return statsPanel;
    }

    /**
     * Fills the summary template from the quiz counts. The zero checks give 0% instead of dividing
     * by zero on an empty quiz or when nothing is answered. Example: 20 questions, 16 answered, 14
     * correct, 2 wrong gives 88% of answered and 70% overall, and no conclusion because not all
     * are answered.
     */
    private String generateEvaluationHtml() {
        int allQuestionsNumber = selectedQuestions.getQuestionCount();
        int answered = selectedQuestions.getAnsweredQuestionCount();
        int correct = selectedQuestions.getCorrectAnswersCount();
        int incorrect = selectedQuestions.getIncorrectAnswersCount();
        double percentCorrectAnsweredQuestions = answered > 0 ? (((double) correct) / answered) : (double) 0;
        double percentCorrectAllQuestions = allQuestionsNumber > 0 ? (((double) correct) / allQuestionsNumber) : (double) 0;
        String overallTimeTakenString = selectedQuestions.getStopwatch().getOverallAnsweredTimeTakenMinutesString();

        String conclusion = "";
        // Checked in order: at least 75% overall picks the slow or the normal text depending on
        // the time limit; otherwise a text appears only when every question is answered, split at
        // 50%.
        if (percentCorrectAllQuestions >= .75 && selectedQuestions.isQuizTimeLimitExceeded(model.getConfig().getLong("questionTimeLimit"))) {
            conclusion = TrainerTextResources.getString("QUIZ_EVALUATION_CONCLUSION_TEXT_FOR_MC>75_SLOW");
        } else if (percentCorrectAllQuestions >= .75) {
            conclusion = TrainerTextResources.getString("QUIZ_EVALUATION_CONCLUSION_TEXT_FOR_MC>75");
        } else if (percentCorrectAllQuestions >= .5 && answered == allQuestionsNumber) {
            conclusion = TrainerTextResources.getString("QUIZ_EVALUATION_CONCLUSION_TEXT_FOR_MC>50");
        } else if (answered == allQuestionsNumber) {
            conclusion = TrainerTextResources.getString("QUIZ_EVALUATION_CONCLUSION_TEXT_FOR_MC<50");
        }

        String scoreString = "";

        // The eight values fill the template in this order: answered, total, correct, incorrect,
        // percent of answered, percent overall, time taken, conclusion.
        return TrainerTextResources.getStringWithSubstitution("EVALUATION_TEXT_FOR_MC",
                new String[]{answered + "", allQuestionsNumber + "", correct + "", incorrect + "", NumberFormat.getPercentInstance().format(percentCorrectAnsweredQuestions), NumberFormat.getPercentInstance()
                        .format(percentCorrectAllQuestions), overallTimeTakenString,
                        conclusion});
    }

    /**
     * Builds the question list and its context menu. Both menu items act on the list's selected
     * index, which the popup trigger sets before showing the menu.
     */
    private JComponent buildQuestionListPanel() {
        GaldalioInternalFrame questionListPanel = new GaldalioInternalFrame(TrainerTextResources.getString("EVALUATION_TITLE_QUESTIONS"), new BorderLayout());

        final JPanel cont = questionListPanel.getContent();
        cont.setBorder(BorderFactory.createEmptyBorder());
        cont.setPreferredSize(new Dimension(240, 500));

        //create popup menu
        popup = new JPopupMenu();
        JMenuItem jumpToMenuItem = new JMenuItem(TrainerTextResources.getString("EVALUATION_TEXT_JUMP_TO_QUESTION"));
        jumpToMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jumpToQuestion(list.getSelectedIndex());
            }
        });
        popup.add(jumpToMenuItem);

        JMenuItem addRemoveIcuMenuItem = new JMenuItem(TrainerTextResources.getString("EVALUATION_TEXT_QUESTION_INTO_ICU"));
        addRemoveIcuMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addQuestionToIcu(list.getSelectedIndex());
            }
        });
        popup.add(addRemoveIcuMenuItem);


        // Pairs each question with its response once at build time; the raw cast reinterprets the
        // quiz's question list as Question elements.
        Vector<QuestionTuple> vec = new Vector<>();
        for (final Question qu : (List<Question>) (List) selectedQuestions.getQuestions()) {
            vec.add(new QuestionTuple(qu, selectedQuestions.getResponse(qu)));
        }
        // Tracking the viewport width keeps rows as wide as the visible area, matching the scroll
        // pane's disabled horizontal bar.
        list = new JList<QuestionTuple>(vec) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };
        list.setCellRenderer(new QuestionReplyCellRenderer());
        // Pressed, released and clicked events are all routed, because the platform decides which
        // of them reports the popup trigger.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mouseEventPerfomed(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                mouseEventPerfomed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mouseEventPerfomed(e);
            }
        });
        // Rows are drawn transparent only when the look and feel asks for a gradient background.
        if (Boolean.TRUE.equals(UIManager.getDefaults().get("useGradientBackground")))
            list.setOpaque(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane jsp = Factory.createStrippedScrollPane(list);
        jsp.setOpaque(false);
        jsp.getViewport().setOpaque(false);
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        cont.add(jsp);

        setFocusJComponent(list);

        return questionListPanel;
    }

    /**
     * Builds the two buttons for incorrect questions, bound to shared actions that updateActions
     * enables only when there are wrong answers.
     */
    private GaldalioInternalFrame buildUtilityButtonsPanel() {
        GaldalioInternalFrame backPanel = new GaldalioInternalFrame(TrainerTextResources.getString("EVALUATION_TITLE_INCORRECT"),
                new GridLayout());

        JPanel cont = backPanel.getContent();
        cont.setLayout(new GridBagLayout());
        cont.setBorder(BorderFactory.createEmptyBorder(10, 10, 11, 10));
        JButton reiterateNok = new JButton(actionMap.get(TrainerFrame.Actions.REPEAT_INCORRECT));
        reiterateNok.setToolTipText(TrainerTextResources.getString("EVALUATION_BUTTON_REPEAT_INCORRECT_TOOL_TIP"));

        JButton incorrectToIcu = new JButton(actionMap.get(TrainerFrame.Actions.INCORRECT_QUESTIONS_INTO_ICU));
        incorrectToIcu.setToolTipText(TrainerTextResources.getString("EVALUATION_BUTTON_INCORRECT_TO_ICU_TOOL_TIP"));
        // After the shared action moves questions into the ICU, repainting the list refreshes each
        // row's ICU marker.
        incorrectToIcu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                list.revalidate();
                list.repaint();
            }
        });

        updateActions();

        ButtonStackBuilder buttonStackBuilder = new ButtonStackBuilder();
        buttonStackBuilder.addGlue();
        buttonStackBuilder.addGridded(reiterateNok);
        buttonStackBuilder.addRelatedGap();
        buttonStackBuilder.addGridded(incorrectToIcu);
        buttonStackBuilder.addGlue();

        JPanel buttonsPanel = buttonStackBuilder.getPanel();
        buttonsPanel.setOpaque(false);
        cont.add(buttonsPanel);
        cont.setMinimumSize(cont.getPreferredSize());

        return backPanel;
    }

    /**
     * Builds the navigation bar. The back-to-quiz label depends on whether unanswered questions
     * remain: the all-answered label when none remain, the plain label otherwise.
     */
    private GaldalioInternalFrame buildNavigationButtonsPanel() {
        GaldalioInternalFrame navigationPanel = new GaldalioInternalFrame(null,
                new GridBagLayout());

        final JPanel cont = navigationPanel.getContent();
        cont.setBorder(BorderFactory.createEmptyBorder(10, 10, 11, 10));
        cont.setLayout(new GridBagLayout());

        final Action tempAction = actionMap.get(TrainerFrame.Actions.BACK_TO_QUIZ);

        // create actual backToQuiz action in order to decouple it
        backToQuizAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tempAction.actionPerformed(e);
            }
        };

        if (!selectedQuestions.hasUnanswered()) {
            backToQuizAction.putValue(Action.NAME, TrainerTextResources.getString("EVALUATION_BUTTON_BACK_TO_QUIZ_ALL_ANSWERED"));
        } else {
            backToQuizAction.putValue(Action.NAME, TrainerTextResources.getString("EVALUATION_BUTTON_BACK_TO_QUIZ"));
        }
        JButton backToQuiz = new JButton(backToQuizAction);
        JButton backToMenu = new JButton(actionMap.get(TrainerFrame.Actions.BACK_TO_MAIN_DIALOG));

        updateActions();

        ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
        // Mirrors the two buttons to follow the builder's button order. The double glue between
        // them widens the middle gap relative to the outer edges.
        if (buttonBarBuilder.isLeftToRightButtonOrder()) {
            buttonBarBuilder.addGlue();
            buttonBarBuilder.addGridded(backToQuiz);
            buttonBarBuilder.addGlue();
            buttonBarBuilder.addGlue();
            buttonBarBuilder.addGridded(backToMenu);
            buttonBarBuilder.addGlue();
        } else {
            buttonBarBuilder.addGlue();
            buttonBarBuilder.addGridded(backToMenu);
            buttonBarBuilder.addGlue();
            buttonBarBuilder.addGlue();
            buttonBarBuilder.addGridded(backToQuiz);
            buttonBarBuilder.addGlue();
        }
        JPanel buttonsPanel = buttonBarBuilder.getPanel();
        buttonsPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        cont.add(buttonsPanel, c);
        cont.setMinimumSize(cont.getPreferredSize());

        return navigationPanel;
    }

    /**
     * Writes the three counts into the array the chart data set was built with, in the same order
     * as the legend labels and paints.
     */
    private void updatePieData() {
        data[0] = selectedQuestions.getCorrectAnswersCount();
        data[1] = selectedQuestions.getIncorrectAnswersCount();
        data[2] = selectedQuestions.getUnansweredQuestionCount();
    }

    /**
     * Both incorrect-question actions are enabled exactly when at least one answer is wrong, so
     * they turn off again once none are wrong.
     */
    private void updateActions() {
        actionMap.get(TrainerFrame.Actions.REPEAT_INCORRECT).setEnabled(selectedQuestions.getIncorrectAnswersCount() > 0);
        actionMap.get(TrainerFrame.Actions.INCORRECT_QUESTIONS_INTO_ICU).setEnabled(selectedQuestions.getIncorrectAnswersCount() > 0);
    }

    /**
     * Runs on each quiz notification. The back-to-quiz label switches to the all-answered text
     * once nothing is unanswered; this method never sets it back.
     */
    public void update(Observable o, Object arg) {
        evaluationLabel.setText(generateEvaluationHtml());
        updatePieData();
        updateActions();
        if (!selectedQuestions.hasUnanswered()) {
            backToQuizAction.putValue(Action.NAME, TrainerTextResources.getString("EVALUATION_BUTTON_BACK_TO_QUIZ_ALL_ANSWERED"));
        }
    }

    /**
     * Sets the quiz index first, so the question-selected action and then the back-to-quiz action,
     * each fired through a throwaway button's doClick, see the chosen question.
     */
    private void jumpToQuestion(int index) {
        selectedQuestions.setIndex(index);
        new JButton(actionMap.get(TrainerFrame.Actions.NEW_QUESTION_SELECTED)).doClick();
        new JButton(actionMap.get(TrainerFrame.Actions.BACK_TO_QUIZ)).doClick();
    }

    /**
     * Toggles the question's ICU membership in the model.
     */
    private void addQuestionToIcu(int index) {
        final Question question = selectedQuestions.getQuestion(index);
        if (model.isInIntensiveCare(question)) {
            model.removeQuestionFromIcu(question);
        } else {
            model.addQuestionToIcu(question);
        }
    }

    /**
     * A double-click jumps straight to the question under the pointer. A popup trigger first
     * selects the row under the pointer so the menu items act on it.
     */
    private void mouseEventPerfomed(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // jump directly without displaying the popup menu, once: pressed and released carry the count too
            if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                int index = list.locationToIndex(e.getPoint());
                jumpToQuestion(index);
            }
        } else if (e.isPopupTrigger()) {
            int index = list.locationToIndex(e.getPoint());
            list.setSelectedIndex(index);
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Stops the title timer; the field is then null, so this is meant to be called once when
     * leaving the evaluation.
     */
    public void closeDialog() {
        clock.stop();
        clock = null;
    }

    /**
     * Builds a new four-column row for every call: question number, result icon or dash, ICU
     * marker, and time taken.
     */
    private class QuestionReplyCellRenderer implements ListCellRenderer<QuestionTuple> {
        public Component getListCellRendererComponent(JList<? extends QuestionTuple> list, QuestionTuple value, int index, boolean isSelected, boolean cellHasFocus) {
            QuestionTuple tuple = value;
            Question question = tuple.question;
            Response response = tuple.reply;

            final JPanel cellRenderer = new JPanel(new GridLayout(1, 4));
            cellRenderer.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

            // Numbering is one-based, so list index 0 shows as question 1.
            JLabel label = new JLabel(TrainerTextResources.getString("EVALUATION_TEXT_QUESTION") + " " + (index + 1));
            label.setOpaque(false);
            label.setOpaque(false);

            final JLabel result;
            // A correct response shows the tick icon, an answered wrong one shows the cross, and
            // an unanswered one shows a dash nudged right by a 2-pixel border.
            if (response.isCorrect()) {
                result = new JLabel(new ImageIcon(TrainerMain.class.getResource(ICON_CORRECT_PATH)));
            } else if (response.isAnswered()) {
                result = new JLabel(new ImageIcon(TrainerMain.class.getResource(ICON_WRONG_PATH)));
            } else {
                result = new JLabel("-", JLabel.CENTER);
                result.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
            }

            JLabel icuLabel = new JLabel(model.isInIntensiveCare(question) ? "ICU" : "", JLabel.CENTER);

            // Time is shown when over 999 ms, when the question is answered, or in exam mode. An
            // unanswered question at 400 ms outside exam mode shows nothing, while one at 1500 ms
            // shows its time.
            final JLabel timeTaken = new JLabel((response.getTimeTaken() > 999 || response.isAnswered() || selectedQuestions.isExamMode())
                    ? Util.millisecondsTommss(response.getTimeTaken()) : "", JLabel.RIGHT);

            cellRenderer.add(label);
            cellRenderer.add(result);
            cellRenderer.add(icuLabel);
            cellRenderer.add(timeTaken);

            // The selection color is always set but only painted for selected rows, because
            // opacity follows isSelected.
            cellRenderer.setBackground(UIManager.getColor("List.selectionBackground"));
            cellRenderer.setOpaque(isSelected);
            if (isSelected) {
                label.setForeground(UIManager.getColor("List.selectionForeground"));
                result.setForeground(UIManager.getColor("List.selectionForeground"));
                icuLabel.setForeground(UIManager.getColor("List.selectionForeground"));
                timeTaken.setForeground(UIManager.getColor("List.selectionForeground"));
            }

            // The tooltip shows the full question text as HTML, justified when the justify-text
            // action's "trainer.selected" value is TRUE.
            String css = TrainerHtmlUtil.getDefaultCss(actionMap.get(TrainerFrame.Actions.JUSTIFY_TEXT).getValue("trainer.selected").equals(Boolean.TRUE));
            cellRenderer.setToolTipText(TrainerHtmlUtil.wrapInHtml(question.getText(), css));

            return cellRenderer;
        }
    }

    /**
     * Holds a question and the response captured for it when the list was built; the renderer
     * reads both fields directly.
     */
    private static class QuestionTuple {
        private Question question;
        private Response reply;

        private QuestionTuple(Question question, Response reply) {
            this.question = question;
            this.reply = reply;
        }
    }
}
