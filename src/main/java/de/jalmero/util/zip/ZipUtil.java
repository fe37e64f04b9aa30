package de.jalmero.util.zip;

import de.jalmero.util.progress.ProgressDelegate;
import de.jalmero.util.progress.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks zip files and reports the progress (entries unpacked of all
 * entries) to its {@link ProgressListener}s.
 */
public class ZipUtil {

	private final ProgressDelegate progressDelegate = new ProgressDelegate(this);

	private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

	/**
	 * Adds a listener that is told about every unpacked entry.
	 * 
	 * @param listener
	 *            listener for processing progress events
	 */
	public void addProgressListener(ProgressListener listener) {
		progressDelegate.addProgressListener(listener);
	}

	/**
	 * Unpacks all entries of a zip file into a directory, keeping their paths
	 * below it and replacing files that are there.
	 * 
	 * @param zip
	 *            the zip file
	 * @param targetDir
	 *            the directory to unpack into
	 * @return true if all entries have been unpacked, false if an entry could
	 *         not be written into the target directory (the zip file is fine)
	 * @throws IOException
	 *             if the zip file can't be read
	 */
	public boolean unZipFile(File zip, File targetDir) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			progressDelegate.setMaxValue(zipFile.size());
			progressDelegate.setProgress(0);
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				try (InputStream in = zipFile.getInputStream(entry)) {
					if (!writeEntry(entry, in, target)) {
						return false;
					}
				}
				progressDelegate.setProgress(++count);
			}
			return true;
		}
	}

	/**
	 * Writes one entry to its target; returns false if the target can't be
	 * written. Errors while reading the entry are thrown.
	 */
	private boolean writeEntry(ZipEntry entry, InputStream in, File target) throws IOException {
		if (entry.isDirectory()) {
			if (!target.isDirectory() && !target.mkdirs()) {
				logger.error("Unable to create directory " + target);
				return false;
			}
			return true;
		}
		File parent = target.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			logger.error("Unable to create directory " + parent);
			return false;
		}
		OutputStream out;
		try {
			out = new FileOutputStream(target);
		} catch (IOException e) {
			logger.error("Unable to write " + target, e);
			return false;
		}
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				try {
					out.write(buffer, 0, len);
				} catch (IOException e) {
					logger.error("Unable to write " + target, e);
					return false;
				}
			}
		} finally {
			out.close();
		}
		return true;
	}
}
