package de.jalmero.util.progress;

/**
 * Listens on {@link ProgressChangeEvent}s.
 * 
 *
 */
public interface ProgressListener {
	
	/**
	 * Processes the provided event containing the progress data.
	 * 
	 * @param e progress event
	 */
	void progressChange(ProgressChangeEvent e);
}
