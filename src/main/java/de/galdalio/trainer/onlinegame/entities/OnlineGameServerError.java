package de.galdalio.trainer.onlinegame.entities;

/**
 * The error body the online game server sends with a failed request.
 */
public class OnlineGameServerError {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "OnlineGameServerError [message=" + message + "]";
    }

}
