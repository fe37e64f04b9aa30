package de.jalmero.util;

import de.jalmero.util.logging.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class Util {

	// Constants
	public static final String UTIL_RESOURCE_BUNDLE_NAME = "com.example.util.resources.util";

	// Initialization of version info, per class
	private static final HashMap<Class<?>, Version> versions = new HashMap<Class<?>, Version>();

	/**
	 * Get the version of the Util.
	 * 
	 * @return the version
	 */
	public static Version getVersion() {
		return getVersion(Util.class);
	}

	/**
	 * Get the version of the package, to which the given class is found in. This method returns null, if the version
	 * could not be retrieved.
	 * 
	 * @return the version
	 */
	public static synchronized Version getVersion(Class<?> aClass) {
		Version version = versions.get(aClass);
		if (version == null) {
			try {
				version = new Version(aClass.getPackage().getImplementationVersion());
				versions.put(aClass, version);
			} catch (Exception e) {
				// version stays null
			}
		}

		return version;
	}

	/**
	 * Check if this PC is using an operating system of Apple Macintosh type.
	 * 
	 * @return true, if OS of Apple Macintosh type.
	 */
	public static boolean isMacOS() {
		if ((System.getProperty("mrj.version") != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if this PC is using a Windows operating system
	 */
	public static boolean isWindowsOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}


	/**
	 * Copies the contents of the source file to the destination file.
	 * 
	 * @param source
	 *          the source file
	 * @param destination
	 *          the destination file
	 * @throws IOException
	 */
	public static void copyFile(File source, File destination) throws IOException {
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(destination);
		copyStream(in, out);
	}

	/**
	 * Reads all bytes from an input stream and then closes the streams. To write a file from an existing String, use the
	 * StringBufferInputStream.
	 * 
	 * @param in
	 *          the input stream to read
	 * @param out
	 *          the output stream to write to
	 * @throws IOException
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Store settings to an XML settings file
	 * 
	 * @param settingsFile
	 *          The settings file to write to
	 * @param settings
	 *          The settings to store
	 * @throws IOException
	 */
	public static void storeSettingsFile(File settingsFile, Properties settings) throws IOException {
		if (!settingsFile.exists()) {
			settingsFile.createNewFile();
			log("Settings file " + settingsFile.getName() + " not found. A new one will be created.");
		}
		FileOutputStream out = new FileOutputStream(settingsFile);
		try {
			settings.storeToXML(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Load settings from an XML settings file. This is identical to loadSettingsFile(settingsFile, (Properties)null);
	 * 
	 * @param settingsFile
	 *          The settings file to load from
	 * @return The stored settings
	 * @throws IOException
	 * @throws InvalidPropertiesFormatException
	 */
	public static Properties loadSettingsFile(File settingsFile) throws InvalidPropertiesFormatException, IOException {
		return loadSettingsFile(settingsFile, (Properties) null);
	}

	/**
	 * Load settings from an XML settings file. If the settings could not be loaded (e.g. not found or invalid), the
	 * returned settings will be the same as the default settings.
	 * 
	 * @param settingsFile
	 *          The settings file to load from
	 * @param defaults
	 *          The default settings, may be null
	 * @return The loaded settings
	 */
	public static Properties loadSettingsFile(File settingsFile, Properties defaults) {
		Properties settings;

		if (defaults != null) {
			settings = new Properties(defaults);
		} else {
			settings = new Properties();
		}

		try {
			FileInputStream in = new FileInputStream(settingsFile);
			try {
				settings.loadFromXML(in);
			} catch (InvalidPropertiesFormatException e) {
				// no action needed, keep (possibly empty) default settings
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no action needed, keep (possibly empty) default settings
		}
		return settings;
	}

	/**
	 * Load settings from an XML settings file. Use this method, if you want to provide default settings from a resource
	 * file and load them, if the settings file does not exist.
	 * 
	 * @param settingsFile
	 *          file containing the user-saved settings
	 * @param classpathToDefaults
	 *          classpath to resource file containing default settings
	 * @return Properties object with loaded settings
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	public static Properties loadSettingsFile(File settingsFile, String classpathToDefaults)
			throws InvalidPropertiesFormatException, IOException {
		if (classpathToDefaults != null) {
			InputStream in = Util.class.getClassLoader().getResourceAsStream(classpathToDefaults);

			/*
			 * Read defaults from classpath. If they cannot be read, there is no reason to go on, since all settings are
			 * missing values (i.e. a potential error in the program code)
			 */
			Properties defaults = new Properties();
			defaults.loadFromXML(in);

			return loadSettingsFile(settingsFile, defaults);
		} else {
			return loadSettingsFile(settingsFile, (Properties) null);
		}
	}

	/**
	 * Convert a long value, representing milliseconds to a string with the meaning hh:mm:ss.SSS.
	 * 
	 * @param timeInMillis
	 *          the time in milliseconds
	 * @return the time in hh:mm:ss.SSS
	 */
	public static String millisecondsToHHmmssSSS(long timeInMillis) {
		boolean negative = timeInMillis < 0;

		if (negative) {
			timeInMillis = -timeInMillis;
		}

		int milliseconds = (int) (timeInMillis % 1000);
		int seconds = (int) (timeInMillis / 1000 % 60);
		int minutes = (int) (timeInMillis / (1000 * 60) % 60);
		int hours = (int) (timeInMillis / (1000 * 60 * 60) % 24);
		int days = (int) (((timeInMillis / (1000 * 60 * 60)) / 24));
		hours += days * 24;

		String millisecondsStr = ((milliseconds < 10 ? "00" : (milliseconds < 100 ? "0" : "")) + milliseconds);
		String secondsStr = ((seconds < 10 ? "0" : "") + seconds);
		String minutesStr = ((minutes < 10 ? "0" : "") + minutes);
		String hoursStr = ((hours < 10 ? "0" : "") + hours);
		return (negative ? "-" : "") + hoursStr + ":" + minutesStr + ":" + secondsStr + "." + millisecondsStr;
	}

	/**
	 * Convert a long value, representing milliseconds to a string with the meaning hh:mm. This is the same method as
	 * millisecondsToHHmmssSSS, but it does not show seconds and milliseconds.
	 * 
	 * @param timeInMillis
	 *          the time in milliseconds
	 * @return the time in hh:mm
	 */
	public static String millisecondsToHHmm(long timeInMillis) {
		// all work can be done in the other methods
		String time = millisecondsToHHmmssSSS(timeInMillis);
		// split off last seconds and milliseconds
		return time.substring(0, time.lastIndexOf(':'));
	}

	/**
	 * Convert a long value, representing milliseconds to a string with the meaning hh:mm:ss. This is the same method as
	 * millisecondsToHHmmssSSS, but it does not show milliseconds.
	 * 
	 * @param timeInMillis
	 *          the time in milliseconds
	 * @return the time in hh:mm:ss
	 */
	public static String millisecondsToHHmmss(long timeInMillis) {
		// all work can be done in the other methods
		String time = millisecondsToHHmmssSSS(timeInMillis);
		// split off last milliseconds
		return time.substring(0, time.lastIndexOf('.'));
	}

	/**
	 * Convert a long value, representing milliseconds to a string with the meaning mm:ss. Hours are added to the
	 * minutes and milliseconds are not shown.
	 * 
	 * @param timeInMillis
	 *          the time in milliseconds
	 * @return the time in mm:ss
	 */
	public static String millisecondsTommss(long timeInMillis) {
		boolean negative = timeInMillis < -999;

		if (timeInMillis < 0) {
			timeInMillis = -timeInMillis;
		}

		int seconds = (int) (timeInMillis / 1000 % 60);
		int minutes = (int) (timeInMillis / (1000 * 60) % 60);
		int hours = (int) (timeInMillis / (1000 * 60 * 60) % 24);
		int days = (int) (((timeInMillis / (1000 * 60 * 60)) / 24));
		hours += days * 24;
		minutes += hours * 60;

		String secondsStr = ((seconds < 10 ? "0" : "") + seconds);
		String minutesStr = ((minutes < 10 ? "0" : "") + minutes);
		return (negative ? "-" : "") + minutesStr + ":" + secondsStr;
	}

	/**
	 * Retrieves the Rendering Hint Value for activating AA text, depending on the Java version.
	 * 
	 * @return the AA rendering hint value
	 * @throws ClassNotFoundException
	 */
	public static Object getAATextRenderingHintValue() throws ClassNotFoundException {
		String renderingHintValueName = System.getProperty("java.version").compareTo("1.6") >= 0 ? "VALUE_TEXT_ANTIALIAS_GASP"
				: "VALUE_TEXT_ANTIALIAS_ON";
		try {
			Field f = RenderingHints.class.getDeclaredField(renderingHintValueName);
			return f.get(null);
		} catch (Exception e) {
			throw new ClassNotFoundException("Rendering hint value name for text AA could not be retrieved!");
		}
	}

	/**
	 * Check, if the system font size is large.
	 * 
	 * @return true, if system font size is large.
	 */
	public static boolean isLargeFontSize() {
		if (getSystemDefaultFontSize() > 11) {
			return true;
		}
		return false;
	}

	/**
	 * Check, if the system font size is extra large.
	 * 
	 * @return true, if system font size is extra large.
	 */
	public static boolean isExtraLargeFontSize() {
		if (getSystemDefaultFontSize() > 13) {
			return true;
		}
		return false;
	}

	/**
	 * Get the size of the system default font.
	 * 
	 * @return the default font size
	 */
	public static int getSystemDefaultFontSize() {
		return ((Font) UIManager.get("Label.font")).getSize();
	}

	/**
	 * Serializes an object to a file.
	 * 
	 * @param obj
	 *          the object to serialize
	 * @param file
	 *          the file to write to
	 * @throws IOException
	 *           if the serialization encountered and I/O-Exception.
	 */
	public static void writeObjectToFile(Object obj, File file) throws IOException {

		FileOutputStream fs = new FileOutputStream(file);
		DebuggingObjectOutputStream os = new DebuggingObjectOutputStream(fs);

		try {
			os.writeObject(obj);
		} catch (IOException e) {
			String stack = "";
			for (Object o : os.getStack()) {
				stack += o.getClass() + ", ";
			}

			log("Serialization error. Path to bad object: " + stack);
			throw e;

		} finally {
			os.close();
		}
	}

	/**
	 * Deserializes an object from a file.
	 * 
	 * @param file
	 *          the file to read from
	 * @return the deserialized object
	 * @throws IOException
	 *           the deserialization encountered and I/O-Exception
	 * @throws ClassNotFoundException
	 */
	public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
		FileInputStream fs = new FileInputStream(file);
		return readObjectFromInputStream(fs);
	}

	/**
	 * Deserializes an object from an InputStream.
	 * 
	 * @param is
	 *          the stream to read from
	 * @return the deserialized object
	 * @throws IOException
	 *           the deserialization encountered and I/O-Exception
	 * @throws ClassNotFoundException
	 */
	public static Object readObjectFromInputStream(InputStream is) throws IOException, ClassNotFoundException {
		Object ret = null;

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(is);
			ret = ois.readObject();
		} finally {
			if (ois != null) {
				ois.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the dimension of the max available Screen resolution.
	 * 
	 * @return the maximum frame size the screen has.
	 */
	public static Dimension getMaximumFrameSize() {
		return getMaximumFrameSize(getDefaultGraphicsConfiguration());
	}

	/**
	 * Returns the dimension of the max available Screen resolution.
	 * 
	 * @return the maximum frame size the screen has.
	 */
	public static Dimension getMaximumFrameSize(GraphicsConfiguration gc) {
		Dimension screenSize = new Dimension(gc.getDevice().getDisplayMode().getWidth(), gc.getDevice().getDisplayMode()
				.getHeight());
		Insets screenInsets = getScreenInsets(gc);

		return new Dimension(screenSize.width - screenInsets.left - screenInsets.right, screenSize.height
				- screenInsets.top - screenInsets.bottom);
	}

	/**
	 * Returns the insets of the default screen.
	 * 
	 * @return the screen insets
	 */
	public static Insets getScreenInsets() {
		return getScreenInsets(getDefaultGraphicsConfiguration());
	}

	/**
	 * Returns the insets of the given graphics configuration
	 * 
	 * @param gc
	 * @return
	 */
	public static Insets getScreenInsets(GraphicsConfiguration gc) {
		return Toolkit.getDefaultToolkit().getScreenInsets(gc);
	}

	private static GraphicsConfiguration getDefaultGraphicsConfiguration() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		return gd.getDefaultConfiguration();
	}

	/**
	 * Lets a frame appear on the center of the screen.
	 * 
	 * @param frame
	 *          the frame to be located.
	 */

	public static void locateOnScreen(Frame frame) {
		Dimension paneSize = frame.getSize();
		Dimension screenSize = frame.getToolkit().getScreenSize();
		frame.setLocation((screenSize.width - paneSize.width) / 2, (screenSize.height - paneSize.height) / 2);
	}

	static void log(Object toLog) {
		Logger.getInstance().log(Util.class, toLog);
	}

	private static void log(Object toLog, Throwable t) {
		Logger.getInstance().log(Util.class, toLog, t);
	}

	/**
	 * Counts the occurences of a specified character within a string.
	 * 
	 * @param c
	 *          the character to count.
	 * @return the number of occurences.
	 */
	public static int countCharOccurenceInString(String text, char c) {
		int count = 0;
		StringCharacterIterator iter = new StringCharacterIterator(text);
		while (true) {
			if (iter.current() == c)
				count++;
			if (iter.next() == CharacterIterator.DONE)
				break;
		}
		return count;
	}

	/**
	 * Executes the UNIX "chmod" command on the given file.
	 * 
	 * @param file
	 *          the File for which to execute "chmod"
	 * @param mode
	 *          the mode argument to "chmod", e.g. "777"
	 * @throws IOException
	 */
	public static void chmod(File file, String mode) throws IOException {

		String cmd[] = { "chmod", mode, file.getAbsolutePath() };

		String cmdString = "";
		for (String curr : cmd) {
			cmdString += " " + curr;
		}

		log("Executing command '" + cmdString + "'...");
		Process proc = Runtime.getRuntime().exec(cmd);
		logStream(proc.getInputStream());
		logStream(proc.getErrorStream());
	}

	private static void logStream(InputStream in) {
		try {
			InputStreamReader ir = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(ir);
			String line = null;
			while ((line = br.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			log("Error while logging input stream!", e);
		}
	}

	/**
	 * Copies all files from a source directory to a target directory.
	 * 
	 * @param sourceDir
	 *          the source directory
	 * @param targetDir
	 *          the targeet directory
	 * @param recurse
	 *          set to true, if all files in sub-directories should be copied, too.
	 * @throws IOException
	 */
	public static void copyAllFiles(File sourceDir, File targetDir, boolean recurse) throws IOException {
		for (File currentFile : sourceDir.listFiles()) {
			File targetFile = new File(targetDir, currentFile.getName());

			if (currentFile.isDirectory()) {
				if (recurse) {
					copyAllFiles(currentFile, targetFile, recurse);
				}
			} else {
				targetDir.mkdirs();

				log("Copying file '" + currentFile + "' to '" + targetFile + "'...");

				copyFile(currentFile, targetFile);
			}
		}
	}

	/**
	 * Deletes all files in a given directory.
	 * 
	 * @param directory
	 *          the directory that contains the files to delete.
	 * @param recurse
	 *          set to true, if all files in sub-directories should be deleted, too. Note, that the directory itself is not
	 *          deleted.
	 */
	public static void deleteAllFiles(File directory, boolean recurse) {
		for (File currentFile : directory.listFiles()) {
			if (currentFile.isDirectory()) {
				if (recurse) {
					deleteAllFiles(currentFile, recurse);
				} else {
					continue;
				}
			}

			log("Deleting file '" + currentFile + "'...");

			currentFile.delete();
		}
	}

	/**
	 * Moves all files from a source directory to a target directory.
	 * 
	 * @param sourceDir
	 *          the source directory
	 * @param targetDir
	 *          the targeet directory
	 * @param recurse
	 *          set to true, if all files in sub-directories should be moved, too.
	 * @throws IOException
	 */
	public static void moveAllFiles(File sourceDir, File targetDir, boolean recurse) throws IOException {
		copyAllFiles(sourceDir, targetDir, recurse);
		deleteAllFiles(sourceDir, recurse);
	}

	/**
	 * Return HashSet of all files that are included in a directory
	 * 
	 * @param directory
	 *          The directory from which getting the included files
	 * @param recursive
	 *          set to true, if the files in sub-directories should be included instead of the sub-directories
	 * @return HashSet containing the included files
	 */
	public static Set<File> getAllFilesInDir(File directory, boolean recursive) {
		HashSet<File> files = new HashSet<File>();

		for (File file : directory.listFiles()) {
			if (file.isDirectory() && recursive) {
				files.addAll(getAllFilesInDir(file, true));
			} else {
				files.add(file);
			}
		}

		return files;
	}

	/**
	 * Test if it's possible to write to a given directory. This test tries to write a temporary file. So this method
	 * returns <code>false</code> if your computer can not create a temp file...
	 * 
	 * @return <code>true</code>, if the directory exists and it's possible to write to it; <code>false</code> otherwise.
	 */
	public static boolean canWriteInDirectory(File dir) {
		if (dir.isDirectory()) {
			try {
				File dummy = File.createTempFile("updateTest", null, dir);

				if (!dummy.exists()) {
					return false;
				}

				dummy.delete();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the MD5-Hash of a FileInputStream.
	 * 
	 * @param in
	 *          the InputStream to get the Hash code.
	 * @return the MD5-Hash of the InputStream.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String md5Hash(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");

		byte[] bytes = new byte[1048576];
		int read = in.read(bytes);
		while (read >= 0) {
			digest.update(bytes, 0, read);
			read = in.read(bytes);
		}

		return String.format("%032x", new BigInteger(1, digest.digest()));
	}

	/**
	 * Returns the MD5-Hash code of a File.
	 * 
	 * @param file
	 *          the File to get the Hash code.
	 * @return the MD5-Hash of the File.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String md5FileHash(File file) throws IOException, NoSuchAlgorithmException {
		FileInputStream stream = new FileInputStream(file);
		try {
			return md5Hash(stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * Calculates the MD5 hash for a given String and returns this hash as a string.
	 * 
	 * @param in
	 *          input String for which the hash code will be calculated
	 * @return MD5 hash as a string
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String md5Hash(String in) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = digest.digest(in.getBytes("UTF-16"));

		return new BigInteger(1, bytes).toString(16);
	}

	/**
	 * Verifies the integrity of a given file, regarding the file size and the MD5 hash value.
	 * 
	 * @param file
	 *          The file to check
	 * @param size
	 *          The expected file size
	 * @param md5Hash
	 *          The expected hash value
	 * @return true, if the size and the md5 hash value match, otherwise false
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static boolean verifyFileIntegrity(File file, long size, String md5Hash) throws IOException,
			NoSuchAlgorithmException {
		boolean result = false;

		// only calculate the MD5 if the size is correct
		if (file.exists() && file.length() == size) {
			String hash = md5FileHash(file);
			result = hash.equals(md5Hash);
		}

		return result;
	}

	/**
	 * Returns the Frame or Window which is the direct Parent of the given GuiComponent.
	 * 
	 * @param comp
	 *          the GuiComponent to get the parent frame.
	 * @return the Frame in which the GuiComponent is.
	 */
	public static Window getOwnerWindow(Component comp) {
		if (comp == null) {
			return null;
		}

		if (comp instanceof Window) {
			return ((Window) comp);
		}

		return getOwnerWindow(comp.getParent());
	}

	/**
	 * Returns the Frame which is the direct Parent of the given GuiComponent.
	 * 
	 * @param comp
	 *          the GuiComponent to get the parent frame.
	 * @return the Frame in which the GuiComponent is.
	 */
	public static Frame getOwnerFrame(Component comp) {
		if (comp == null) {
			return null;
		}

		if (comp instanceof Frame) {
			return ((Frame) comp);
		}

		return getOwnerFrame(comp.getParent());
	}

	/**
	 * Get the name of the modifier key used in this OS. The name is read out from the resources so that it can be
	 * adapted to the corresponding language.
	 */
	public static String getModifierKeyName() {
		if (System.getProperty("mrj.version") == null) {
			return TextResources.getInstance(UTIL_RESOURCE_BUNDLE_NAME).getString("MODIFIER_KEY_NAME_DEFAULT");
		} else {
			return TextResources.getInstance(UTIL_RESOURCE_BUNDLE_NAME).getString("MODIFIER_KEY_NAME_MAC");
		}
	}

	/**
	 * Render a given panel to a BufferedImage.
	 * 
	 * Note: The panel to render must not have an window-owner.
	 * 
	 * @param panel
	 *          The panel with graphics to render.
	 * @return The BufferedImage containing the same graphics as the panel.
	 */
	public static BufferedImage renderPanelToBufferedImage(JPanel panel) {
		// create window for displaying panel
		JFrame tempFrame = new JFrame();

		// put panel into window and compute panel size
		tempFrame.getContentPane().add(panel);
		tempFrame.setSize(panel.getPreferredSize().width, panel.getPreferredSize().height);
		tempFrame.setLocation(0, 0);
		tempFrame.pack();

		// render graphics into BufferedImage
		BufferedImage image = new BufferedImage(panel.getSize().width, panel.getSize().height,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();

		panel.printAll(g2);

		g2.dispose();
		tempFrame.dispose();

		return image;
	}

	/**
	 * Save a BufferedImage to a file.
	 * 
	 * @param image
	 *          The image to save.
	 * @param file
	 *          The file to which the image will be saved.
	 * @param formatName
	 *          The format in which the image will be written
	 */
	public static void saveImageToFile(BufferedImage image, File file, String formatName) {
		// write image to file
		try {
			log(ImageIO.write(image, formatName, file) ? "Image was successfully saved." : "Saving to image file has failed!");
		} catch (IOException ioe) {
			log("Saving to image file has failed!", ioe);
		}
	}
}
