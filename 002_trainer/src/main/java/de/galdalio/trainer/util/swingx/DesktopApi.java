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
	 *             if the browser can't be started
	 * @throws UnsupportedOperationException
	 *             if the desktop doesn't support browsing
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
	 *             if the file has no program or the program can't be started
	 * @throws UnsupportedOperationException
	 *             if the desktop doesn't support opening files
	 */
	public static void open(File file) throws IOException {
		desktopFor(Desktop.Action.OPEN).open(file);
	}

	private static Desktop desktopFor(Desktop.Action action) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
			throw new UnsupportedOperationException("Desktop action not supported: " + action);
		}
		return Desktop.getDesktop();
	}
}
