package de.galdalio.trainer.viewer;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.galdalio.trainer.util.OSDetector;
import de.galdalio.trainer.util.TrainerTextResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;
import uk.co.caprica.vlcj.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.direct.BufferFormat;
import uk.co.caprica.vlcj.player.direct.BufferFormatCallback;
import uk.co.caprica.vlcj.player.direct.DirectMediaPlayer;
import uk.co.caprica.vlcj.player.direct.RenderCallback;
import uk.co.caprica.vlcj.player.direct.RenderCallbackAdapter;
import uk.co.caprica.vlcj.player.direct.format.RV32BufferFormat;

public class VideoViewer extends ViewerWindow {
	
	private final static double SLIDER_STEP_SIZE = 1000.0;
	private static int videoWidth = 600;
	private static int videoHeight = 450;
	private final static int TOOLBAR_HEIGHT = 50;
	private final VideoSurfacePanel videoSurface;
	private final BufferedImage image;
	private final DirectMediaPlayerComponent mediaPlayerComponent;
	private boolean scaled = false;
	private JComponent mediaControlPanel;
	private final Dimension maximumVideoDimension;
	private JSlider slider;
	private JButton playButton;
	private JLabel timeLabel;
	
	private final static Logger logger = LoggerFactory.getLogger(VideoViewer.class);
	
	public VideoViewer(final Component owner, final String title, final URL location) throws VideoViewerException, ViewerException {
		super(owner, title);
		
		final JPanel paneForVideoButtons = new GaldalioInternalFrame("", new BorderLayout()).getContent();
		
		boolean found = new NativeDiscovery().discover();
		
		if(!found) {
			String bitSize = System.getProperty("sun.arch.data.model");
			if(!OSDetector.getOs().isMac() && bitSize != null && ("32".equals(bitSize) || "64".equals(bitSize))) {
				throw new VideoViewerException(TrainerTextResources.getStringWithSubstitution("VIDEO_VIEWER_ERROR_VLC_PLAYER_NOT_FOUND_WITH_BIT_SIZE", bitSize));
			} else {
				throw new VideoViewerException(TrainerTextResources.getString("VIDEO_VIEWER_ERROR_VLC_PLAYER_NOT_FOUND"));
			}
		}
		      
		maximumVideoDimension = new Dimension(getOwner().getWidth(), getOwner().getHeight() - TOOLBAR_HEIGHT - 30);
		
		videoSurface = new VideoSurfacePanel();
		paneForVideoButtons.add(videoSurface, BorderLayout.CENTER);
		
		final BufferFormatCallback bufferFormatCallback = new BufferFormatCallback() {
		    @Override
		    public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
		        return new RV32BufferFormat(maximumVideoDimension.width, maximumVideoDimension.height);
		    }
		};
		
