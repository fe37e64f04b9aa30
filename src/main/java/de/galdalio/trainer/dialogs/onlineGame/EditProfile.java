/*
 * Profile-change page opened in edit mode, by passing true to ProfileChange.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.onlinegame.OnlineGameMain;

public class EditProfile extends ProfileChange {

    public EditProfile(OnlineGameMain onlineGame, OnlineGameContainer onlineGameContainer) {
        super(onlineGame, onlineGameContainer, true);
    }
}
