/*
 * Sets up ProfileChange with its third argument false; all fields and actions come from
 * ProfileChange.
 */
package de.galdalio.trainer.dialogs.onlineGame;

import de.galdalio.trainer.onlinegame.OnlineGameMain;

public class Signup extends ProfileChange {

    public Signup(OnlineGameMain onlineGame, OnlineGameContainer onlineGameContainer) {
        super(onlineGame, onlineGameContainer, false);
    }
}
