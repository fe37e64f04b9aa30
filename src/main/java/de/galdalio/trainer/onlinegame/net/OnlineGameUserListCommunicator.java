/*
 * Fetches a user's friend list from the server's "/getFriendList" endpoint through the inherited
 * JSON helper, flags each user in the list's normal group as a friend, and hands the list to the
 * receiver callback. Any exception thrown while fetching, flagging or running the receiver is
 * logged and reported through the error callback instead.
 */
package de.galdalio.trainer.onlinegame.net;

import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameFriendList;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameUserListCommunicator extends OnlineGameCommunicator {

    private final Logger logger = LoggerFactory.getLogger(OnlineGameUserListCommunicator.class);

    public OnlineGameUserListCommunicator(OnlineGameModel model) {
        super(model);
    }

    public void getFriendList(String userId, FriendListReceiver receiver, Runnable error) {

        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);

        try {

            OnlineGameFriendList list =
                    this.<OnlineGameFriendList>receiveJsonData("/getFriendList", params,
                            OnlineGameFriendList.class);

            // Mark all users of the normal list as friends.
            OnlineGameUser friends[] = list.getNormal();

            // Only the normal group gets the friend flag; a null array here throws, which also
            // ends in the error callback.
            for (OnlineGameUser friend : friends) {
                friend.setFriend(true);
            }

            // The receiver runs inside the try, so an exception from it also triggers the error
            // callback.
            receiver.run(list);

        } catch (Exception e) {
            logger.error("Error while receiving friend list!", e);
            error.run();
        }

    }

}
