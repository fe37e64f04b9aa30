/*
 * Draws a round, clickable topic button as three concentric circles with a centered label on top,
 * all stacked in one StackPane whose width drives every radius. The two outer circles use the
 * given color at 30% opacity and the inner one uses it fully opaque, so their overlap shows as a
 * tinted border around a solid disc. Clicks on the inner disc or on the label run the supplied
 * action.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Runde, anklickbare Schaltfläche zur Auswahl eines Themas
 */
public class TopicSelector extends StackPane {

    /**
     * The middle circle is inset by half of this and the inner disc by all of it, so a width of
     * 100 gives radii of 50, 48.5 and 47.
     */
    private final double BORDER_WIDTH = 3;

    public TopicSelector(String topic, Color color, Runnable action) {
        double r = color.getRed();
        double g = color.getGreen();
        double b = color.getBlue();

        Circle ring1 = new Circle();
        ring1.radiusProperty().bind(widthProperty().divide(2));
        ring1.setFill(new Color(r, g, b, 0.3));

        Circle ring2 = new Circle();
        ring2.radiusProperty().bind(widthProperty().divide(2).subtract(BORDER_WIDTH / 2));
        ring2.setFill(new Color(r, g, b, 0.3));

        Circle ring3 = new Circle();
        ring3.radiusProperty().bind(widthProperty().divide(2).subtract(BORDER_WIDTH));
        ring3.setFill(color);
        ring3.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                action.run();
                // Consuming the click stops it from bubbling to this pane and its parents after
                // the action has run.
                event.consume();
            }
        });
        ring3.setCursor(Cursor.HAND);

        // Spaces around each slash let long topics wrap there, so "A/B" becomes "A / B". The
        // second replace turns "(A / P)" back into "(A/P)" so that it stays one token.
        Text txt = new Text(topic.replace("/", " / ").replace("(A / P)", "(A/P)"));
        txt.setTextAlignment(TextAlignment.CENTER);
        // The wrapping width follows 90% of this pane's max width, not its current width.
        txt.wrappingWidthProperty().bind(maxWidthProperty().multiply(0.9));
        txt.setFill(Color.web("#eee"));
        txt.setFont(Font.font("Arial", FontWeight.BOLD, 11));
        txt.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                action.run();
                event.consume();
            }
        });
        txt.setCursor(Cursor.HAND);

        getChildren().addAll(ring1, ring2, ring3, txt);
    }
}
