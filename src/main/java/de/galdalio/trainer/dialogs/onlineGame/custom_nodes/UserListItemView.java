/*
 * Shows one user as a row, with the profile image on the left, the user name in the center and
 * action buttons on the right. The buttons are picked once, at construction, from the user's open
 * and friend flags, so a later change to those flags does not alter the row. Each button hands its
 * request to the container. getUser exposes the shown user so the list can filter rows by name.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Darstellung eines Benutzers in einer Liste
 */
public class UserListItemView extends BorderPane {

    private static final double SPACING = 10;
    private final OnlineGameUser user;
    /**
     * Receives the invite and remove-friend requests that the buttons issue.
     */
    private final OnlineGameContainer ogc;

    public UserListItemView(OnlineGameUser user, OnlineGameContainer ogc) {
        this.user = user;
        this.ogc = ogc;

        ProfileImage img = new ProfileImage(this.user);
        setLeft(img);
        BorderPane.setMargin(img, new Insets(3, 0, 3, 3));
        Text text = new Text(this.user.getUserName());
        text.setFont(Font.font("Arial", FontWeight.BOLD, 13));
        setCenter(text);
        BorderPane.setAlignment(text, Pos.CENTER_LEFT);
        BorderPane.setMargin(text, new Insets(10, 10, 10, 10));
        // The buttons are spaced 10 pixels apart. If neither flag is set, the box is empty but
        // still takes its right-side margin.
        HBox box = new HBox(SPACING, generateButtons());
        box.setAlignment(Pos.CENTER);
        setRight(box);
        BorderPane.setMargin(box, new Insets(10, 10, 10, 0));
    }

    /**
     * Erzeugt eine Liste von Schaltflächen mit entsprechenden Events.
     *
     * @return Array of OGButtons
     */
    private OGButton[] generateButtons() {
        ArrayList<OGButton> buttons = new ArrayList<>();
        // An open user gets an invite button and a friend gets a remove button. A user who is both
        // gets both, with invite first.
        if (user.isOpen()) {
            Runnable inviteHandler = () -> ogc.inviteUser(user);
            buttons.add(new OGButton("Einl.", "Diesen Benutzer zu einem Spiel einladen.", inviteHandler));
        }

        if (user.isFriend()) {
            buttons.add(OGButton.generateRejectButton("Entfernen aus der Freundesliste",
                    () -> ogc.removeFriend(user)));
        }
        // Because the target array already has the list's size, toArray fills it directly. The
        // result holds zero, one or two buttons.
        return buttons.toArray(new OGButton[buttons.size()]);
    }

    public OnlineGameUser getUser() {
        return user;
    }

}
