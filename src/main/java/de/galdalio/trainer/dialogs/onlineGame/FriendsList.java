/*
 * Friends page of the online game. A header's back button returns to the dashboard, a centered
 * button runs the caller's action for inviting any player, and the center lists the given friends
 * through a UserListView.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.HeaderWithBackbutton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.OGButton;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.Subheader;
import de.galdalio.trainer.dialogs.onlineGame.custom_nodes.UserListView;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A simple user list view for friends.
 */
public class FriendsList extends BorderPane {
    
    private final List<OnlineGameUser>  friendsList;
    private final Runnable              arbitraryOpponentAction;
    private final OnlineGameContainer   onlineGameContainer;
    
    /**
     * The friends list and the invite action are used as given. The page only arranges them and
     * adds navigation back to the dashboard.
     */
    public FriendsList(List<OnlineGameUser> friendsList, Runnable arbitraryOpponentAction, OnlineGameContainer onlineGameContainer) {
        this.friendsList = friendsList;
        this.arbitraryOpponentAction = arbitraryOpponentAction;
        this.onlineGameContainer = onlineGameContainer;

        final Runnable backAction = () -> {
            this.onlineGameContainer.showDashboard();
        };
        HeaderWithBackbutton backbutton = new HeaderWithBackbutton("Freunde", backAction);
        OGButton inviteOpponentButton = new OGButton("Beliebiger Spieler", "Beliebigen Spieler einladen", this.arbitraryOpponentAction);
        HBox hBox = new HBox(inviteOpponentButton);
        // Gives the invite button row a fixed minimum height of 50 px, with the button centered in
        // it.
        hBox.setMinHeight(50);
        hBox.setAlignment(Pos.CENTER);

        VBox topContent = new VBox();
        topContent.getChildren().add(backbutton);
        topContent.getChildren().add(hBox);

        this.setTop(topContent);
        this.setCenter(new UserListView(this.friendsList, new Subheader("Freunde"), this.onlineGameContainer));
    }
}
