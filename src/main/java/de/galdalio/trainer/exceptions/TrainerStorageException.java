/*
 * Checked exception with no members of its own, so it carries no message or cause.
 */
package de.galdalio.trainer.exceptions;

public class TrainerStorageException extends Exception {
	
}
