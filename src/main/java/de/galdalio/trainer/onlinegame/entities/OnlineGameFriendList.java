/*
 * Mutable holder for two user arrays, normal and open; both stay null until set, and the setters
 * keep the caller's array reference rather than copying it.
 */
package de.galdalio.trainer.onlinegame.entities;

public class OnlineGameFriendList {

    private OnlineGameUser[] normal;
    private OnlineGameUser[] open;

    public OnlineGameUser[] getNormal() {
        return normal;
    }

    public void setNormal(OnlineGameUser[] normal) {
        this.normal = normal;
    }

    public OnlineGameUser[] getOpen() {
        return open;
    }

    public void setOpen(OnlineGameUser[] open) {
        this.open = open;
    }

}
