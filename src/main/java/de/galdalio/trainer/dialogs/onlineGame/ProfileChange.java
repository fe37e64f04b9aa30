/*
 * Builds the form that either registers a new online-game profile or edits the stored one, chosen
 * by the edit flag, with a logo above the form. The class is abstract and only its constructor
 * builds the pane. The buttons only hand the typed email and user name to the container's signup
 * or editProfile, or show the dashboard; no checking of the input happens here.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OGButton;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public abstract class ProfileChange extends BorderPane {

    private final OnlineGameMain onlineGame;
    private final OnlineGameContainer onlineGameContainer;
    private final boolean edit;

    public ProfileChange(OnlineGameMain onlineGame, OnlineGameContainer onlineGameContainer, boolean edit) {
        this.onlineGame = onlineGame;
        this.onlineGameContainer = onlineGameContainer;
        this.edit = edit;

        this.setCenter(this.getLogo());

        Node bottom = this.getSignUpForm();
        // Give some space for the form
        BorderPane.setMargin(bottom, new Insets(0,30,50,30));
        this.setBottom(bottom);
    }

    private Node getSignUpForm() {
        TextField emailField = new TextField();
        emailField.setPromptText("Email");

        TextField userNameField = new TextField();
        userNameField.setPromptText("Benutzername");

        VBox formField = new VBox(10, emailField, userNameField);
        formField.setFillWidth(true);
        formField.setAlignment(Pos.CENTER);

        // Edit mode prefills both fields from the stored profile user and offers update and
        // cancel, laid out left and right.
        if (edit) {
            // Change profile view

            OnlineGameUser user = this.onlineGame.getModel().getSettings().getProfileUser();
            emailField.setText(user.getEmail());
            userNameField.setText(user.getUserName());

            // The field texts are read when the button is pressed, not when the form is built.
            Runnable action = () -> {
                this.onlineGameContainer.editProfile(emailField.getText(), userNameField.getText());
            };

            OGButton update = new OGButton("Aktualisieren", "Profil aktualisieren", action);
            OGButton cancel = new OGButton("Abbrechen", "", () -> this.onlineGameContainer.showDashboard());
            BorderPane buttons = new BorderPane();
            buttons.setLeft(cancel);
            buttons.setRight(update);

            formField.getChildren().add(buttons);

        } else {
            // Register view

            Runnable action = () -> {
                this.onlineGameContainer.signup(emailField.getText(), userNameField.getText());
            };

            OGButton signUp = new OGButton("Registrieren", "Diesen Benutzernamen registrieren", action);
            // Help action is supplied by the container.
            OGButton signUpHelp = new OGButton("?", "Hilfe anzeigen", this.onlineGameContainer.getSignupHelpAction());

            formField.getChildren().addAll(signUp, signUpHelp);
        }

        return formField;
    }

    private Node getLogo() {
        // Loaded from the classpath; the logo is scaled to 150 pixels wide with its aspect ratio
        // kept.
        Image logo = new Image(this.getClass().getResourceAsStream("/de/galdalio/trainer/resources/images/logo_big.png"));
        ImageView imageView = new ImageView(logo);
        imageView.setFitWidth(150);
        imageView.setPreserveRatio(true);

        return imageView;
    }
}
