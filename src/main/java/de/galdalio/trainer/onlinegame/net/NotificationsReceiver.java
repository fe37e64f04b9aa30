/*
 * Callback that takes two notification lists, current and recent, together in one call.
 */
package de.galdalio.trainer.onlinegame.net;

import de.galdalio.trainer.onlinegame.entities.OnlineGameNotification;

import java.util.List;

public interface NotificationsReceiver {

    void run(List<OnlineGameNotification> currentNotifications, List<OnlineGameNotification> recentNotifications);

}
