package de.galdalio.trainer.util.swingx;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Opens web addresses and files with the programs the desktop uses for them,
 * through {@link java.awt.Desktop}. Each method throws if the desktop can't
 * do it, so that callers can try another way.
 */
public final class DesktopApi {

	private DesktopApi() {
	}

	/**
	 * Opens an address in the desktop's browser.
	 * 
	 * @param uri
	 *            the address to open
	 * @throws IOException
	 *             if the desktop doesn't support browsing or the browser can't be started
	 */
	public static void browse(URI uri) throws IOException {
		desktopFor(Desktop.Action.BROWSE).browse(uri);
	}

	/**
	 * Opens a file with the program the desktop has for it.
	 * 
	 * @param file
	 *            the file to open
	 * @throws IOException
	 *             if the desktop doesn't support opening files, the file has no program or the
	 *             program can't be started
	 */
	public static void open(File file) throws IOException {
		desktopFor(Desktop.Action.OPEN).open(file);
	}

	private static Desktop desktopFor(Desktop.Action action) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
			throw new IOException("Desktop action not supported: " + action);
		}
		return Desktop.getDesktop();
	}
}
