/*
 * Loading overlay: a 90 percent opaque white panel with the loading animation centred. Its minimum
 * width follows the width of the pane passed in, so it spans that pane horizontally.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class WaitPage extends BorderPane {

    public WaitPage(Pane pane) {
        minWidthProperty().bind(pane.widthProperty());
        getStyleClass().add("kif_content");
        getStyleClass().add("kif_content_with_title");
        setStyle("-fx-background-color: rgba(255, 255, 255, 0.9)");
        Image waitAnimation = new Image(getClass().getResourceAsStream("/de/galdalio/trainer/resources/images/loading.gif"));
        setCenter(new ImageView(waitAnimation));
    }
}
