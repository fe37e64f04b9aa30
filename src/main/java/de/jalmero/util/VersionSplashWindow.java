package de.jalmero.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalProgressBarUI;

public class VersionSplashWindow extends JWindow {
	// Constants
	private static final String SPLASH_FILE_PREFIX = "splash";
	private static final String SPLASH_FILE_SUFFIX = ".png";

	private JProgressBar progressBar;
	private int progress = 0;

	/**
	 * Create a splash window for a specified application version with given splash image and display it.
	 * 
	 * @param frame
	 *          The owner frame of the splash window
	 * @param applicationTitle
	 *          The name of the application - will be printed in splash window
	 * @param version
	 *          The version string to check for the splash file. If the file will be found, the splash screen will show
	 *          the file's image and the version number won't be shown.
	 * @param lookupDirectory
	 *          The directory in which to look for the splash file
	 * @param defaultImageFile
	 *          Image file which will be used if the splash image was not found
	 * @param waitTimeMillis
	 *          Time to show the splash before automatically closing; set to zero to close manually
	 */
	public VersionSplashWindow(Frame frame, String applicationTitle, Version version, File lookupDirectory,
			URL defaultImageFile, int waitTimeMillis) {

		// Create splash window
		super(frame);

		// Create splash text
		final String[] subs = { applicationTitle, (version != null ? version.toPresentableString() : "N/A") };
		String splashText = TextResources.getInstance(Util.UTIL_RESOURCE_BUNDLE_NAME).getStringWithSubstitution(
				"SPLASH_INIT_TEXT", subs);

		// Look for a version-specific splash file in the lookup directory
		File splashFile = getVersionSplashFile(lookupDirectory, version);
		URL url = defaultImageFile;
		if (splashFile.exists()) {
			try {
				url = splashFile.toURL();
				splashText = "";
			} catch (MalformedURLException e) {
			}
		}

		// Set wait cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Build the splash screen
		BackgroundPanel bg = new BackgroundPanel(url);
		setContentPane(bg);
		bg.setLayout(new BorderLayout());

		// .. create custom progress bar
		progressBar = new JProgressBar();
		progressBar.setBorderPainted(false);
		progressBar.setForeground(new Color(0, 0, 0, 16));
		progressBar.setOpaque(false);
		progressBar.setOrientation(JProgressBar.HORIZONTAL);

		// ... use default metal UI, if default UI is any other
		if (!UIManager.getLookAndFeel().getName().equals("Metal")) {
			progressBar.setUI(new MetalProgressBarUI());
		}

		progressBar.setPreferredSize(bg.getPreferredSize());
		getContentPane().add(progressBar, BorderLayout.SOUTH);

		// .. place and show glass pane above background and progress bar, so custom text can be drawn above all components
		JPanel glassPane = new JPanel(new GridLayout(2, 1));

		// ... place custom text inside an extra panel. The custom text can then be centered using a GridBagLayout
		JPanel labelPanel = new JPanel(new GridBagLayout());
		JLabel label = new JLabel(splashText);
		label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));
		labelPanel.setOpaque(false);
		labelPanel.add(label);

		glassPane.add(new JLabel("")); // empty label as a spacer to center the text in the middle or at third of height
		glassPane.add(labelPanel);
		glassPane.setOpaque(false);

		setGlassPane(glassPane);
		glassPane.setVisible(true);

		pack();

		// Center splash window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = bg.getPreferredSize();
		setLocation(screenSize.width / 2 - (labelSize.width / 2), screenSize.height / 2 - (labelSize.height / 2));

		// Show it
		setVisible(true);

		// Wait some seconds and close it automatically
		int pause = waitTimeMillis;
		final Runnable closerRunner = new Runnable() {
			public void run() {
				setVisible(false);
				dispose();
			}
		};

		if (waitTimeMillis > 0) {
			// Close on mouse click or automatically after waiting
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					setVisible(false);
					dispose();
				}
			});
			Runnable waitRunner = new Runnable() {
				public void run() {
					try {
						Thread.sleep(pause);
						SwingUtilities.invokeAndWait(closerRunner);
					} catch (Exception e) {
						e.printStackTrace();
						// can catch InvocationTargetException
						// can catch InterruptedException
					}
				}
			};
			Thread splashThread = new Thread(waitRunner, "SplashCloseThread");
			splashThread.start();
		}
	}

	/**
	 * Set the progress of the loading bar.
	 * 
	 * @param progress
	 *          The new progress in percent
	 */
	public void setProgress(int progress) {
		// Don't update the progress bar so often, to avoid updates in a too quick succession
		if (progress > this.progress + 1 || progress == 100) {
			progressBar.setIndeterminate(false);
			progressBar.setValue(progress);
			this.progress = progress;
		}
	}

	/**
	 * Get the progress of the loading bar.
	 * 
	 * @return The current progress in percent
	 */
	public int getProgress() {
		return progressBar.getValue();
	}

	/**
	 * The name for an image that is specific for a certain version.
	 */
	public static File getVersionSplashFile(File lookupDirectory, Version version) {
		return new File(lookupDirectory, SPLASH_FILE_PREFIX + (version != null ? version.toNumericalString() : "")
				+ SPLASH_FILE_SUFFIX);
	}

	/**
	 * Writes a version-dependent splash screen to a file.
	 * 
	 * @param image
	 *          the image containing the splash screen content
	 * @param version
	 *          the version of the corresponding splash screen
	 * @param directory
	 *          the directory to write the image to
	 */
	public static void writeVersionSplashFile(BufferedImage image, Version version, File directory) {
		Util.saveImageToFile(image, getVersionSplashFile(directory, version), "png");
	}

	private static class BackgroundPanel extends JPanel {
		Image image;

		/** Create a panel that contains an image reference. */
		public BackgroundPanel(URL imageFile) {
			try {
				image = ImageIO.read(imageFile);
				setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)));
			} catch (IOException e) {
			}
		}

		/** Draw the associated image on this panel, scaled to the panel size. */
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null) {
				g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
			}
		}
	}
}