		mediaPlayerComponent = new DirectMediaPlayerComponent(bufferFormatCallback) {
		    @Override
		    protected RenderCallback onGetRenderCallback() {
		        return new TutorialRenderCallbackAdapter();
		    }
		};                
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				mediaPlayerComponent.release();
			}
		});
		
		mediaPlayerComponent.getMediaPlayer().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
		    @Override
		    public void videoOutput(MediaPlayer mediaPlayer, int newCount) {
		        if(!scaled) {
		            final Dimension size = mediaPlayer.getVideoDimension();
		        	final Dimension scaledSize = scaleVideo(size);
		        	videoWidth = scaledSize.width;
		        	videoHeight = scaledSize.height;
		        	videoSurface.refreshVideoSize();
		            mediaControlPanel.setPreferredSize(new Dimension(videoWidth, TOOLBAR_HEIGHT));
		            pack();
		            scaled = true;
		        }
		    }

		    @Override
		    public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
		        refreshTimeLabel(newTime, mediaPlayer.getLength());
		        int sliderPosition = (int)(((double) newTime / mediaPlayer.getLength()) * SLIDER_STEP_SIZE);
		        slider.setValue(sliderPosition);
		    }
		    
		    @Override
		    public void mediaStateChanged(final MediaPlayer mediaPlayer, int newState) {
		    	ImageIcon appDefaultIcon;
		    	ImageIcon appRolloverIcon;
	        	ImageIcon appPressedIcon;
		        if (!mediaPlayer.isPlaying()) {
			        appDefaultIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play28_grey.png"));
			        appRolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play28_grey_light.png"));
			        appPressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play28_grey_dark.png"));
		        } else {
			        appDefaultIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey.png"));
			        appRolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_light.png"));
			        appPressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_dark.png"));
		        };
		        playButton.setIcon(appDefaultIcon);
		        playButton.setRolloverIcon(appRolloverIcon);
		        playButton.setPressedIcon(appPressedIcon);
		    }
		    
		    @Override
		    public void error(MediaPlayer mediaPlayer) {
		    	logger.error("Fehler im VLC Media Player!");
		    }
		});
		mediaControlPanel = createMediaControlPanel(mediaPlayerComponent.getMediaPlayer(), maximumVideoDimension.width);
	
		paneForVideoButtons.add(mediaControlPanel, BorderLayout.SOUTH);
		
		image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(maximumVideoDimension.width, maximumVideoDimension.height);                                               
		
		sif.add(paneForVideoButtons);
		setBounds(100, 100, videoWidth, videoHeight);
		
		if(!(canConnectToVideo(location) && mediaPlayerComponent.getMediaPlayer().prepareMedia(location.toString()))) {
			throw new VideoViewerException(TrainerTextResources.getString("VIDEO_VIEWER_ERROR_FILE_NOT_PREPARED"));
		}      
    }
    
    /**
     * Zeigt die {@link VideoViewer}-Komponente an bzw. verbirgt sie.
     * Beim Sichtbarmachen wird die Wiedergabe gestartet.
     * <p>
     * {@inheritDoc}
     */
    
    @Override
    public void setVisible(boolean isVisible) {
    	super.setVisible(isVisible);
    	if(isVisible) {
			mediaPlayerComponent.getMediaPlayer().play();
		}
    }
    
    private JComponent createMediaControlPanel(final MediaPlayer mediaPlayer, int width) {
    	
    	playButton = createRolloverButton(
			new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey.png")),
			new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_light.png")),
			new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_dark.png")),
			new ActionListener() {
	            @Override
	            public void actionPerformed(ActionEvent ae) {
	            	if(mediaPlayer.isPlaying()) {
	            		mediaPlayer.pause();
	            	} else {
	            		if(!mediaPlayer.isMediaParsed()) {
	            			logger.warn("Play button pressed before video info was parsed.");
	            		}
	            		mediaPlayer.play();
	            	}
	            }
	    	});                        
		    
        slider = new JSlider(0, (int)SLIDER_STEP_SIZE, 0);
        slider.setOpaque(false);
        slider.addChangeListener(new ChangeListener() {
        	
        	private boolean paused;
        	
			@Override
			public void stateChanged(ChangeEvent e) {
		        if(slider.getValueIsAdjusting()) {
		        	if(mediaPlayer.isPlaying()) {
		        		mediaPlayer.pause();
		        		paused = true;
		        	}
		        } else {
		        	if(!mediaPlayer.isPlaying()) {
		        		int newTime = (int)((slider.getValue() / SLIDER_STEP_SIZE) * mediaPlayer.getLength());
		        		mediaPlayer.setTime(newTime);
		        		refreshTimeLabel(newTime, mediaPlayer.getLength());
		        		if(paused) {
		        			mediaPlayer.play();
		        			paused = false;
		        		}
		        	}
		        }
			}
        });
        
        timeLabel = new JLabel("0:00/0:00");
        
        final JPanel borderPanel1 = new JPanel();
        borderPanel1.setBorder(BorderFactory.createEmptyBorder());
        borderPanel1.setPreferredSize(new Dimension(5, 5));
        borderPanel1.setMaximumSize(borderPanel1.getPreferredSize());
        borderPanel1.setOpaque(false);
        final JPanel borderPanel2 = new JPanel();
        borderPanel2.setBorder(BorderFactory.createEmptyBorder());
        borderPanel2.setPreferredSize(new Dimension(5, 5));
        borderPanel2.setMaximumSize(borderPanel2.getPreferredSize());
        borderPanel2.setOpaque(false);
        
        final JToolBar mediaPlayerToolBar = new JToolBar();
        mediaPlayerToolBar.setOpaque(false);
        mediaPlayerToolBar.setBorder(BorderFactory.createEmptyBorder());
        mediaPlayerToolBar.setFloatable(false);
        mediaPlayerToolBar.setRollover(true);
        mediaPlayerToolBar.add(borderPanel1);
        mediaPlayerToolBar.add(playButton);
        mediaPlayerToolBar.add(slider);
        mediaPlayerToolBar.add(timeLabel);
        mediaPlayerToolBar.add(borderPanel2);
        mediaPlayerToolBar.setPreferredSize(new Dimension(width, TOOLBAR_HEIGHT));
        
        return mediaPlayerToolBar;
    }
	
	private JButton createRolloverButton(final Icon icon, final Icon rolloverIcon, final Icon pressedIcon, final ActionListener listener) {
        
		final JButton newMediaButton = new JButton(icon);
		newMediaButton.setOpaque(false);
		newMediaButton.setFocusPainted(false);
        newMediaButton.addActionListener(listener);
        newMediaButton.setRolloverIcon(rolloverIcon);
        newMediaButton.setPressedIcon(pressedIcon);
        newMediaButton.setRolloverEnabled(true);
        newMediaButton.setBorderPainted(false);
        newMediaButton.setContentAreaFilled(false);

        return newMediaButton;
    }
	
	private void refreshTimeLabel(long currentTime, long length) {
		final String currentMinutesSeconds = millisToMinutesSeconds(currentTime); 
		final String lengthMinutesSeconds = millisToMinutesSeconds(length);
		timeLabel.setText(currentMinutesSeconds + "/" + lengthMinutesSeconds);
	}
	
	private static String millisToMinutesSeconds(long millis) {
		return TimeUnit.MILLISECONDS.toMinutes(millis) + ":" + String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millis) % 60);
	}
	
	private Dimension scaleVideo(Dimension originalSize) {
		final double scaleFactor = Math.max(originalSize.getWidth() / maximumVideoDimension.getWidth(),
              originalSize.getHeight() / maximumVideoDimension.getHeight());
		final Dimension preferredSize;
		if(scaleFactor <= 1) {
			preferredSize = originalSize;
		} else {
			preferredSize = new Dimension((int)(originalSize.getWidth() / scaleFactor), (int)(originalSize.getHeight() / scaleFactor));
		}
		logger.info("Original video size: " + originalSize.width + "x" + originalSize.height + " scaled to " + preferredSize.width + "x" + preferredSize.height);
		
		return preferredSize;
	}
	
    private static boolean canConnectToVideo(final URL location) {   
    	try {
    		HttpURLConnection.setFollowRedirects(true);
    		final HttpURLConnection con = (HttpURLConnection) location.openConnection();
    	    con.setRequestMethod("HEAD");
    	    return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }
	
	public static boolean isVideoUrl(URL url) {
		if(url == null) {
			return false;
		}
		return url.getFile().toLowerCase().toLowerCase().endsWith(".mp4");
	}
	
	private class VideoSurfacePanel extends JPanel {
        private VideoSurfacePanel() {
            setBackground(Color.black);
            setOpaque(true);
            refreshVideoSize();
        }
        public void refreshVideoSize() {
            setPreferredSize(new Dimension(videoWidth, videoHeight));
            setMinimumSize(new Dimension(videoWidth, videoHeight));
            setMaximumSize(new Dimension(videoWidth, videoHeight));
		}                                         

        @Override
        protected void paintComponent(Graphics g) {
            ((Graphics2D) g).drawImage(image, 0, 0, videoWidth, videoHeight, null);
        }
    }
	
	private class TutorialRenderCallbackAdapter extends RenderCallbackAdapter {

        private TutorialRenderCallbackAdapter() {
            super(new int[maximumVideoDimension.width * maximumVideoDimension.height]);
        }

        @Override
        protected void onDisplay(DirectMediaPlayer mediaPlayer, int[] rgbBuffer) {
            image.setRGB(0, 0, maximumVideoDimension.width, maximumVideoDimension.height, rgbBuffer, 0, maximumVideoDimension.width);
            videoSurface.repaint();
        }
    }
}
