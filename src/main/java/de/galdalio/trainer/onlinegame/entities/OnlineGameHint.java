package de.galdalio.trainer.onlinegame.entities;

/**
 * A hint to an online game question. The program reads the hints of a question but shows none, so
 * no property of a hint is kept.
 */
public class OnlineGameHint {

}
