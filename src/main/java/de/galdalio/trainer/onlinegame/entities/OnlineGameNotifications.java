/*
 * Holds two notification arrays, current and recent, as a plain mutable bean; each is null until
 * its setter runs, and both arrays are stored and returned by reference, uncopied.
 */
package de.galdalio.trainer.onlinegame.entities;

public class OnlineGameNotifications {

    private OnlineGameNotification[] current;
    private OnlineGameNotification[] recent;

    public OnlineGameNotification[] getCurrent() {
        return current;
    }

    public void setCurrent(OnlineGameNotification[] current) {
        this.current = current;
    }

    public OnlineGameNotification[] getRecent() {
        return recent;
    }

    public void setRecent(OnlineGameNotification[] recent) {
        this.recent = recent;
    }

}
