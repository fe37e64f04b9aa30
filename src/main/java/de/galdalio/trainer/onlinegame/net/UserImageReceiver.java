/*
 * Callback that is handed a user's picture as a BufferedImage.
 */
package de.galdalio.trainer.onlinegame.net;

import java.awt.image.BufferedImage;

public interface UserImageReceiver {

    void run(BufferedImage userImage);

}
