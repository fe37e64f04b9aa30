/*
 * One-method hook taking a Runnable; implementations decide how it runs.
 */
package de.galdalio.trainer.onlinegame;

public interface RetryCommand {

    void execute(Runnable runnable);

}
