package de.jalmero.util.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reports how many bytes have been read from it to its
 * {@link ProgressListener}s. The progress ranges from 0 to the size set with
 * {@link #setSize(int)}.
 */
public class ProgressInputStream extends FilterInputStream {

	private final ProgressDelegate progressDelegate = new ProgressDelegate(this);

	private int bytesRead = 0;

	public ProgressInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Adds a listener that is told about every read.
	 * 
	 * @param listener
	 *            listener for processing progress events
	 */
	public void addProgressListener(ProgressListener listener) {
		progressDelegate.addProgressListener(listener);
	}

	/**
	 * Sets the number of bytes expected from the stream, which is the maximum
	 * value of the progress.
	 * 
	 * @param size
	 *            the expected number of bytes
	 */
	public void setSize(int size) {
		progressDelegate.setMaxValue(size);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			progressRead(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0) {
			progressRead(count);
		}
		return count;
	}

	private void progressRead(int count) {
		bytesRead += count;
		progressDelegate.setProgress(bytesRead);
	}
}
