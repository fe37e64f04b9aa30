/*
 * Page showing one message as bold, centered, wrapped text on a mostly opaque white background.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class ErrorPage extends BorderPane {

    public ErrorPage(String message) {
        super();
        this.getStylesheets().add("/de/galdalio/trainer/dialogs/galdalio_internal_frame.css");
        this.getStyleClass().addAll("kif_content", "kif_content_with_title");
        this.setStyle("-fx-background-color: rgba(255, 255, 255, 0.9)");
        Text text = new Text(message);
        text.setTextAlignment(TextAlignment.CENTER);
        // The wrap width is 60 less than the page width, matching the 30 px margin on each side. A
        // 400 px page wraps text at 340 px.
        text.wrappingWidthProperty().bind(this.widthProperty().subtract(60));
        text.setFont(Font.font("Arial, sans-serif", FontWeight.BOLD, 14));
        this.setCenter(text);
        BorderPane.setMargin(text, new Insets(30));
    }
}
