/*
 * Shows the score screen of one online quiz: a header with both players' pictures and names, one
 * framed box per round with coloured answer circles, and a closing status line or a button for the
 * next step. The constructor builds the header once and fills a scroll pane through
 * createOverview. As a registered StatusListener of the quiz, every status change reloads the
 * results on a background thread and then rebuilds the scroll content on the JavaFX thread. Every
 * way out of the screen (back, play round, select topic) first unregisters the listener, so a
 * screen that has been left is no longer rebuilt.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.HeaderWithBackbutton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OGButton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OnlineGameScrollPane;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.ProfileImage;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameResults;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;
import de.galdalio.trainer.onlinegame.entities.StatusListener;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultsOverview extends VBox implements StatusListener {

    private final OnlineGameQuiz quiz;
    private final OnlineGameMain onlineGame;
    private final OnlineGameContainer onlineGameContainer;
    /**
     * Created once and shared by the constructor and later status updates; createOverview replaces
     * its content on every rebuild.
     */
    private final OnlineGameScrollPane overview;

    private final static Logger logger = LoggerFactory.getLogger(ResultsOverview.class);

    public ResultsOverview(OnlineGameQuiz quiz, OnlineGameMain onlineGame, OnlineGameContainer onlineGameContainer) {
        this.quiz = quiz;
        this.onlineGame = onlineGame;
        this.onlineGameContainer = onlineGameContainer;

        this.getStylesheets().add("/de/galdalio/trainer/dialogs/onlineGame/online_game.css");
        // Registered before the screen is built, so any status change from here on triggers a
        // reload; each exit action below removes it again.
        quiz.addStatusListener(this);

        // Unregisters before switching to the dashboard, so later status changes no longer start
        // reloads for this hidden screen.
        Runnable backAction = () -> {
            quiz.removeStatusListener(this);
            this.onlineGameContainer.showDashboard();
        };
        this.getChildren().add(new HeaderWithBackbutton("Spielstand", backAction));
        this.getChildren().add(createResultsHeader());
        // Must be assigned before createOverview runs, because createOverview writes its result
        // into this pane.
        this.overview = new OnlineGameScrollPane();
        createOverview();
        // A Vvalue of 1 is the bottom end of the scroll range, where the newest round and the
        // status line or button are placed.
        this.overview.setVvalue(1);
        this.getChildren().add(this.overview);
        VBox.setVgrow(this.overview, Priority.ALWAYS);
    }

    /**
     * Reloads no matter which statuses changed. loadQuizResults runs on a new thread so the caller
     * is not held up by the load. The success callback hands createOverview to Platform.runLater
     * because the scene graph may only be changed on the JavaFX application thread. A failed load
     * only logs a warning and leaves the current view as it is.
     */
    @Override
    public void statusChanged(final OnlineGameQuiz quiz, final OnlineGameQuiz.QuizStatus oldStatus,
                              final OnlineGameQuiz.QuizStatus newStatus) {
        final Runnable successAction = () -> Platform.runLater(this::createOverview);
        final Runnable errorAction = () -> logger.warn("Error on renewing quiz results!");
        final Runnable updateAction = () -> onlineGame.loadQuizResults(quiz, successAction, errorAction);
        final Thread updateThread = new Thread(updateAction);
        updateThread.start();
    }

    /**
     * Builds three columns sized 45, 10 and 45 percent: profile user on the left, "vs" in the
     * centre, opponent on the right. Each side column holds the picture in row 0 and the name in
     * row 1.
     */
    private Node createResultsHeader() {
        GridPane resultsHeader = new GridPane();

        ColumnConstraints userNameConstraints = new ColumnConstraints();
        userNameConstraints.setHgrow(Priority.ALWAYS);
        userNameConstraints.setHalignment(HPos.CENTER);
        userNameConstraints.setPercentWidth(45);

        ColumnConstraints opponentNameConstraints = new ColumnConstraints();
        // Binding the opponent column to the user column keeps both sides identical, so changing
        // only the user column's settings changes both.
        opponentNameConstraints.hgrowProperty().bind(userNameConstraints.hgrowProperty());
        opponentNameConstraints.halignmentProperty().bind(userNameConstraints.halignmentProperty());
        opponentNameConstraints.percentWidthProperty().bind(userNameConstraints.percentWidthProperty());

        ColumnConstraints vsConstraints = new ColumnConstraints();
        vsConstraints.setHalignment(HPos.CENTER);
        vsConstraints.setPercentWidth(10);

        RowConstraints headerRowConstraints = new RowConstraints();
        headerRowConstraints.setValignment(VPos.CENTER);
        // With fill height off, children keep their preferred height and are centred vertically
        // instead of being stretched to the row height.
        headerRowConstraints.setFillHeight(false);

        resultsHeader.getColumnConstraints().addAll(userNameConstraints, vsConstraints, opponentNameConstraints);
        resultsHeader.getRowConstraints().add(headerRowConstraints);
        resultsHeader.getStyleClass().add("profile-header");
        resultsHeader.setPadding(new Insets(10, 0, 0, 0));

        Text vs = new Text("vs");

        HBox vsBox = new HBox(vs);
        vsBox.setAlignment(Pos.CENTER);
        GridPane.setMargin(vsBox, new Insets(0, 0, 10, 0));

        // Column 1, row 0, one column wide and two rows tall, so "vs" sits vertically between the
        // picture row and the name row.
        resultsHeader.add(vsBox, 1, 0, 1, 2);

        OnlineGameUser profileUser = onlineGame.getModel().getSettings().getProfileUser();
        resultsHeader.addColumn(0, new ProfileImage(profileUser), getUserName(profileUser));

        OnlineGameUser opponent = quiz.getOpponent();
        resultsHeader.addColumn(2, new ProfileImage(opponent), getUserName(opponent));

        return resultsHeader;
    }

    /**
     * Wraps the name in a centred HBox so the 5-pixel margin and the centring hold inside the grid
     * cell.
     */
    private static Node getUserName(OnlineGameUser user) {
        Text text = new Text(user.getUserName());
        text.setTextAlignment(TextAlignment.CENTER);
        text.getStyleClass().add("header-text");
        final HBox userNameBox = new HBox(text);
        HBox.setMargin(text, new Insets(5));
        userNameBox.setAlignment(Pos.CENTER);
        return userNameBox;
    }

    /**
     * Builds a fresh VBox each time and swaps it in with setContent, so repeated calls replace the
     * old rounds rather than adding to them. Rounds appear in the order getRounds returns them.
     * After them comes at most one status element chosen by the quiz status; an unfinished quiz in
     * a status other than the three handled here gets none.
     */
    private void createOverview() {
        VBox resultsContent = new VBox();
        resultsContent.setFillWidth(true);
        for (OnlineGameResults.OnlineGameResultsRound round : this.quiz.getResults().getRounds()) {
            resultsContent.getChildren().add(createRoundOverview(round));
        }

        if (this.quiz.isFinished()) {
            if (OnlineGameQuiz.QuizStatus.DRAW.equals(this.quiz.getStatus())) {
                resultsContent.getChildren().add(getStatusText("Unentschieden!"));
            } else {
                String userName;
                // Only a winner id equal to the profile user's id names the profile user; any
                // other value names the opponent.
                if (this.onlineGame.getModel().getSettings().getProfileUser().getId().equals(this.quiz.getResults().getWinnerId())) {
                    userName = this.onlineGame.getModel().getSettings().getProfileUser().getUserName();

                } else {
                    userName = this.quiz.getOpponent().getUserName();
                }
                String message = userName + " hat gewonnen!";
                resultsContent.getChildren().add(getStatusText(message));
            }
        } else if (this.quiz.getStatus() == OnlineGameQuiz.QuizStatus.ROUND_WAITING) {
            String message = quiz.getOpponent().getUserName() + " ist an der Reihe. Sie müssen warten.";
            resultsContent.getChildren().add(getStatusText(message));
        } else if (this.quiz.getStatus() == OnlineGameQuiz.QuizStatus.ROUND_PLAYING) {
            // Unregisters before handing the quiz to playRound, as the back action does.
            Runnable playAction = () -> {
                quiz.removeStatusListener(this);
                onlineGameContainer.playRound(quiz);
            };
            OGButton nextRoundButton = new OGButton("Nächste Runde", "Nächste Runde spielen", playAction);
            BorderPane nextRoundButtonPane = new BorderPane(nextRoundButton);
            BorderPane.setMargin(nextRoundButton, new Insets(20));
            resultsContent.getChildren().add(nextRoundButtonPane);
        } else if (this.quiz.getStatus() == OnlineGameQuiz.QuizStatus.SELECT_TOPIC) {
            // Uses the same button text as the ROUND_PLAYING case, but this action opens topic
            // selection instead of a round.
            Runnable selectAction = () -> {
                quiz.removeStatusListener(this);
                onlineGameContainer.selectTopic(quiz);
            };
            OGButton nextRoundButton = new OGButton("Nächste Runde", "Thema für die nächste Runde wählen", selectAction);
            BorderPane nextRoundButtonPane = new BorderPane(nextRoundButton);
            BorderPane.setMargin(nextRoundButton, new Insets(20));
            resultsContent.getChildren().add(nextRoundButtonPane);
        }

        this.overview.setContent(resultsContent);
    }

    /**
     * The 20-pixel margin on each side is why the wrap width is the pane width minus 40. For
     * example, a 300-pixel pane wraps the text at 260 pixels, so long names stay inside the pane.
     */
    private BorderPane getStatusText(final String message) {
        final Text statusText = new Text(message);
        statusText.setFont(Font.font("Arial, sans-serif", FontPosture.ITALIC, 14));
        statusText.setTextAlignment(TextAlignment.CENTER);
        final BorderPane statusPane = new BorderPane(statusText);
        BorderPane.setMargin(statusText, new Insets(20));
        statusText.wrappingWidthProperty().bind(statusPane.widthProperty().subtract(40));
        return statusPane;
    }

    /**
     * Each player's cell is a fixed 46-pixel "Spielt gerade" box when the player's status is
     * neither FINISHED nor SELECT_TOPIC, and the answer circles otherwise. The cell goes left if
     * the player's id is the profile user's id, and right otherwise; if several players map to one
     * side, the last one in getPlayers order wins. A round is drawn only when both sides got a
     * cell; otherwise it logs an error and returns an empty Pane.
     */
    private Node createRoundOverview(OnlineGameResults.OnlineGameResultsRound round) {
        Node playerResults = null;
        Node opponentResults = null;
        for (OnlineGameResults.OnlineGameResultsPlayer player : round.getPlayers()) {
            Node userResults;
            String userStatus = player.getUserStatus();
            if (!"FINISHED".equals(userStatus) && !"SELECT_TOPIC".equals(userStatus)) {
                Text text = new Text("Spielt gerade");
                text.setFont(Font.font("Arial, sans-serif", FontWeight.BOLD, 11));
                text.setTextAlignment(TextAlignment.CENTER);
                HBox box = new HBox(text);
                box.setAlignment(Pos.CENTER);
                box.setMinWidth(46);
                box.setMaxWidth(46);
                box.setMinHeight(30);
                // Binding the wrap width to the fixed 46-pixel box width makes the label break
                // onto two lines inside the box.
                text.wrappingWidthProperty().bind(box.widthProperty());
                userResults = box;
            } else {
                userResults = createUserResults(player.getQuestions());
            }
            if (player.getUserId().equals(onlineGame.getModel().getSettings().getProfileUser().getId())) {
                playerResults = userResults;
            } else {
                opponentResults = userResults;
            }
        }

        if (playerResults != null && opponentResults != null) {
            Label roundLabel = new Label("Runde " + round.getRoundNo());
            roundLabel.getStyleClass().add("round-label");
            Text subject = new Text(round.getTopicName());
            subject.setTextAlignment(TextAlignment.CENTER);
            BorderPane subjectPane = new BorderPane(subject);
            BorderPane.setMargin(subject, new Insets(3));
            // Shifts the topic down by a quarter of the round label's height, so a 20-pixel label
            // moves it 5 pixels down, clear of the label that overlaps the panel's top border.
            subjectPane.translateYProperty().bind(roundLabel.heightProperty().divide(4));
            // Subtracting 6 matches the 3-pixel margin on each side of the topic text.
            subject.wrappingWidthProperty().bind(subjectPane.widthProperty().subtract(6));
            subject.setFont(Font.font("Arial, sans-serif", 10));

            BorderPane resultsBoxPanel = new BorderPane();
            resultsBoxPanel.setLeft(playerResults);
            resultsBoxPanel.setCenter(subjectPane);
            resultsBoxPanel.setRight(opponentResults);
            resultsBoxPanel.setStyle("-fx-border-color: #bbd;" +
                    "-fx-border-width: 1px;" +
                    "-fx-border-style:solid");
            BorderPane.setMargin(playerResults, new Insets(5));
            BorderPane.setMargin(opponentResults, new Insets(5));

            StackPane.setAlignment(roundLabel, Pos.TOP_CENTER);
            StackPane.setMargin(roundLabel, new Insets(1, 0, 0, 0));

            // The panel is pushed 12 pixels down while the label stays at the top, so the label
            // overlaps the panel's upper border. The 2-pixel side margins are why the minimum
            // width below is the stack width minus 4.
            StackPane.setMargin(resultsBoxPanel, new Insets(12, 2, 0, 2));
            StackPane.setAlignment(resultsBoxPanel, Pos.BOTTOM_CENTER);

            // The label is added after the panel, so it is drawn on top of the border it overlaps.
            StackPane roundOverviewStack = new StackPane(resultsBoxPanel, roundLabel);
            resultsBoxPanel.minWidthProperty().bind(roundOverviewStack.widthProperty().subtract(4));

            return roundOverviewStack;
        } else {
            logger.error("Could not create results");
            return new Pane();
        }
    }

    /**
     * Lays circles out three per row in answer order: index 4 gives row 4/3 = 1 and column 4%3 =
     * 1, and six questions fill two rows of three. Correct answers are green and all others red;
     * an empty array yields an empty grid.
     */
    private GridPane createUserResults(OnlineGameResults.OnlineGameResultsQuestion[] questions) {
        GridPane gridPane = new GridPane();
        gridPane.setHgap(2);
        gridPane.setVgap(2);
        int index = 0;
        for (OnlineGameResults.OnlineGameResultsQuestion question : questions) {
            Paint fill = question.isCorrect() ? Color.GREEN : Color.RED;
            int row = index / 3;
            int column = index % 3;
            gridPane.add(new Circle(7, fill), column, row);
            index++;
        }

        return gridPane;
    }
}
