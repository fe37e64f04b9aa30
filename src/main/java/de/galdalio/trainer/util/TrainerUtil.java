package de.galdalio.trainer.util;

import de.jalmero.util.config.AbstractConfigComponent;
import de.jalmero.util.config.Config;
import de.jalmero.util.config.ConfigComponentHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainerUtil {

	private static final Logger logger = LoggerFactory.getLogger(TrainerUtil.class);

	private static final Thread DUMMY_HOOK = new Thread();

	/**
	 * @param header
	 * @param content
	 * @param viewHint
	 * @param config
	 * @param parentComponent
	 */
	public static void showDeactivateableDialog(String header, String content, String viewHint, Config config, Component parentComponent) {

		// Config components and handler
		AbstractConfigComponent abstractconfig = new AbstractConfigComponent<JCheckBox>(new JCheckBox(), config, viewHint) {

			@Override
			public String getComponentValue() {
				return getComponent().isSelected() ? "true" : "false";
			}

			protected void displayConfigValue() {
				boolean bool = super.config.getBool(super.key);
				getComponent().setSelected(bool);
			}

		};

		ConfigComponentHandler configHandler = new ConfigComponentHandler();
		configHandler.addConfigComponent(abstractconfig);

		// Final view layout

		Box checkBoxLine = Box.createHorizontalBox();
		checkBoxLine.add(new JLabel(TrainerTextResources.getString("SELECTION_LABEL_CARD_BOX_WARNINGS_SHOW_MESSAGE")));
		checkBoxLine.add(Box.createRigidArea(new Dimension(5, 0)));
		checkBoxLine.add((JCheckBox) abstractconfig.getComponent());
		checkBoxLine.setAlignmentX(Box.LEFT_ALIGNMENT);
		checkBoxLine.setMaximumSize(checkBoxLine.getPreferredSize());
		checkBoxLine.setMinimumSize(checkBoxLine.getPreferredSize());

		JTextPane textPane = TrainerHtmlUtil.createHtmlPane(content);
		textPane.setAlignmentX(Box.LEFT_ALIGNMENT);
		textPane.setMaximumSize(textPane.getPreferredSize());
		textPane.setMinimumSize(textPane.getPreferredSize());

		Box pane = Box.createVerticalBox();
		pane.add(textPane);
		pane.add(Box.createRigidArea(new Dimension(0, 8)));
		pane.add(checkBoxLine);
		pane.add(Box.createRigidArea(new Dimension(0, 15)));

		JOptionPane.showMessageDialog(parentComponent, pane, header, JOptionPane.INFORMATION_MESSAGE);
		configHandler.commit();
	}

	/**
	 * Writes an Object to a file.
	 * 
	 * @param obj
	 *            an object (e.g. a Card object)
	 * @param targetFile
	 *            the file to write to
	 * @throws IOException
	 *             if an I/O exception occurs
	 * @throws FileNotFoundException
	 *             if the targetFile cannot be written to
	 */
	public static void writeObjectToFile(Object obj, File targetFile) throws FileNotFoundException, IOException {

		try (FileOutputStream fOut = new FileOutputStream(targetFile); ObjectOutputStream objOut = new ObjectOutputStream(fOut)) {
			objOut.writeObject(obj);
		}
	}

	/**
	 * Reads an Object from a file.
	 * 
	 * @param sourceFile
	 *            the file to read from
	 * @return an Object contained in sourceFile
	 * @throws IOException
	 *             if an I/O exception occurs
	 * @throws FileNotFoundException
	 *             if sourceFile cannot be read
	 * @throws ClassNotFoundException
	 *             if the object type of the object to retrieve cannot be found
	 *             in the current context
	 */
	public static Object readObjectFromFile(File sourceFile) throws FileNotFoundException, IOException, ClassNotFoundException {

		try (FileInputStream fIn = new FileInputStream(sourceFile); ObjectInputStream objIn = new ObjectInputStream(fIn)) {
			return objIn.readObject();
		}
	}

	/**
	 * This method loads a properties with the corresponding defaults.
	 * 
	 * If the file could not be found, the returned properties holds the default
	 * values or is empty (if defaults is null).
	 * 
	 * @param propFile
	 *            the Properties file to load
	 * @param defaultPropertiesFileName
	 *            name of an internal properties file as fallback
	 * @return a Properties file with defaults set
	 */
	public static Properties loadPropertiesFile(File propFile, String defaultPropertiesFileName) {
		Properties defaultProps = new Properties();
		if (defaultPropertiesFileName != null) {
			try (InputStream stream = TrainerUtil.class.getClassLoader().getResourceAsStream(defaultPropertiesFileName)) {
				defaultProps.loadFromXML(stream);
			} catch (Exception e) {
				logger.info("Could not read defaults from internal file (" + defaultPropertiesFileName + "). Using empty defaults.");
			}
		}
		return loadPropertiesFile(propFile, defaultProps);
	}

	/**
	 * This method loads a properties with the corresponding defaults.
	 * 
	 * If the file could not be found, the returned properties holds the default
	 * values or is empty (if defaults is null).
	 * 
	 * @param propFile
	 *            the Properties file to load
	 * @param defaults
	 *            the default values for the property file.
	 * @return a Properties file with defaults set
	 */
	public static Properties loadPropertiesFile(File propFile, Properties defaults) {
		Properties props = null;
		if (defaults == null) {
			props = new Properties();
		} else {
			props = new Properties(defaults);
		}

		// Try to read the file's properties
		try (FileInputStream fStream = new FileInputStream(propFile)) {
			props.loadFromXML(fStream);
		} catch (Exception e) {
			logger.info("Could not read properties from file (" + propFile.getAbsolutePath() + "). Reading defaults...");
		}
		return props;
	}

	/**
	 * Saves a Properties file to the harddisk.
	 * 
	 * @param propFile
	 *            the file to write to. If not existent, the file will be
	 *            created.
	 * @param props
	 *            a Properties
	 * 
	 * @throws FileNotFoundException
	 *             if the properties file cannot be written
	 * @throws IOException
	 *             if an I/O exception occurs
	 */
	public static void storePropertiesFile(File propFile, Properties props) throws FileNotFoundException, IOException {
		if (!propFile.exists()) {
			logger.info("File " + propFile.getName() + " not found. A new one will be created.");
		}
		try (FileOutputStream fOut = new FileOutputStream(propFile)) {
			props.storeToXML(fOut, null);
		}
	}
	
	/**
	 * @return true if the JVM is currently shutting down
	 */
	public static boolean isShuttingDown(){
		try {
			// we are trying to add a hook
			Runtime.getRuntime().addShutdownHook(DUMMY_HOOK);
			
			// this code will be reached only if the exception above is not thrown
			Runtime.getRuntime().removeShutdownHook(DUMMY_HOOK);
			
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}
	
	/**
	 * Launches a second instance of the local application.
	 * 
	 * @param f
	 * 		the location of the application
	 * 
	 * @return true if a new instance was started<br />
	 * false if the file was no jar file
	 * 
	 * @throws IOException
	 * 		
	 */
	public static boolean startJarWithCurrentJava(File f) throws IOException, URISyntaxException {
		return startJarWithCurrentJava(f, null);
	}
	
	/**
	 * Launches a second instance of the local application.
	 * 
	 * @param file
	 * 		the location of the application
	 * @param comand
	 * 		a string to append as command to the Java call
	 * 
	 * @return true if a new instance was started<br />
	 * false if the file was no jar file
	 * @throws URISyntaxException 
	 * 
	 * @throws IOException
	 * 		
	 */
	public static boolean startJarWithCurrentJava(File file, String comand) throws IOException, URISyntaxException {
		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		
		if (!file.getName().endsWith(".jar")) {
			logger.info("Application was not startet as jar file. Can't restart.");
			return false;
		}
		
		List<String> commandList = new ArrayList<>();
		commandList.add(javaBin);
		commandList.add("-jar");
		commandList.add(file.getPath());
		if (comand != null && ! "".equals(comand)) {
			commandList.add(comand);
		}
		
		logger.debug("Starting jar file with this command: " + String.join(" ", commandList));
		
		ProcessBuilder builder = new ProcessBuilder(commandList);
		builder.directory(file.getParentFile());
		builder.start();
		
		return true;
	}
}
