package de.jalmero.util.progress;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProgressThread extends Thread {

	protected ProgressDelegate progressDelegate = new ProgressDelegate(this);

	protected Lock lock = new ReentrantLock();

	public ProgressThread() {
		super();
	}

	public ProgressThread(Runnable target, String name) {
		super(target, name);
	}

	public ProgressThread(Runnable target) {
		super(target);
	}

	public ProgressThread(String name) {
		super(name);
	}

	public ProgressThread(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
	}

	public ProgressThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public ProgressThread(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public ProgressThread(ThreadGroup group, String name) {
		super(group, name);
	}

	public void addProgressListener(ProgressListener listener) {
		progressDelegate.addProgressListener(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		progressDelegate.removeProgressListener(listener);
	}

	public int getMaxValue() {
		return progressDelegate.getMaxValue();
	}

	public int getMinValue() {
		return progressDelegate.getMinValue();
	}

	public int getProgress() {
		return progressDelegate.getProgress();
	}

	public String getProgressString() {
		return progressDelegate.getProgressString();
	}

	public Object getSource() {
		return progressDelegate.getSource();
	}

	public void setMaxValue(int maxValue) {
		progressDelegate.setMaxValue(maxValue);
	}

	public void setMinValue(int minValue) {
		progressDelegate.setMinValue(minValue);
	}

	public void setProgress(int progress, String progressString) {
		progressDelegate.setProgress(progress, progressString);
	}

	public void setProgress(int progress) {
		progressDelegate.setProgress(progress);
	}

	public void setProgressString(String progressString) {
		progressDelegate.setProgressString(progressString);
	}

	public void setSource(Object source) {
		progressDelegate.setSource(source);
	}

	/**
	 * Returns the lock that is acquired by the observed task in case that the
	 * observed task has a dependency on the GUI and the GUI has to inform the
	 * task that it must stay silent, i.e. cause no dead locks
	 * 
	 * @return the lock shared between the task and the GUI
	 */
	public Lock getLock() {
		return lock;
	}
}
