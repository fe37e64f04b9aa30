/*
 * Shows a video from a URL in an owned viewer window, with playback through native VLC found at
 * runtime. The constructor checks for VLC, builds the player with a callback that has VLC decode
 * every frame into an int buffer of the maximum size, and adds the control toolbar. It then checks
 * with an HTTP request that the URL is reachable and prepares the media. Playback starts in
 * setVisible(true). Each frame is copied into a screen-compatible image, and the surface panel
 * draws that image stretched to the scaled video size. Player events keep the slider, the time
 * label and the play/pause icons current.
 */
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
import javax.swing.SwingUtilities;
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

/**
 * Viewer zum Anzeigen von Videos.
 */
public class VideoViewer extends ViewerWindow
{
    /**
     * The slider runs from 0 to this value, so one step is a thousandth of the video length; it is
     * a double so that the position conversions divide in floating point.
     */
    private static final double SLIDER_STEP_SIZE = 1000;
    
    /**
     * These are static, so the size set by one viewer is the starting size of the next;
     * videoOutput overwrites them with the scaled video size.
     */
    private static int videoWidth = 600;
    private static int videoHeight = 450;

    /**
     * Height kept free for the control toolbar; it is also taken off the owner's height when the
     * maximum video area is worked out.
     */
    private static final int TOOLBAR_HEIGHT = 50;

    private final VideoSurfacePanel videoSurface;
    /**
     * Frame store: the render callback writes every decoded frame here and paintComponent reads
     * it.
     */
    private final BufferedImage image;

    private final DirectMediaPlayerComponent mediaPlayerComponent;
    /**
     * Set after the first videoOutput event, so the window is resized and packed only once per
     * viewer.
     */
    private boolean scaled = false;
    private JComponent mediaControlPanel;

    /**
     * Largest area the video may take, worked out from the owner window; VLC always delivers
     * frames of exactly this size.
     */
    private final Dimension maximumVideoDimension;

    private JSlider slider;
    private JButton playButton;
    private JLabel timeLabel;

    
    private static final Logger logger = LoggerFactory.getLogger(VideoViewer.class);
    
    public VideoViewer(Component owner, String title, URL url) throws VideoViewerException, ViewerException
    {
        super(owner, title);
        
        JPanel content = new GaldalioInternalFrame("", new BorderLayout()).getContent();

        // VLC is looked for before anything else is built, so a missing install fails fast with a
        // message for the user.
        if (!new NativeDiscovery().discover())
        {
            String message;
            String dataModel = System.getProperty("sun.arch.data.model");
            // The message that includes the JVM bit size is used when the OS is not a Mac and the
            // data model is "32" or "64"; any other case gets the generic text.
            if(!OSDetector.getOs().isMac() && dataModel != null && ("32".equals(dataModel) || "64".equals(dataModel)))
            {
                message = TrainerTextResources.getStringWithSubstitution("VIDEO_VIEWER_ERROR_VLC_PLAYER_NOT_FOUND_WITH_BIT_SIZE", dataModel);
            }
            else
            {
                message = TrainerTextResources.getString("VIDEO_VIEWER_ERROR_VLC_PLAYER_NOT_FOUND");
            }
            throw new VideoViewerException(message);
        }
        
        // Example: an owner 1280x800 gives 1280x720, that is 800 minus 50 for the toolbar minus 30
        // more.
        maximumVideoDimension = new Dimension(getOwner().getWidth(), getOwner().getHeight() - TOOLBAR_HEIGHT - 30);
        

        videoSurface = new VideoSurfacePanel();
        content.add(videoSurface, BorderLayout.CENTER);

        // This will set up VLC to decode all video frames in RV32 format and
        // deliver them to our callback

        BufferFormatCallback bufferFormatCallback = new BufferFormatCallback()
        {
            @Override
            public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight)
            {
                // The source size is ignored, so every frame has the maximum size and matches the
                // render buffer and the image.
                return new RV32BufferFormat(maximumVideoDimension.width, maximumVideoDimension.height);
            }
        };

