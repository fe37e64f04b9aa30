/*
 * Callback that takes a fetched friend list in a single call.
 */
package de.galdalio.trainer.onlinegame.net;

import de.galdalio.trainer.onlinegame.entities.OnlineGameFriendList;

public interface FriendListReceiver {

    void run(OnlineGameFriendList friendList);

}
