/*
 * Builds a styled title bar: a back button on the left that runs the caller's Runnable when
 * pressed, a centered label with the given text, and an empty right box kept as wide as the button
 * so the label sits in the true middle. Everything is set up once in the constructor and nothing
 * is updated later.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.TrainerMain;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderWithBackbutton extends BorderPane {
    public static final String BACK_BUTTON_ICON = "/de/galdalio/trainer/resources/images/back_button.png";

    private static final Logger logger = LoggerFactory.getLogger(HeaderWithBackbutton.class);

    public HeaderWithBackbutton(String text, Runnable onClickBackButton) {
        getStylesheets().add("/de/galdalio/trainer/dialogs/onlineGame/online_game.css");
        getStyleClass().add("header");

        // create back button
        Image backButtonImage = new Image(TrainerMain.class.getResource(BACK_BUTTON_ICON).toExternalForm());
        ImageView imageView = new ImageView(backButtonImage);
        Button backButton = new Button("", imageView);
        backButton.getStyleClass().add("back-button");
        backButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onClickBackButton.run();
            }
        });
        BorderPane.setAlignment(backButton, Pos.CENTER_LEFT);
        this.setLeft(backButton);

        // right panel to push title to the center
        HBox hBox = new HBox();
        // Without this binding the right slot would be empty and zero wide, and BorderPane would
        // shift the title right by the button's width; the binding keeps both sides equal even if
        // the button resizes.
        hBox.minWidthProperty().bind(backButton.widthProperty());
        this.setRight(hBox);

        // text node, spaces around "/" except in (A/P)
        Label headerText = new Label(text.replace("/", " / ").replace("(A / P)", "(A/P)"));
        headerText.setTextAlignment(TextAlignment.CENTER);

        BorderPane.setAlignment(headerText, Pos.CENTER);
        this.setCenter(headerText);
    }
}
