/*
 * Builds one row of the quiz list: a marker dot and the opponent's picture on the left, the
 * opponent's name and a status sentence in the middle, and action buttons on the right chosen by
 * the quiz status. Each button passes the quiz to a container method. The row listens for status
 * changes on the quiz and rebuilds all its contents through init, so the layout always follows the
 * latest status.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.StatusListener;

import java.util.ArrayList;
import java.util.Collection;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizListItemView extends BorderPane {
    private final OnlineGameQuiz quiz;
    private final OnlineGameContainer ogc;

    private static final Logger logger = LoggerFactory.getLogger(QuizListItemView.class);

    public QuizListItemView(OnlineGameQuiz quiz, OnlineGameContainer ogc) {
        this.quiz = quiz;
        this.ogc = ogc;

        // Each status change triggers a full rebuild, queued on the JavaFX thread.
        this.quiz.addStatusListener(new StatusListener() {
            @Override
            public void statusChanged(OnlineGameQuiz quiz, OnlineGameQuiz.QuizStatus oldStatus, OnlineGameQuiz.QuizStatus newStatus) {
                logger.info("Received status change. Reinit infos.");
                Platform.runLater(() -> { init(); });
            }
        });

        init();
    }

    /**
     * Can run again and again: setLeft and setCenter replace the previous nodes, so a rebuild does
     * not stack content. The width bindings chain from this row's minimum width, which
     * QuizListView binds to the list's.
     */
    private void init() {
        this.setMinHeight(70);

        // Creates the 'Your turn' circle to indicate if the player has to play
        final Circle yourTurnCircle = new Circle(5, Color.web("#55c"));
        // The dot shows only for statuses where the user has to act: INVITATION, ACCEPTED,
        // SELECT_TOPIC and ROUND_PLAYING.
        yourTurnCircle.setVisible(
                OnlineGameQuiz.QuizStatus.INVITATION.equals(quiz.getStatus()) ||
                        OnlineGameQuiz.QuizStatus.ACCEPTED.equals(quiz.getStatus()) ||
                        OnlineGameQuiz.QuizStatus.SELECT_TOPIC.equals(quiz.getStatus()) ||
                        OnlineGameQuiz.QuizStatus.ROUND_PLAYING.equals(quiz.getStatus())
        );

        HBox headerLeft = new HBox(5.0, yourTurnCircle, new ProfileImage(quiz.getOpponent()));
        headerLeft.setPadding(new Insets(0, 5, 0, 5));
        headerLeft.setAlignment(Pos.CENTER);
        this.setLeft(headerLeft);

        BorderPane center = new BorderPane();
        // The center gets the row's minimum width minus the left box; for example, a 400 px row
        // with a 70 px left box leaves 330 px.
        center.minWidthProperty().bind(this.minWidthProperty().subtract(headerLeft.widthProperty()));
        center.minHeightProperty().bind(this.minHeightProperty());

        // Only the width of right is used. When there are no buttons, an empty Region that is
        // never laid out and has zero width is used, so the text-width subtraction below still has
        // a width to bind to.
        Region right;
        Collection<Button> buttons = generateButtons();
        if (!buttons.isEmpty()) {
            HBox headerRight = new HBox(10);
            headerRight.getChildren().addAll(buttons);
            headerRight.setPadding(new Insets(0, 5, 0, 5));
            headerRight.minHeightProperty().bind(this.minHeightProperty());
            headerRight.setAlignment(Pos.CENTER);
            center.setRight(headerRight);
            right = headerRight;
        } else {
            right = new Region();
        }

        VBox textPane = new VBox();
        textPane.minWidthProperty().bind(center.minWidthProperty().subtract(right.widthProperty()));
        textPane.setAlignment(Pos.CENTER_LEFT);

        Text headerText = new Text(quiz.getOpponent().getUserName());
        headerText.setFont(Font.font("Arial", FontWeight.BOLD, 13));
        textPane.getChildren().add(headerText);

        String subText = generateStatusText(quiz);
        // Statuses that map to null add no second line; the name still shows.
        if (subText != null && !subText.isEmpty()) {
            Text bodyText = new Text(subText);
            bodyText.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
            bodyText.setFill(Color.web("#555"));
            // Wraps the status sentence at the text pane's minimum width, so long messages break
            // onto new lines instead of widening the row.
            bodyText.wrappingWidthProperty().bind(textPane.minWidthProperty());
            textPane.getChildren().add(bodyText);
        }

        center.setCenter(textPane);

        this.setCenter(center);

    }

    /**
     * Maps each status to a German sentence; statuses without a case return null.
     */
    private String generateStatusText(OnlineGameQuiz quiz) {
        switch (quiz.getStatus()) {
            case PENDING -> { return quiz.getOpponent().getUserName() + " hat Ihre Einladung angenommen."; }
            case ACCEPTED -> { return "Sie haben die Einladung angenommen."; }
            case REJECTED -> { return "Die Einladung wurde abgelehnt."; }
            case SELECT_TOPIC -> { return "Wählen Sie ein Thema für die nächste Runde!"; }
            case STARTED -> { return "Das Spiel wurde gestartet."; }
            case FINISHED -> { return "Das Spiel ist beendet."; }
            case ROUND_PLAYING -> { return quiz.getOpponent().getUserName() + " wartet auf Ihr Spiel."; }
            case ROUND_WAITING -> { return quiz.getOpponent().getUserName() + " spielt gerade."; }
            case INVITATION -> { return "Sie wurden von " + quiz.getOpponent().getUserName() + " eingeladen."; }
            case INVITATION_SENT -> { return "Sie haben " + quiz.getOpponent().getUserName() + " eingeladen."; }
            case WON -> { return "Sie haben gewonnen."; }
            case LOST -> { return "Sie haben verloren."; }
            case DRAW -> { return "Unentschieden."; }
            case SUBMITTING_DATA -> { return "Warte auf Antwort vom Server."; }
            default -> { return null; }
        }
    }

    /**
     * Returns an empty list for statuses without a case, such as PENDING, REJECTED, STARTED,
     * INVITATION_SENT and SUBMITTING_DATA; init then adds no right-hand box.
     */
    private Collection<Button> generateButtons() {
        ArrayList<Button> buttons = new ArrayList<>();

        switch (quiz.getStatus()) {
            // An invitation gets two buttons in this order: accept, then the shared X reject
            // button.
            case INVITATION -> {
                Runnable acceptInvitationRunnable = () -> ogc.acceptInvitation(quiz);
                buttons.add(new OGButton("Ja", "Einladung annehmen", acceptInvitationRunnable));

                Runnable rejectInvitationRunnable = () -> ogc.rejectInvitation(quiz);
                buttons.add(OGButton.generateRejectButton("Einladung ablehnen", rejectInvitationRunnable));
            }
            case ACCEPTED -> {
                Runnable startQuizRunnable = () -> ogc.startQuiz(quiz);
                buttons.add(new OGButton("Start", "Spiel starten", startQuizRunnable));
            }
            case WON, LOST, DRAW, FINISHED -> {
                Runnable showQuizRunnable = () -> ogc.showQuizResults(quiz);
                buttons.add(new OGButton("Ergebnisse", "Ergebnisse des Spiels anzeigen.", showQuizRunnable));
            }
            case ROUND_PLAYING -> {
                Runnable playRoundRunnable = () -> ogc.playRound(quiz);
                buttons.add(new OGButton("Spielen", "Nächste Runde spielen", playRoundRunnable));
            }
            case SELECT_TOPIC -> {
                Runnable selectTopicRunnable = () -> ogc.selectTopic(quiz);
                buttons.add(new OGButton("Spielen", "Thema für die nächste Runde wählen", selectTopicRunnable));
            }
            // While the opponent plays, the same results view as for finished games is offered
            // under a different label.
            case ROUND_WAITING -> {
                Runnable showQuizRunnable = () -> ogc.showQuizResults(quiz);
                buttons.add(new OGButton("Spielstand", "Ergebnisse der letzten Runde(n) anzeigen.", showQuizRunnable));
            }
        }

        return buttons;
    }

}
