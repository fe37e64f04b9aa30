package de.galdalio.trainer.util.swingx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a URL into a file in a background thread. Observers are notified
 * whenever the progress or the status changes.
 */
public class DownloaderWithProgress extends Observable {

	/** status while the download runs (and before it has been started) */
	public static final int DOWNLOADING = 0;

	/** status after the whole content has been written into the file */
	public static final int COMPLETE = 1;

	/** status after the download has failed */
	public static final int ERROR = 4;

	private static final int BUFFER_SIZE = 8192;

	private final URL url;
	private final File file;

	/** the size of the content in bytes, -1 while unknown */
	private volatile long size = -1;
	private volatile long downloaded = 0;
	private volatile int status = DOWNLOADING;

	private static final Logger logger = LoggerFactory.getLogger(DownloaderWithProgress.class);

	/**
	 * @param url
	 *            the address to download from
	 * @param file
	 *            the file to write the content into
	 */
	public DownloaderWithProgress(URL url, File file) {
		this.url = url;
		this.file = file;
	}

	/**
	 * Starts the download in a background thread and returns at once. The
	 * status is {@link #DOWNLOADING} until the download has ended, then
	 * {@link #COMPLETE} or {@link #ERROR}.
	 */
	public void download() {
		status = DOWNLOADING;
		Thread thread = new Thread(this::run, "DownloaderWithProgress");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		try {
			URLConnection connection = url.openConnection();
			size = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					downloaded += len;
					stateChanged();
				}
			}
			setStatus(COMPLETE);
		} catch (IOException e) {
			logger.error("Download of " + url + " to " + file + " failed", e);
			setStatus(ERROR);
		}
	}

	/**
	 * Returns the progress of the download in percent (0 to 100); 0 while the
	 * size of the content is unknown, 100 once complete.
	 */
	public float getProgress() {
		if (status == COMPLETE) {
			return 100f;
		}
		if (size <= 0) {
			return 0f;
		}
		return downloaded * 100f / size;
	}

	/**
	 * Returns {@link #DOWNLOADING}, {@link #COMPLETE} or {@link #ERROR}.
	 */
	public int getStatus() {
		return status;
	}

	private void setStatus(int status) {
		this.status = status;
		stateChanged();
	}

	private void stateChanged() {
		setChanged();
		notifyObservers();
	}
}
