/*
 * Pairs the user shell returned by a login with its session string.
 */
package de.galdalio.trainer.onlinegame.entities;

public class OnlineGameLoginResponse {

    private OnlineGameUser userShell;
    private String session;

    /**
     * The no-argument constructor leaves both fields null, so the getters return null until the
     * setters run.
     */
    public OnlineGameLoginResponse() {
        super();
    }

    public OnlineGameLoginResponse(OnlineGameUser userShell, String session) {
        super();
        this.userShell = userShell;
        this.session = session;
    }

    public OnlineGameUser getUserShell() {
        return userShell;
    }

    public void setUserShell(OnlineGameUser userShell) {
        this.userShell = userShell;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    @Override
    public String toString() {
        // Reads through the getters and embeds the user shell's own toString, so a null field
        // prints as "null".
        return "OnlineGameLoginResponse [session=" + getSession() + ", userShell=" + getUserShell() + "]";
    }
}
