/*
 * Receives the loaded news; GaldalioNewsHandler.checkForNews calls it once per check, even when
 * loading fails.
 */
package de.galdalio.trainer.news;

public interface GaldalioNewsCallback {
    void run(GaldalioNewsMessage[] messages);
}
