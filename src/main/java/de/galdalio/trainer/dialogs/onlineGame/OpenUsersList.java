/*
 * Shows the open users as a page with a back header, a search field and a list that fills the
 * remaining height. Typing in the field filters the list on each change, and the back button
 * returns to the friends list that OnlineGameContainer has already built.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.HeaderWithBackbutton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.UserListView;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class OpenUsersList extends VBox {

    private final OnlineGameContainer onlineGameContainer;
    private final List<OnlineGameUser> openUsersList;

    public OpenUsersList(List<OnlineGameUser> openUsersList, OnlineGameContainer onlineGameContainer) {

        this.openUsersList = openUsersList;

        this.onlineGameContainer = onlineGameContainer;

        // The back button uses showFriendsListNoReload, so it returns to the cached friends list
        // without asking the server again.
        Runnable backAction = () -> this.onlineGameContainer.showFriendsListNoReload();
        HeaderWithBackbutton headerWithBackbutton = new HeaderWithBackbutton("Beliebiger Spieler", backAction);
        getChildren().add(headerWithBackbutton);

        UserListView userListView = new UserListView(this.openUsersList, this.onlineGameContainer);

        TextField filterTextField = new TextField();
        filterTextField.setPromptText("Suchen");
        // Each text change passes the whole new field text to the list, so the filter follows
        // every keystroke, including clearing the field.
        filterTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                userListView.filterItems(newValue);
            }
        });

        BorderPane filterBorderPane = new BorderPane(filterTextField);
        BorderPane.setMargin(filterTextField, new Insets(10.0));
        getChildren().add(filterBorderPane);

        // Only the list view grows, so the header and search field keep their height and the list
        // takes the rest.
        VBox.setVgrow(userListView, Priority.ALWAYS);

        getChildren().add(userListView);
    }

}
