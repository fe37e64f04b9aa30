package de.jalmero.util.progress;

import de.jalmero.util.logging.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements a pattern for handling progress represented by an integer number
 * (positive or negative). The possible progress range is indicated by its
 * minimum and maximum value. Listeners for progress changes must implement the
 * {@link ProgressListener} interface.
 * 
 * 
 */
public class ProgressDelegate {

	private Object source;
	private int minValue;
	private int maxValue;
	private int progress;
	private String progressString = "";

	/**
	 * Same as {@link #ProgressDelegate(Object, int, int)} with minimum value = 0 and
	 * maximum value = 0. These values won't lead to a determinate progress bar
	 * if the observer does not bother checking for the <code>minValue</code>
	 * equaling the <code>maxValue</code>.
	 * 
	 * @param source
	 *            the object providing the progress
	 */
	public ProgressDelegate(Object source) {
		this(source, 0, 0);
	}

	/**
	 * Creates a new instance of a progress delegate for the specified source.
	 * 
	 * @param source
	 *            the source of the progress
	 * @param minValue
	 *            the minimum progress value
	 * @param maxValue
	 *            the maximum progress value
	 */
	public ProgressDelegate(Object source, int minValue, int maxValue) {
		this.source = source;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	private Set<ProgressListener> listeners = new HashSet<ProgressListener>();

	/**
	 * Adds a {@link ProgressListener listener} that gets informed about any
	 * changes of the state of this object.
	 * 
	 * @param listener
	 *            listener for processing progress events
	 */
	public synchronized void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a previously added {@link ProgressListener listener}.
	 * 
	 * @param listener
	 *            listener that gets no progress events anymore
	 */
	public synchronized void removeProgressListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the current progress.
	 * 
	 * @return the current progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Sets the current progress and informs the listeners.
	 * 
	 * @param progress
	 *            the current progress value
	 */
	public synchronized void setProgress(int progress) {
		this.progress = progress;
		fireProgressChangeEvent(source, minValue, maxValue, progress);
	}

	/**
	 * Sets the current progress and a description of the current status and
	 * informs the listeners.
	 * 
	 * @param progress
	 *            the current progress value
	 * @param progressString
	 *            the current status
	 */
	public synchronized void setProgress(int progress, String progressString) {
		this.progress = progress;
		this.progressString = progressString;
		fireProgressChangeEvent(source, minValue, maxValue, progress, progressString);
	}

	/**
	 * Returns the current description of the progress;
	 * 
	 * @return current progress string
	 */
	public String getProgressString() {
		return progressString;
	}

	/**
	 * Sets the current description of the progress and informs the listeners.
	 * 
	 * @param progressString
	 *            the current status
	 */
	public synchronized void setProgressString(String progressString) {
		this.progressString = progressString;
		fireProgressChangeEvent(source, minValue, maxValue, progress, progressString);
	}

	/**
	 * Returns the source of the progress event.
	 * 
	 * @return the source of the progress event
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * Sets the source of the progress event.
	 * 
	 * @param source
	 *            the source of the progress event
	 */
	public synchronized void setSource(Object source) {
		this.source = source;
	}

	/**
	 * Returns the minimum value of the progress range.
	 * 
	 * @return the minimum progress value
	 */
	public int getMinValue() {
		return minValue;
	}

	/**
	 * Sets the minimum value of the progress range.
	 * 
	 * @param minValue
	 *            the minimum progress value
	 */
	public synchronized void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/**
	 * Returns the maximum value of the progress range.
	 * 
	 * @return the maximum progress value
	 */
	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Sets the maximum value of the progress range.
	 * 
	 * @param maxValue
	 *            the maximum progress value
	 */
	public synchronized void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Forces all registered {@link ProgressListener}s to handle the provided
	 * event.
	 * 
	 * @param source
	 *            the source of the progress
	 * @param minValue
	 *            the minimum progress value
	 * @param maxValue
	 *            the maximum progress value
	 * @param newValue
	 *            the current progress
	 * @param message
	 *            the current status
	 */
	protected void fireProgressChangeEvent(Object source, int minValue, int maxValue, int newValue, String message) {
		ProgressChangeEvent e = new ProgressChangeEvent(source, minValue, maxValue, newValue, message);
		fireProgressChangeEvent(e);
	}

	/**
	 * Forces all registered {@link ProgressListener}s to handle the provided
	 * event.
	 * 
	 * @param source
	 *            the source of the progress
	 * @param minValue
	 *            the minimum progress value
	 * @param maxValue
	 *            the maximum progress value
	 * @param newValue
	 *            the current progress
	 */
	protected void fireProgressChangeEvent(Object source, int minValue, int maxValue, int newValue) {
		ProgressChangeEvent e = new ProgressChangeEvent(source, minValue, maxValue, newValue);
		fireProgressChangeEvent(e);
	}

	/**
	 * Forces the registered {@link ProgressListener ProgressListeners} to
	 * handle the event.
	 * 
	 * @param e
	 *            the progress event
	 */
	protected void fireProgressChangeEvent(ProgressChangeEvent e) {
		for (ProgressListener listener : listeners) {
			listener.progressChange(e);
		}
	}

	private static void log(Object toLog) {
		Logger.getInstance().log(ProgressDelegate.class, toLog);
	}
}
