package de.galdalio.trainer.onlinegame;

import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

public interface OnlineGameSettings {

    /**
     * Returns the user name for authentication.
     */
    String getLogin();

    void setLogin(String login);

    /**
     * Returns the user's password for authentication.
     */
    String getPassword();

    void setPassword(String password);

    /**
     * Returns the profile user shell.
     */
    OnlineGameUser getProfileUser();

    /**
     * Update values of the profile user in online-game settings.
     *
     * @param profileUser
     */
    void updateProfileUser(OnlineGameUser profileUser);

    String getServerSession();

    void setServerSession(String serverSession);

}
