/*
 * Shows one quiz topic's questions one at a time and grades each answer on the spot, stacking a
 * timed question view on this pane. The constructor calls showQuestion, which rebuilds the whole
 * center from the question at currentQuestionIndex: the question body and answer controls on the
 * left, and a running clock, an answer button and a next button on the right. answerQuestion
 * grades the current controls, appends a result and then, on the FX thread, colors the answers,
 * stops the clock and overlays the question's comment. The next button answers the question if
 * needed and then either moves to the next index or calls submitRound, which reports the collected
 * results and total time to the container.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.HeaderWithBackbutton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OGButton;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.onlinegame.entities.OnlineGameAnswer;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuestion;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuestionResult;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameTopic;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.codefx.libfx.control.webview.WebViewHyperlinkListener;
import org.codefx.libfx.control.webview.WebViews;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayRound extends BorderPane {

    private static final Color COLOR_CORRECT = Color.rgb(GaldalioGlobals.CORRECT_COLOR.getRed(), GaldalioGlobals.CORRECT_COLOR.getGreen(), GaldalioGlobals.CORRECT_COLOR.getBlue());
    private static final Color COLOR_WRONG = Color.rgb(GaldalioGlobals.WRONG_COLOR.getRed(), GaldalioGlobals.WRONG_COLOR.getGreen(), GaldalioGlobals.WRONG_COLOR.getBlue());
    /**
     * Per-question limit of 120000 ms; the clock answers the question by itself once it is
     * reached, and a recorded time never exceeds it.
     */
    private static final long MAX_QUESTION_TIME = TimeUnit.MINUTES.toMillis(2);

    /**
     * Formats a millisecond count as minutes and seconds, e.g. 75000 becomes "1:15"; in UTC, so
     * that no time zone offset shifts the count.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("m:ss");

    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final OnlineGameQuiz quiz;
    private OnlineGameTopic topic;
    private final OnlineGameMain onlineGame;
    private final OnlineGameContainer ogc;

    private final ToggleGroup radioGroup = new ToggleGroup();
    private final ArrayList<CheckBox> checkboxGroup = new ArrayList<>();

    /**
     * One entry per answered question of this round; it serves both as the "already answered"
     * marker and as the data sent by submitRound.
     */
    private final ArrayList<OnlineGameQuestionResult> results = new ArrayList<>();
    private int currentQuestionIndex = 0;

    /**
     * Set when a question is shown and read by the clock and by answerQuestion to work out elapsed
     * milliseconds.
     */
    private long questionStartTime;
    /**
     * Sum of the capped per-question times in milliseconds, sent as a decimal string on submit.
     */
    private long timeTakenTotal = 0;

    private final HyperlinkListener hyperlinkListener;

    /**
     * Kept in a field so answerQuestion can stack the comment view over the answer button in this
     * pane.
     */
    private StackPane commentedAnswerPane;
    private Label timeLabel;
    /**
     * A new timeline is built for every question and stopped when that question is answered.
     */
    private Timeline questionTimeTakenTimeline;

    private static final Logger logger = LoggerFactory.getLogger(PlayRound.class);

    public PlayRound(OnlineGameQuiz quiz, OnlineGameTopic topic, OnlineGameMain onlineGame, OnlineGameContainer ogc, HyperlinkListener hyperlinkListener) {
        this.quiz = quiz;
        this.topic = topic;
        this.onlineGame = onlineGame;
        this.ogc = ogc;
        this.hyperlinkListener = hyperlinkListener;

        this.getStylesheets().add("/de/galdalio/trainer/dialogs/onlineGame/online_game.css");

        this.currentQuestionIndex = 0;
        // Going back only shows the dashboard; no results are submitted.
        Runnable backAction = () -> {
            this.ogc.showDashboard();
        };

        this.setTop(new HeaderWithBackbutton(topic.getName(), backAction));

        this.showQuestion();
    }

    /**
     * Rebuilds the whole center for the current index, so the answer controls, clock and buttons
     * are always fresh for each question.
     */
    private void showQuestion() {
        // Must be set before the panes are built, because the clock timeline started in
        // createTimeTakenPane measures from it.
        this.questionStartTime = System.currentTimeMillis();

        // Divide screen into 2 regions
        Region leftPane = createLeftPanes();
        Region rightPane = createRightPanes();
        HBox allViews = new HBox(leftPane, rightPane);

        // Both halves take half of the row width each.
        leftPane.prefWidthProperty().bind(allViews.widthProperty().multiply(0.5));
        rightPane.prefWidthProperty().bind(allViews.widthProperty().multiply(0.5));

        this.setCenter(allViews);
    }

    private Region createLeftPanes() {
        Region questionPane = createQuestionPane();
        questionPane.getStyleClass().add("region");
        questionPane.getStyleClass().add("border-bottom-right");

        Node answerPane = createAnswersPane();
        answerPane.getStyleClass().add("region");
        answerPane.getStyleClass().add("border-right");
        answerPane.getStyleClass().add("rounded-bottom-left");
        VBox.setVgrow(answerPane, Priority.ALWAYS);

        VBox vb = new VBox(questionPane, answerPane);
        // The question body takes half the height; the answers pane grows into the rest.
        questionPane.prefHeightProperty().bind(vb.heightProperty().multiply(.5));

        return vb;
    }

    private Region createQuestionPane() {
        Region webView = createWebView(this.getCurrentQuestion().getBody());
        webView.prefWidthProperty().bind(this.widthProperty().multiply(0.33));

        return webView;
    }

    private Node createAnswersPane() {
        OnlineGameQuestion question = this.getCurrentQuestion();

        VBox answerBox = new VBox(5);
        // Both groups are emptied so grading in answerQuestion only sees the controls of the
        // question now shown.
        this.radioGroup.getToggles().clear();
        this.checkboxGroup.clear();
        // More than one correct answer gives check boxes; one or none gives radio buttons, of
        // which only one can be picked.
        boolean multipleCorrects = hasMultipleCorrectAnswers(question);
        int currentAnswerCharIndex = 0;
        for (OnlineGameAnswer answer : question.getAnswers()) {
            currentAnswerCharIndex++;
            // Labels answers by position: the first gets "A) ", the third "C) ".
            String title = (char) ('A' + currentAnswerCharIndex - 1) + ") ";
            title += answer.getTitle();

            ButtonBase answerControl;
            if (multipleCorrects)
                answerControl = new CheckBox(title);
            else
                answerControl = new RadioButton(title);

            answerControl.setTooltip(this.createTooltip(title));
            // The answer object rides on the control so answerQuestion and the coloring can read
            // its correctness.
            answerControl.setUserData(answer);

            answerControl.setWrapText(true);
            answerControl.setFont(Font.font("Arial", FontWeight.NORMAL, 13));

            answerBox.getChildren().add(answerControl);

            if (multipleCorrects) {
                CheckBox checkBox = (CheckBox) answerControl;
                this.checkboxGroup.add(checkBox);
            } else {
                ((RadioButton) answerControl).setToggleGroup(this.radioGroup);
            }
        }

        answerBox.setAlignment(Pos.CENTER_LEFT);
        answerBox.setPadding(new Insets(10, 10, 10, 10));

        VBox vb = new VBox(answerBox);
        vb.setAlignment(Pos.CENTER_LEFT);
        return vb;
    }

    /**
     * Right half: clock on top, answer button and later the comment in the center, the next or
     * finish button at the bottom.
     */
    private Region createRightPanes() {
        Node commentedAnswerPane = createCommentedAnswerPane();
        commentedAnswerPane.getStyleClass().add("region");
        commentedAnswerPane.getStyleClass().add("border-bottom");

        BorderPane commentedAnswerAndNextPane = new BorderPane(commentedAnswerPane);

        Node timeTakenPane = createTimeTakenPane();
        timeTakenPane.getStyleClass().add("region");
        timeTakenPane.getStyleClass().add("border-bottom");

        commentedAnswerAndNextPane.setTop(timeTakenPane);

        HBox nextPane = createNextButton();
        nextPane.getStyleClass().add("region");
        nextPane.getStyleClass().add("no-border");
        nextPane.getStyleClass().add("rounded-bottom-right");

        commentedAnswerAndNextPane.setBottom(nextPane);

        commentedAnswerAndNextPane.prefWidthProperty().bind(this.widthProperty().multiply(0.33));

        return commentedAnswerAndNextPane;
    }

    private Node createTimeTakenPane() {
        this.timeLabel = new Label();
        this.setTimeTaken(0);

        Font labelFont = Font.font("Arial", FontWeight.BOLD, 14);
        this.timeLabel.setFont(labelFont);

        // Ticks every 333 ms; below the limit it refreshes the label, and at or beyond 120000 ms
        // it turns the label red and answers the question with whatever is selected.
        this.questionTimeTakenTimeline = new Timeline(
            new KeyFrame(Duration.millis(333), (evt) -> {
                long timeTaken = System.currentTimeMillis() - this.questionStartTime;
                if (timeTaken >= PlayRound.MAX_QUESTION_TIME) {
                    this.timeLabel.setTextFill(Color.RED);
                    // Later ticks before the timeline is stopped reach answerQuestion again, which
                    // returns early because a result is already recorded.
                    this.answerQuestion();
                } else {
                    this.setTimeTaken(timeTaken);
                }
            })
        );
        this.questionTimeTakenTimeline.setCycleCount(Animation.INDEFINITE);
        this.questionTimeTakenTimeline.play();

        HBox timePane = new HBox(this.timeLabel);
        timePane.setAlignment(Pos.CENTER);
        HBox.setMargin(this.timeLabel, new Insets(10));
        return timePane;
    }

    private void setTimeTaken(long timeTaken) {
        this.timeLabel.setText(TIME_FORMAT.format(timeTaken));
    }

    private Region createCommentedAnswerPane() {
        this.commentedAnswerPane = new StackPane();

        // Answering does not advance; the player sees the colored answers and the comment, then
        // uses the next button.
        OGButton answerButton = new OGButton("Antworten", "Diese Frage beantworten", this::answerQuestion);

        HBox buttonBox = new HBox(answerButton);
        buttonBox.setAlignment(Pos.CENTER);

        this.commentedAnswerPane.getChildren().addAll(buttonBox);

        this.commentedAnswerPane.prefWidthProperty().bind(this.widthProperty().multiply(0.33));
        return this.commentedAnswerPane;
    }

    private Region createWebView(String html) {
        WebView webView = new WebView();
        // Link clicks in the page are passed to the listener given to the constructor, only for
        // activated events.
        WebViews.addHyperlinkListener(webView, WebViewHyperlinkListener.fromHyperlinkListener(this.hyperlinkListener, true), HyperlinkEvent.EventType.ACTIVATED);
        webView.getEngine().loadContent(createHtmlLayout(html));

        return new HBox(webView);
    }

    /**
     * Wraps an HTML fragment in a full UTF-8 page with fixed styling; the fragment is inserted as
     * is inside a div.
     */
    private static String createHtmlLayout (String html) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html><head>");
        sb.append("<meta charset=\"UTF-8\">");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
        sb.append("<style>");
        sb.append("a {color: rgb(0,154,205);} ");
        sb.append("body {background-color: #eee; ");
        sb.append("     font-family: Arial, Sans-serif; ");
        sb.append("font-weight: normal; font-size: 11pt; ");
        sb.append("      color: #222;}");
        sb.append("</style>");
        sb.append("</head><body><div id=\"mydiv\">");
        sb.append(html);
        sb.append("</div></body></html>");
        return sb.toString();
    }

    private Tooltip createTooltip(String title) {
        Tooltip tooltip = new Tooltip(title);
        tooltip.setFont(Font.font(14));
        tooltip.setMaxWidth(300);
        tooltip.setWrapText(true);

        return tooltip;
    }

    private boolean hasMultipleCorrectAnswers(OnlineGameQuestion question) {
        int correctAnswerCount = 0;
        for (OnlineGameAnswer answer : question.getAnswers())
            if (answer.isCorrect())
                correctAnswerCount++;

        // Counts correct answers; e.g. two correct out of four gives true.
        return correctAnswerCount > 1;
    }

    private OnlineGameQuestion getCurrentQuestion() {
        return this.topic.getQuestions()[this.currentQuestionIndex];
    }

    /**
     * Grades the controls of the current question, records a result, then schedules the visual
     * feedback and time tally on the FX thread; called by the answer button, the next button and
     * the timeout.
     */
    private void answerQuestion() {
        OnlineGameQuestion currentQuestion = this.getCurrentQuestion();
        // Guards against grading the same question twice, which would add a second result and
        // count it again on submit.
        if (this.isCurrentQuestionAnswered()) {
            logger.warn("Tried to answer question although already answered! Canceling...");
            return;
        }

        boolean answeredCorrectly;
        // With check boxes the answer counts only if every box matches its answer: e.g. with A and
        // C correct, ticking just A, or A, B and C, gives false.
        if (this.hasMultipleCorrectAnswers(currentQuestion)) {
            answeredCorrectly = true;
            for (CheckBox checkbox : this.checkboxGroup) {
                OnlineGameAnswer selectedAnswer = (OnlineGameAnswer) checkbox.getUserData();
                if (
                    (selectedAnswer.isCorrect() && !checkbox.isSelected()) ||
                    (!selectedAnswer.isCorrect() && checkbox.isSelected())
                ) {
                    // One of the checkboxes are wrong! (selected but not correct, not selected but correct)
                    answeredCorrectly = false;
                }
            }
        } else {
            // Nothing selected after a timeout or a direct click on next counts as wrong.
            if (this.radioGroup.getSelectedToggle() != null) {
                OnlineGameAnswer selectedAnswer = (OnlineGameAnswer)this.radioGroup.getSelectedToggle().getUserData();
                answeredCorrectly = selectedAnswer.isCorrect();
            } else {
                // No answer was selected, answer wrong by default
                answeredCorrectly = false;
            }
        }

        // The third argument is passed as an empty string.
        OnlineGameQuestionResult questionResult = new OnlineGameQuestionResult(currentQuestion.getId(), answeredCorrectly, "");
        this.results.add(questionResult);

        // Correct answers are marked whether picked or not; a wrong answer is marked only if the
        // player selected it. All controls are then locked against mouse and keyboard.
        Platform.runLater(() -> {
            // Color correct answers green and wrong ones red

            if (hasMultipleCorrectAnswers(currentQuestion)) {
                for (CheckBox checkbox : this.checkboxGroup) {
                    // Set color of checkboxes
                    OnlineGameAnswer answer = (OnlineGameAnswer) checkbox.getUserData();

                    if (answer.isCorrect()) {
                        // This was correct
                        checkbox.getStyleClass().add("correct");
                    } else {
                        if (checkbox.isSelected()) {
                            checkbox.getStyleClass().add("incorrect");
                        }
                    }
                    checkbox.setMouseTransparent(true);
                    checkbox.setFocusTraversable(false);
                }

            } else {
                for (Toggle toggle : this.radioGroup.getToggles()) {
                    // Set color of radio buttons
                    RadioButton radioButton = (RadioButton) toggle;
                    OnlineGameAnswer answer = (OnlineGameAnswer) radioButton.getUserData();

                    if (answer.isCorrect()) {
                        // This was correct
                        radioButton.getStyleClass().add("correct");
                    } else {
                        if (radioButton.isSelected()) {
                            radioButton.getStyleClass().add("incorrect");
                        }
                    }
                    radioButton.setMouseTransparent(true);
                    radioButton.setFocusTraversable(false);
                }

            }

            // Visualize time taken for this answer
            this.questionTimeTakenTimeline.stop();
            // Caps the elapsed time at the limit, so a timeout adds exactly 120000 ms to the
            // total.
            long questionTimeTaken = Math.min(PlayRound.MAX_QUESTION_TIME, (System.currentTimeMillis() - this.questionStartTime));
            this.timeTakenTotal += questionTimeTaken;
            this.setTimeTaken(questionTimeTaken);

            // Show comment
            Region commentWebView = createWebView(currentQuestion.getComment());
            commentWebView.prefWidthProperty().bind(this.widthProperty().multiply(0.33));

            // Added after the button box in the stack pane, so the comment is drawn over the
            // answer button.
            this.commentedAnswerPane.getChildren().add(commentWebView);
        });
    }

    private HBox createNextButton() {
        // With 5 questions, indices 0 to 3 get "Weiter" and index 4 gets the finish button.
        int maxQuestionIndex = this.topic.getQuestionCount() - 1;

        String title;
        String tooltipText;
        Runnable action;

        if (this.currentQuestionIndex < maxQuestionIndex) {
            // There are more questions
            title = "Weiter";
            tooltipText = "nächste Frage anzeigen";
            action = () -> {
                this.currentQuestionIndex++;
                this.showQuestion();
            };

        } else {
            title = "Runde abschließen";
            tooltipText = "Diese Runde abschließen";
            action = () -> {this.submitRound();};
        }

        // The follow-up action is posted with runLater after answerQuestion has posted its own
        // feedback task; those tasks run in posting order, so the time total is updated and the
        // old clock stopped before the next question is built or the round is submitted.
        Runnable answerAndContinue = () -> {
            if (!this.isCurrentQuestionAnswered())
                this.answerQuestion();
            Platform.runLater(() -> action.run());
        };

        OGButton button = new OGButton(title, tooltipText, answerAndContinue);
        HBox hb = new HBox(button);
        hb.setMinHeight(50);
        hb.setAlignment(Pos.CENTER);
        return hb;
    }

    /**
     * Linear search of the results by question id, compared with equals.
     */
    private boolean isCurrentQuestionAnswered() {
        OnlineGameQuestion question = this.getCurrentQuestion();
        for (OnlineGameQuestionResult result : this.results)
            if (result.getQuestionId().equals(question.getId()))
                return true;

        return false;
    }

    /**
     * Only questions answered in this round are counted; correct plus wrong equals the number of
     * results.
     */
    public void submitRound() {
        int roundNo = this.topic.getRoundNo();
        int correctAnswers = 0;
        int wrongAnswers = 0;

        for(OnlineGameQuestionResult resultOfQuestion : this.results) {
            if (resultOfQuestion.isCorrect())
                correctAnswers++;
            else
                wrongAnswers++;
        }

        OnlineGameQuestionResult[] resultsArray = this.results.toArray(new OnlineGameQuestionResult[this.results.size()]);

        // Total milliseconds as a plain decimal string.
        String timeTaken = Long.valueOf(this.timeTakenTotal).toString();

        this.ogc.submitRound(this.quiz, roundNo, timeTaken, correctAnswers, wrongAnswers, resultsArray);
    }
}
