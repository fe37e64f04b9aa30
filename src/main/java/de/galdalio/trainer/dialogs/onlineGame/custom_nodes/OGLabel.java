/*
 * Shows a caption as centered, dark gray, 12 pt text on a rounded, lavender-tinted background.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

public class OGLabel extends TextFlow {
    public OGLabel(String caption){
        Text text = new Text(caption);
        text.setFill(Color.web("#333"));
        text.setFont(Font.font("Arial, sans-serif", 12));
    
        this.getChildren().add(text);
        this.setTextAlignment(TextAlignment.CENTER);
        // The padding is 3 px above and below and 7 px left and right, and the radius rounds the
        // background's corners.
        this.setStyle("-fx-background-radius: 10; -fx-background-color: #bbd; -fx-padding: 3 7 3 7");
    }
}
