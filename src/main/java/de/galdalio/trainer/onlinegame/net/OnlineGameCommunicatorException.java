package de.galdalio.trainer.onlinegame.net;

import de.galdalio.trainer.onlinegame.entities.OnlineGameServerError;

/**
 * A request the server answered with an error; carries the server's message, if it sent one.
 */
public class OnlineGameCommunicatorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String serverMessage;

    public OnlineGameCommunicatorException(OnlineGameServerError serverError) {
        super(serverError == null ? null : serverError.getMessage());
        this.serverMessage = serverError == null ? null : serverError.getMessage();
    }

    /**
     * The server's message, or null when the server sent none.
     */
    public String getServerMessage() {
        return serverMessage;
    }

}
