/*
 * Callback that is handed a list of online game users.
 */
package de.galdalio.trainer.onlinegame.net;

import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.List;

public interface UserListReceiver {

    void run(List<OnlineGameUser> list);

}
