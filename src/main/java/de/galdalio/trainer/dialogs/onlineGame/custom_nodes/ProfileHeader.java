/*
 * Shows the signed-in user's profile bar: the picture on the left, and in a center caption pane
 * the user name plus a colored status dot. Clicking the picture or the name hands off to the
 * container to change the picture or open the profile editor. Clicking the dot opens a menu that
 * asks OnlineGameMain to set a new status. The constructor registers a status-changed listener
 * that redraws the dot, and the menu is rebuilt on each click from the current status.
 */
package de.galdalio.trainer.dialogs.onlineGame.custom_nodes;

import de.galdalio.trainer.dialogs.onlineGame.OnlineGameContainer;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.onlinegame.OnlineGameModel.OnlineGameStatus;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;
import de.galdalio.trainer.util.TrainerTextResources;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileHeader extends BorderPane {
    private static final Logger logger = LoggerFactory.getLogger(ProfileHeader.class);
    private final OnlineGameMain onlineGame;
    private final OnlineGameContainer onlineGameContainer;
    /**
     * Shared holder for the name (left slot) and the status dot (center slot); both loaders
     * replace their slot, so calling them again swaps nodes instead of adding duplicates.
     */
    private BorderPane captionPane = new BorderPane();

    public ProfileHeader(OnlineGameMain onlineGame, OnlineGameContainer onlineGameContainer) {
        this.onlineGame = onlineGame;
        this.onlineGameContainer = onlineGameContainer;
        getStylesheets().add("/de/galdalio/trainer/dialogs/onlineGame/online_game.css");
        getStyleClass().add("profile-header");

        loadProfile();
        this.setCenter(captionPane);

        this.onlineGame.addStatusChangedListener(new OnlineGameMain.OnlineStatusChangedListener() {
            @Override
            public void onStatusChanged(OnlineGameStatus oldStatus, OnlineGameStatus newStatus) {
                // Queues the redraw on the JavaFX application thread, since scene nodes may only
                // be changed there, whichever thread invokes the listener.
                Platform.runLater(() -> { loadOnlineStatusButton(); });
            }
        });
        // Draws the first dot; the listener only covers later changes.
        loadOnlineStatusButton();
    }

    /**
     * Each call builds new picture and name nodes from the current profile settings and replaces
     * the old ones, so it can be called again after the profile changes.
     */
    public void loadProfile() {
        OnlineGameUser profile = onlineGame.getModel().getSettings().getProfileUser();

        ProfileImage profileImageView = new ProfileImage(profile, true);
        profileImageView.setCursor(Cursor.HAND);
        profileImageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Only the primary button reacts; right and middle clicks are ignored.
                if (!event.getButton().equals(MouseButton.PRIMARY)) {
                    return;
                }
                onlineGameContainer.updateProfileImage();
            }
        });
        this.setLeft(profileImageView);

        Text userName = new Text(profile.getUserName());
        BorderPane.setAlignment(userName, Pos.CENTER_LEFT);
        BorderPane.setMargin(userName, new Insets(0, 0, 0, 15));
        userName.setCursor(Cursor.HAND);
        userName.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!event.getButton().equals(MouseButton.PRIMARY)) {
                    return;
                }
                onlineGameContainer.showEditProfilePage();
            }
        });
        captionPane.setLeft(userName);
    }

    /**
     * Rebuilds the dot from scratch each time. Any status other than ONLINE or BUSY, including
     * null, is shown red as OFFLINE.
     */
    private void loadOnlineStatusButton() {
        OnlineGameStatus status = onlineGame.getStatus();

        String statusText;
        Circle circle = new Circle(7);
        String cssClass;
        if (OnlineGameStatus.ONLINE.equals(status)) {
            cssClass = "green";
            statusText = "ONLINE";
        } else if (OnlineGameStatus.BUSY.equals(status)) {
            cssClass = "yellow";
            statusText = "BESCHÄFFTIGT";
        } else {
            cssClass = "red";
            statusText = "OFFLINE";
        }
        circle.getStyleClass().add(cssClass);
        circle.setCursor(Cursor.HAND);
        circle.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The menu needs a logged-in user; otherwise a non-blocking warning is shown
                // instead. The status is read again at click time, so the preselected entry is
                // current even if the dot is behind.
                if (onlineGame.isLoggedIn()) {
                    OnlineGameStatus currentStatus = onlineGame.getStatus();
                    ContextMenu contextMenu = createOnlineStatusContextMenu(currentStatus);

                    contextMenu.show(circle, event.getScreenX(), event.getScreenY());
                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING, "Bitte schließen Sie erst die Registrierung des galdalio-Duell-Benutzers ab!");
                    alert.setTitle(TrainerTextResources.getString("APPLICATION_TITLE"));
                    alert.show();
                }
            }
        });

        Tooltip tooltip = new Tooltip("Status: " + statusText + "\nKlicken Sie hier um den Status zu ändern!");
        Tooltip.install(circle, tooltip);

        BorderPane.setAlignment(circle, Pos.CENTER_LEFT);
        BorderPane.setMargin(circle, new Insets(10));
        captionPane.setCenter(circle);
    }

    /**
     * Each call returns a new menu with three radio items in one toggle group, so only the item
     * matching currentStatus starts selected (none if it matches none). Picking an item only
     * requests the change; the callbacks just log the outcome, and the dot changes only when the
     * status listener fires.
     */
    protected ContextMenu createOnlineStatusContextMenu(OnlineGameStatus currentStatus) {
        // onSuccess/onFailure runnables
        Runnable onSuccess = () -> logger.info("Successfully changed online status!");
        Runnable onFailure = () -> logger.error("Failed to change online status!");

        // create new ToggleGroup
        ToggleGroup toggleGroup = new ToggleGroup();

        // create menu items (ONLINE, BUSY, OFFLINE)
        RadioMenuItem onlineItem = new RadioMenuItem("ONLINE: Offen für Einladungen");
        onlineItem.setOnAction(new EventHandler<>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                OnlineGameStatus newStatus = OnlineGameStatus.ONLINE;
                onlineGame.setStatus(newStatus, onSuccess, onFailure);
            }
        });
        onlineItem.setToggleGroup(toggleGroup);
        // Preselects the entry for the current status; the toggle group clears the others when the
        // user picks a different one.
        onlineItem.setSelected(OnlineGameStatus.ONLINE.equals(currentStatus));

        RadioMenuItem busyItem = new RadioMenuItem("BESCHÄFFTIGT: Keine neuen Einladungen");
        busyItem.setOnAction(new EventHandler<>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                OnlineGameStatus newStatus = OnlineGameStatus.BUSY;
                onlineGame.setStatus(newStatus, onSuccess, onFailure);
            }
        });
        busyItem.setToggleGroup(toggleGroup);
        busyItem.setSelected(OnlineGameStatus.BUSY.equals(currentStatus));

        RadioMenuItem offlineItem = new RadioMenuItem("OFFLINE: Alle Spiele pausieren");
        offlineItem.setOnAction(new EventHandler<>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                OnlineGameStatus newStatus = OnlineGameStatus.OFFLINE;
                onlineGame.setStatus(newStatus, onSuccess, onFailure);
            }
        });
        offlineItem.setToggleGroup(toggleGroup);
        offlineItem.setSelected(OnlineGameStatus.OFFLINE.equals(currentStatus));


        // create ContextMenu
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(onlineItem, busyItem, offlineItem);
        return contextMenu;
    }
}
