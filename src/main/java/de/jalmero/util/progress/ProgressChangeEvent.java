/*
 * Carries one progress update: the range, the current value and an optional status message, with
 * no setters after construction. ProgressDelegate creates one for each setProgress or
 * setProgressString call and passes it to every registered listener. ModalProgressMonitor reads
 * these values to update its bar and label.
 */
package de.jalmero.util.progress;

import java.util.EventObject;

public class ProgressChangeEvent extends EventObject {

	private static final long serialVersionUID = 1926450438319568905L;
	
	private int newValue;
	private int minValue;
	private int maxValue;
	private String message;

	/**
	 * Leaves the message null, so ModalProgressMonitor keeps the label text it already shows.
	 */
	public ProgressChangeEvent(Object source, int minValue, int maxValue, int newValue) {
		this(source, minValue, maxValue, newValue, null);
	}

	/**
	 * When minValue is not below maxValue, ModalProgressMonitor switches its bar to indeterminate.
	 */
	public ProgressChangeEvent(Object source, int minValue, int maxValue, int newValue, String message) {
		super(source);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.newValue = newValue;
		this.message = message;
	}

	public int getNewValue() {
		return newValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("ProgressChangeEvent[source.class=").append(source.getClass()).append(",minValue=").append(minValue).append(",maxValue=").append(maxValue).append(",newValue=").append(newValue).append(",message=").append(message).append("]").toString();
		
	}
}