        // Subclassed only so that frames go to the custom render callback and not to a default
        // one.
        mediaPlayerComponent = new DirectMediaPlayerComponent(bufferFormatCallback)
        {
            // We override this method so that we can set up our custom video render callback

            @Override
            protected RenderCallback onGetRenderCallback()
            {
                return new VideoRenderCallbackAdapter();
            }
        };

        // The native player is released when the window is closed; the dispose calls in
        // ViewerWindow's close paths lead here. A constructor that fails below releases it itself.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent windowevent)
            {
                mediaPlayerComponent.release();
            }
        });

        // These callbacks use mediaControlPanel, slider and playButton, which are assigned further
        // down; that works because play is only called from setVisible, after the constructor has
        // finished. The events arrive on the player's thread, so the window is changed on the
        // event dispatch thread. Only the video size is read on the player's thread: libVLC may
        // announce an output before it has a size, and the player logs that failure and goes on.
        mediaPlayerComponent.getMediaPlayer().addMediaPlayerEventListener(new MediaPlayerEventAdapter()
        {
            @Override
            public void videoOutput(MediaPlayer mediaPlayer, int newCount)
            {
                // Fits the real video into the maximum area; from then on the surface draws at
                // this size and not at the full frame size.
                Dimension videoDimension = scaleVideo(mediaPlayer.getVideoDimension());

                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!scaled)
                        {
                            videoWidth = videoDimension.width;
                            videoHeight = videoDimension.height;

                            // adjust the panel to the video dimensions
                            videoSurface.refreshVideoSize();
                            mediaControlPanel.setPreferredSize(new Dimension(videoWidth, TOOLBAR_HEIGHT));
                            // pack() shrinks or grows the window to the new preferred sizes of the
                            // surface and the toolbar.
                            pack();

                            scaled = true;
                        }
                    }
                });
            }

            @Override
            public void timeChanged(MediaPlayer mediaPlayer, long newTime)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshTimeLabel(newTime, mediaPlayer.getLength());
                        // Example: at 30000 ms of a 120000 ms video the slider goes to 0.25 × 1000
                        // = 250.
                        int sliderValue = (int) ((newTime / (double) mediaPlayer.getLength()) * SLIDER_STEP_SIZE);
                        slider.setValue(sliderValue);
                    }
                });
            }

            @Override
            public void mediaStateChanged(MediaPlayer mediaPlayer, int newState)
            {
                ImageIcon icon;
                ImageIcon rolloverIcon;
                ImageIcon pressedIcon;

                // While playing, the button shows pause; in any other state it shows play.
                if (mediaPlayer.isPlaying())
                {
                    icon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey.png"));
                    rolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_light.png"));
                    pressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_dark.png"));
                }
                else
                {
                    icon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play28_grey.png"));
                    rolloverIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play28_grey_light.png"));
                    pressedIcon = new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/play28_grey_dark.png"));
                }

                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playButton.setIcon(icon);
                        playButton.setRolloverIcon(rolloverIcon);
                        playButton.setPressedIcon(pressedIcon);
                    }
                });
            }

            @Override
            public void error(MediaPlayer mediaPlayer)
            {
                logger.error("Fehler im VLC Media Player!");
            }
        });

        // Built after the listener is registered but before playback, so the toolbar fields exist
        // once events arrive.
        mediaControlPanel = createMediaControlPanel(mediaPlayerComponent.getMediaPlayer(), maximumVideoDimension.width);
        content.add(mediaControlPanel, BorderLayout.SOUTH);

        // Create an image in a supported format for the platform...
        image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
            .createCompatibleImage(maximumVideoDimension.width, maximumVideoDimension.height);

        sif.add(content);

        // Uses the current static size, which is either the default 600x450 or the size left by an
        // earlier viewer.
        setBounds(100, 100, videoWidth, videoHeight);

        // Fails when the HEAD request does not return 200 or VLC cannot prepare the media;
        // prepareMedia does not start playback.
        if (!canConnectToVideo(url) || !mediaPlayerComponent.getMediaPlayer().prepareMedia(url.toString()))
        {
            String message = TrainerTextResources.getString("VIDEO_VIEWER_ERROR_FILE_NOT_PREPARED");
            mediaPlayerComponent.release();
            throw new VideoViewerException(message);
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        
        if (visible)
        {
            // Showing the window starts playback; hiding it does not stop the player.
            mediaPlayerComponent.getMediaPlayer().play();
        }
    }

    private JComponent createMediaControlPanel(MediaPlayer mediaPlayer, int width)
    {
        // Starts with the pause icon because playback begins as soon as the window is shown.
        playButton = createRolloverButton(
            new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey.png")),
            new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_light.png")),
            new ImageIcon(GaldalioGlobals.class.getResource("/de/galdalio/trainer/resources/images/pause28_grey_dark.png")),
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.pause();
                    }
                    else
                    {
                        // Playing before parsing is still allowed; only a warning is logged.
                        if (!mediaPlayer.isMediaParsed())
                        {
                            logger.warn("Play button pressed before video info was parsed.");
                        }
                        mediaPlayer.play();
                    }
                }
            });

        slider = new JSlider(0, (int) SLIDER_STEP_SIZE, 0);
        slider.setOpaque(false);
        slider.addChangeListener(new ChangeListener()
        {
            // Remembers that the drag paused the player, so only a pause caused by the drag is
            // resumed after release.
            private boolean paused;

            @Override
            public void stateChanged(ChangeEvent e)
            {
                // While the knob is being dragged the video is paused, so timeChanged does not
                // keep moving the slider under the mouse.
                if (slider.getValueIsAdjusting())
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.pause();
                        paused = true;
                    }
                }
                else
                {
                    // setValue from timeChanged also arrives here while not adjusting; since the
                    // player is playing then, this test keeps those updates from seeking.
                    if (!mediaPlayer.isPlaying())
                    {
                        // Example: a slider value of 500 on a 120000 ms video seeks to 0.5 ×
                        // 120000 = 60000 ms.
                        int time = (int) ((slider.getValue() / SLIDER_STEP_SIZE) * mediaPlayer.getLength());
                        mediaPlayer.setTime(time);
                        refreshTimeLabel(time, mediaPlayer.getLength());

                        if (paused)
                        {
                            mediaPlayer.play();
                            paused = false;
                        }
                    }
                }
            }
        });

        timeLabel = new JLabel("0:00/0:00");

        // Fixed 5-pixel gaps keep the button and the time label off the toolbar's edges.
        JPanel spacerLeft = new JPanel();
        spacerLeft.setBorder(BorderFactory.createEmptyBorder());
        spacerLeft.setPreferredSize(new Dimension(5, 5));
        spacerLeft.setMaximumSize(spacerLeft.getPreferredSize());
        spacerLeft.setOpaque(false);

        JPanel spacerRight = new JPanel();
        spacerRight.setBorder(BorderFactory.createEmptyBorder());
        spacerRight.setPreferredSize(new Dimension(5, 5));
        spacerRight.setMaximumSize(spacerRight.getPreferredSize());
        spacerRight.setOpaque(false);

        // A fixed, borderless toolbar; its preferred width is the maximum area until videoOutput
        // sets it to the video width.
        JToolBar toolBar = new JToolBar();
        toolBar.setOpaque(false);
        toolBar.setBorder(BorderFactory.createEmptyBorder());
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        toolBar.add(spacerLeft);
        toolBar.add(playButton);
        toolBar.add(slider);
        toolBar.add(timeLabel);
        toolBar.add(spacerRight);
        toolBar.setPreferredSize(new Dimension(width, TOOLBAR_HEIGHT));

        return toolBar;
    }

    /**
     * Makes an icon-only button with no border, fill or focus mark, so only the icons for normal,
     * hover and pressed states show.
     */
    private JButton createRolloverButton(Icon icon, Icon rolloverIcon, Icon pressedIcon, ActionListener actionListener)
    {
        JButton button = new JButton(icon);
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


    /**
     * Shows the position and the length as "M:SS/M:SS".
     */
    private void refreshTimeLabel(long newTime, long length)
    {
        String currentMS = millisToMinutesSeconds(newTime);
        String lengthMS = millisToMinutesSeconds(length);
        timeLabel.setText(currentMS + "/" + lengthMS);
    }

    /**
     * Konvertiert Millisekunden in einen <code>String</code> der Form "M:SS".
     */
    private static String millisToMinutesSeconds(long ms)
    {
        // Example: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, shown as "2:05"; minutes
        // are not capped at 59.
        return TimeUnit.MILLISECONDS.toMinutes(ms) 
            + ":" 
            + String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
    }

    private Dimension scaleVideo(Dimension videoDimension)
    {
        // The larger of the two ratios decides, so the scaled video fits in both directions.
        // Example: 1920x1080 in 1200x720 gives ratios 1.6 and 1.5, so scale 1.6 and a result of
        // 1200x675.
        double scale = Math.max(
            videoDimension.getWidth() / maximumVideoDimension.getWidth(),
            videoDimension.getHeight() / maximumVideoDimension.getHeight());

        Dimension scaledVideo;

        // A video that already fits is never enlarged; the same Dimension object is returned.
        if (scale <= 1)
        {
            scaledVideo = videoDimension;
        }
        else
        {
            scaledVideo = new Dimension(
                (int) (videoDimension.getWidth() / scale),
                (int) (videoDimension.getHeight() / scale));
        }

        logger.info("Original video size: " + videoDimension.width + "x" + videoDimension.height
            + " scaled to " + scaledVideo.width + "x" + scaledVideo.height);

        return scaledVideo;
    }

    /**
     * Prüft, ob die angegebene URL auf ein Video verweist, auf das man sich
     * verbinden kann.
     */
    private static boolean canConnectToVideo(URL theUrl)
    {
        try
        {
            // This is a static setting, so it affects every HttpURLConnection in the JVM, not just
            // this one.
            HttpURLConnection.setFollowRedirects(true);
            // A URL that is not HTTP makes the cast throw; the catch then returns false.
            HttpURLConnection con = (HttpURLConnection) theUrl.openConnection();
            con.setRequestMethod("HEAD");
            // A HEAD request fetches only the status; only 200 counts as reachable, and any
            // exception gives false.
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Prüft, ob es sich um eine Video-URL auf einem unterstützten Format
     * handelt.
     */
    public static boolean isVideoUrl(URL url)
    {
        if (url == null)
        {
            return false;
        }

        // getFile includes any query part, so the ".mp4" check applies to the path together with
        // the query.
        String fileName = url.getFile();
        fileName = fileName.toLowerCase().toLowerCase();
        if (fileName.endsWith(".mp4"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Zeichnet das Video.
     */
    private class VideoSurfacePanel extends JPanel
    {
        /**
         * The panel starts with the current static size and a black background, which shows until
         * the first frame arrives.
         */
        private VideoSurfacePanel()
        {
            setBackground(Color.black);
            setOpaque(true);
            refreshVideoSize();
        }

        /**
         * Preferred, minimum and maximum are set to the same size, so layouts give the panel
         * exactly the video size.
         */
        public void refreshVideoSize()
        {
            setPreferredSize(new Dimension(videoWidth, videoHeight));
            setMinimumSize(new Dimension(videoWidth, videoHeight));
            setMaximumSize(new Dimension(videoWidth, videoHeight));
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            // The whole maximum-size image is stretched into videoWidth × videoHeight, so the
            // frame shows at the scaled size.
            g2.drawImage(image, 0, 0, videoWidth, videoHeight, null);
        }
    }

    private class VideoRenderCallbackAdapter extends RenderCallbackAdapter
    {
        private VideoRenderCallbackAdapter()
        {
            // One int per pixel, sized for the fixed frame size returned by the buffer format
            // callback.
            super(new int[maximumVideoDimension.width * maximumVideoDimension.height]);
        }

        /**
         * Called for each decoded frame; the whole buffer is copied into the image row by row,
         * with the maximum width as the row stride, and then a repaint is requested.
         */
        @Override
        protected void onDisplay(DirectMediaPlayer mediaPlayer, int[] rgbBuffer)
        {
            // Simply copy buffer to the image and repaint
            image.setRGB(0, 0, maximumVideoDimension.width, maximumVideoDimension.height, rgbBuffer, 0, maximumVideoDimension.width);
            videoSurface.repaint();
        }
    }
}
