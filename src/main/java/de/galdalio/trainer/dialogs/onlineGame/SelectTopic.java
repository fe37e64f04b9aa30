/*
 * Lets the player pick the topic of the next round from three offered topics, each drawn as a
 * coloured TopicSelector. Clicking one passes the quiz and that topic to the container's
 * playRound, and the back button returns to the dashboard. Below the choices sit fixed hints on
 * game length and on the time limit for a round.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.HeaderWithBackbutton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.TopicSelector;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameTopic;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class SelectTopic extends BorderPane {

    private final OnlineGameQuiz quiz;
    private final List<OnlineGameTopic> topics;
    private final OnlineGameContainer onlineGameContainer;

    public SelectTopic(OnlineGameQuiz quiz, List<OnlineGameTopic> topics, OnlineGameContainer onlineGameContainer) {
        this.quiz = quiz;
        this.topics = topics;
        this.onlineGameContainer = onlineGameContainer;
        final Runnable backAction = () -> this.onlineGameContainer.showDashboard();
        this.setTop(new HeaderWithBackbutton("Bitte wählen Sie ein Thema", backAction));

        Pane centerPane = createTopicsPane();
        centerPane.maxWidthProperty().bind(this.maxWidthProperty());
        this.setCenter(centerPane);

        Text hintHeader = new Text("Hinweise:");
        final HBox hintHeaderPane = new HBox(hintHeader);
        hintHeaderPane.setAlignment(Pos.CENTER);
        Text durationHint = new Text("- Spieldauer: 4 Runden je 6 Fragen.");
        Text timeLimitHint = new Text("- Wenn ein/e Spieler/in die Runde innerhalb von 48 Stunden nicht abgeschlossen hat, " +
                "dann verliert er/sie das Spiel.");
        double margin = 9;
        // The wrap width is the screen width minus twice the 9-pixel margin of the hint box, so
        // the long rule wraps instead of widening the screen.
        timeLimitHint.wrappingWidthProperty().bind(this.widthProperty().subtract(margin * 2));
        VBox hintPane = new VBox(5, hintHeaderPane, durationHint, timeLimitHint);
        this.setBottom(hintPane);
        BorderPane.setMargin(hintPane, new Insets(margin));
    }

    /**
     * Needs at least three topics, because List.get throws IndexOutOfBoundsException on a shorter
     * list; topics after the third are not shown. Each selector is a square whose side is 45
     * percent of the pane width. The first sits centred above the pane's vertical middle, and the
     * other two sit side by side below it, 7 pixels either side of the centre line. For a 400×500
     * pane the side is 180: first at x 110, y 70; second at x 13, y 250; third at x 207, y 250.
     */
    private Pane createTopicsPane() {
        OnlineGameTopic firstTopic = topics.get(0);
        TopicSelector firstTopicSelector = new TopicSelector(firstTopic.getName(),
                Color.rgb(238, 92, 66),
                getTopicSelectedAction(firstTopic)
        );
        OnlineGameTopic secondTopic = topics.get(1);
        TopicSelector secondTopicSelector = new TopicSelector(secondTopic.getName(),
                Color.rgb(0, 205, 102),
                getTopicSelectedAction(secondTopic)
        );
        OnlineGameTopic thirdTopic = topics.get(2);
        TopicSelector thirdTopicSelector = new TopicSelector(thirdTopic.getName(),
                Color.rgb(0, 154, 205),
                getTopicSelectedAction(thirdTopic)
        );

        Pane pane = new Pane(firstTopicSelector, secondTopicSelector, thirdTopicSelector);
        pane.maxWidthProperty().bind(this.widthProperty());

        firstTopicSelector.prefWidthProperty().bind(pane.widthProperty().multiply(0.45));
        // Binding the preferred height to the preferred width keeps each selector square.
        firstTopicSelector.prefHeightProperty().bind(firstTopicSelector.prefWidthProperty());
        firstTopicSelector.maxWidthProperty().bind(pane.widthProperty().multiply(0.45));
        firstTopicSelector.maxHeightProperty().bind(firstTopicSelector.maxWidthProperty());
        firstTopicSelector.layoutYProperty().bind(pane.heightProperty().divide(2).subtract(firstTopicSelector.prefHeightProperty()));
        firstTopicSelector.layoutXProperty().bind(pane.widthProperty().divide(2).subtract(firstTopicSelector.widthProperty().divide(2)));

        secondTopicSelector.prefWidthProperty().bind(pane.widthProperty().multiply(0.45));
        secondTopicSelector.prefHeightProperty().bind(secondTopicSelector.prefWidthProperty());
        secondTopicSelector.maxWidthProperty().bind(pane.widthProperty().multiply(0.45));
        secondTopicSelector.maxHeightProperty().bind(secondTopicSelector.maxWidthProperty());
        secondTopicSelector.layoutXProperty().bind((pane.widthProperty().divide(2).subtract(secondTopicSelector.widthProperty())).subtract(7));
        secondTopicSelector.layoutYProperty().bind(pane.heightProperty().divide(2));

        thirdTopicSelector.prefWidthProperty().bind(pane.widthProperty().multiply(0.45));
        thirdTopicSelector.prefHeightProperty().bind(thirdTopicSelector.prefWidthProperty());
        thirdTopicSelector.maxWidthProperty().bind(pane.widthProperty().multiply(0.45));
        thirdTopicSelector.maxHeightProperty().bind(thirdTopicSelector.maxWidthProperty());
        thirdTopicSelector.layoutXProperty().bind(pane.widthProperty().divide(2).add(7));
        thirdTopicSelector.layoutYProperty().bind(pane.heightProperty().divide(2));

        return pane;
    }

    /**
     * Each topic gets its own closure, so a click plays exactly the topic that selector shows.
     */
    private Runnable getTopicSelectedAction(OnlineGameTopic topic) {
        return () -> onlineGameContainer.playRound(quiz, topic);
    }
}
