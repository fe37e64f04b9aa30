package de.galdalio.trainer.util;

import java.util.Locale;

/**
 * Tells the operating system the program runs on, from the system property
 * <code>os.name</code>.
 */
public final class OSDetector {

	private static final OSDetector os = new OSDetector(System.getProperty("os.name", ""));

	private final boolean windows;
	private final boolean mac;
	private final boolean linux;

	private OSDetector(String osName) {
		String name = osName.toLowerCase(Locale.ROOT);
		windows = name.startsWith("windows");
		mac = name.startsWith("mac") || name.startsWith("darwin");
		linux = name.startsWith("linux");
	}

	/**
	 * Returns the detector for the running operating system.
	 */
	public static OSDetector getOs() {
		return os;
	}

	public boolean isWindows() {
		return windows;
	}

	public boolean isMac() {
		return mac;
	}

	public boolean isLinux() {
		return linux;
	}
}
