/*
 * Plays an audio file named by a file URL in a small window with a play/pause toggle, a stop
 * button and a position slider. The constructor builds the controls, wires listeners that all
 * share the one BasicPlayer, then opens the file and starts playback before packing and showing
 * the window. Player callbacks arrive off the event thread and are forwarded to it to move the
 * slider and swap the toggle's icons. Dragging the slider stops the player, and releasing it seeks
 * and restarts playback. Closing the window pauses and then stops the player.
 */
package de.galdalio.trainer.viewer;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioViewer extends ViewerWindow {

	private static final long serialVersionUID = -4226444549161649629L;

	private BasicPlayer player;

	private static final Logger logger = LoggerFactory.getLogger(AudioViewer.class);

	public AudioViewer(Component inCenterOf, String title, URL url) throws ViewerException {
		super(inCenterOf, title);
		try {
			// The URL must convert to a URI and then to a File; a URISyntaxException is turned
			// into a ViewerException at the end of the constructor.
			File f = new File(url.toURI());

			player = new BasicPlayer();
			JPanel maincontentpanel = new GaldalioInternalFrame("", new BorderLayout()).getContent();

			// play button
			final Icon playIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play12_grey.gif"));
			final Icon playRolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play12_grey_light.gif"));
			final Icon playPressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play12_grey_dark.gif"));
			final Icon pauseIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause12_grey.gif"));
			final Icon pauseRolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause12_grey_light.gif"));
			final Icon pausePressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause12_grey_dark.gif"));
			// The toggle starts with the pause icons because playback is started at the end of the
			// constructor; stateUpdated swaps the icons afterwards. A click pauses while playing,
			// resumes while paused, and otherwise (for example after the stop button) calls play.
			final JButton playButton = createRolloverButton(pauseIcon, pauseRolloverIcon, pausePressedIcon, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						if (player.getStatus() == BasicPlayer.PLAYING) {
							player.pause();
						} else if (player.getStatus() == BasicPlayer.PAUSED) {
							player.resume();
						} else {
							player.play();
						}
					} catch (BasicPlayerException e1) {
						logger.error("Exception occurred during audio playback!", e1);
					}

				}
			});

			// stop button
			Icon stopIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/stop12_grey.gif"));
			Icon stopIconRolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/stop12_grey_light.gif"));
			Icon stopIconPressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/stop12_grey_dark.gif"));

			// progress slider
			final JSlider slider = new JSlider(0, (int) f.length(), 0);
			slider.setOpaque(false);
			slider.addChangeListener(new ChangeListener() {

				// Set only when a drag stopped a running player, so that the release restarts it.
				// A stop made by the stop button leaves it false.
				private boolean stopped;

				@Override
				public void stateChanged(ChangeEvent e) {

					// While the knob is dragged, the first adjusting event stops the player. Later
					// adjusting events find it STOPPED and do nothing.
					if (slider.getValueIsAdjusting()) {
						try {
							if (player.getStatus() != BasicPlayer.STOPPED) {
								// if the player is stopped we dont need to stop
								// it
								player.stop();
								stopped = true;
							}
						} catch (BasicPlayerException e1) {
							logger.error("Exception occurred during audio playback!", e1);
						}
					} else if (player.getStatus() == BasicPlayer.STOPPED) {
						// seek only once the player has been stopped, then resume if it was stopped for seeking
						try {
							// Non-adjusting changes only act when the player is STOPPED, so
							// setValue calls from progress during playback never seek. Example:
							// the stop button sets the value to 0, the player is stopped, seek(0)
							// runs, and play is skipped because stopped is false.
							player.seek(slider.getValue());
							if (stopped) {
								player.play();
								stopped = false;
							}
						} catch (BasicPlayerException e1) {
							logger.error("Exception occurred during audio playback!", e1);
						}
					}

				}
			});

			final JButton stopButton = createRolloverButton(stopIcon, stopIconRolloverIcon, stopIconPressedIcon, new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						player.stop();
						// Setting 0 triggers the change listener, which seeks back to the start
						// without restarting playback.
						slider.setValue(0);
					} catch (BasicPlayerException e1) {
						logger.error("Exception occurred during audio playback!", e1);
					}
				}
			});

			// spacer
			JPanel spacerLeft = new JPanel();
			spacerLeft.setBorder(BorderFactory.createEmptyBorder());
			spacerLeft.setPreferredSize(new Dimension(2, 2));
			spacerLeft.setMaximumSize(spacerLeft.getPreferredSize());
			spacerLeft.setOpaque(false);
			JPanel spacerRight = new JPanel();
			spacerRight.setBorder(BorderFactory.createEmptyBorder());
			spacerRight.setPreferredSize(new Dimension(2, 2));
			spacerRight.setMaximumSize(spacerRight.getPreferredSize());
			spacerRight.setOpaque(false);

			// toolbar
			JToolBar toolbar = new JToolBar();
			toolbar.setOpaque(false);
			toolbar.setBorder(BorderFactory.createEmptyBorder());
			toolbar.setFloatable(false);
			toolbar.setRollover(true);
			toolbar.add(spacerLeft);
			toolbar.add(playButton);
			toolbar.add(stopButton);
			toolbar.add(slider);
			toolbar.add(spacerRight);

			maincontentpanel.add(toolbar, BorderLayout.CENTER);
			sif.add(maincontentpanel);

			/*
			 * 
			 * add listener
			 */
			addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosed(WindowEvent e) {
					try {
						logger.info("Pausing player...");
						// Pause runs at once inside windowClosed, while stop is queued as a later
						// event-thread task.
						player.pause();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									logger.info("Stopping player...");
									player.stop();
								} catch (BasicPlayerException e) {
									logger.error("Exception occurred during audio playback!", e);
								}
							}
						});
					} catch (BasicPlayerException e1) {
						logger.error("Exception occurred during audio playback!", e1);
					}
				}
			});

			player.addBasicPlayerListener(new BasicPlayerListener() {

				@Override
				public void opened(Object stream, Map properties) {
				}

				@Override
				public void progress(int bytesread, long microseconds, byte[] pcmdata, Map properties) {
					// player events arrive on the playback thread; the slider is changed on the event thread
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Because the slider's maximum is the file length, the knob shows the
							// share of bytes read so far.
							slider.setValue(bytesread);
						}
					});
				}

				@Override
				public void setController(BasicController controller) {
				}

				@Override
				public void stateUpdated(BasicPlayerEvent event) {
					// Event names are logged only in dev mode; the icon update below happens in
					// every mode.
					if (GaldalioGlobals.isDevMode()) {
						switch (event.getCode()) {
						case BasicPlayerEvent.UNKNOWN:
							logger.info("UNKNOWN");
							break;
						case BasicPlayerEvent.OPENING:
							logger.info("OPENING");
							break;
						case BasicPlayerEvent.OPENED:
							logger.info("OPENED");
							break;
						case BasicPlayerEvent.PLAYING:
							logger.info("PLAYING");
							break;
						case BasicPlayerEvent.STOPPED:
							logger.info("STOPPED");
							break;
						case BasicPlayerEvent.PAUSED:
							logger.info("PAUSED");
							break;
						case BasicPlayerEvent.RESUMED:
							logger.info("RESUMED");
							break;
						case BasicPlayerEvent.SEEKING:
							logger.info("SEEKING");
							break;
						case BasicPlayerEvent.SEEKED:
							logger.info("SEEKED");
							break;
						case BasicPlayerEvent.EOM:
							logger.info("EOM");
							break;
						default:
							logger.info("Unknown BasicPlayerEvent: " + event.getCode());
						}
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// PLAYING and RESUMED show the pause icons, and PAUSED and STOPPED
							// show the play icons. Other codes such as OPENED, SEEKING or EOM
							// leave the icons as they are.
							if (event.getCode() == BasicPlayerEvent.PLAYING || event.getCode() == BasicPlayerEvent.RESUMED) {
								playButton.setIcon(pauseIcon);
								playButton.setRolloverIcon(pauseRolloverIcon);
								playButton.setPressedIcon(pausePressedIcon);
							} else if (event.getCode() == BasicPlayerEvent.PAUSED || event.getCode() == BasicPlayerEvent.STOPPED) {
								playButton.setIcon(playIcon);
								playButton.setRolloverIcon(playRolloverIcon);
								playButton.setPressedIcon(playPressedIcon);
							}
						}
					});

				}

			});

			/*
			 * start playback
			 */
			try {
				// If opening or starting fails, the error is logged and a ViewerException is
				// thrown, so the window is never packed or shown.
				player.open(f);
				player.play();
			} catch (BasicPlayerException e) {
				String message = "Exception occurred during audio playback!";
				logger.error(message, e);
				throw new ViewerException(message);
			}

			pack();
			setLocationRelativeTo(inCenterOf);
			setVisible(true);

		} catch (URISyntaxException e) {
			String message = "Unable to open file " + url + " due to an URISyntaxException";
			logger.error(message, e);
			throw new ViewerException(message);
		}
	}

	/**
	 * Builds an icon-only button with no border, fill or focus ring, so only the icons are
	 * visible. The rollover and pressed icons replace the normal one on hover and press.
	 */
	private JButton createRolloverButton(Icon buttonIcon, Icon rolloverIcon, Icon pressedIcon, ActionListener actionListener) {
		JButton button = new JButton(buttonIcon);
		button.setOpaque(false);
		button.setFocusPainted(false);
		button.addActionListener(actionListener);
		button.setRolloverIcon(rolloverIcon);
		button.setPressedIcon(pressedIcon);
		button.setRolloverEnabled(true);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		return button;
	}

	public static boolean isAudioUrl(URL sourceurl) {
		if (sourceurl == null)
			return false;
		// Case-insensitive suffix test on getFile, which includes any query string. Example:
		// "/a/Song.MP3" gives true, while "/a/song.mp3?x=1" gives false.
		return sourceurl.getFile().toLowerCase().toLowerCase().endsWith(".mp3");
	}
}
