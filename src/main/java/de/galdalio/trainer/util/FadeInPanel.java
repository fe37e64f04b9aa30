/*
 * A transparent panel that draws an image scaled to fit and centred, fading it from invisible to
 * opaque over a given duration. A Swing Timer ticks every 50 ms, sets opacity to the elapsed
 * fraction of the duration and repaints. setVisible starts or stops that timer. Resize events
 * recompute the scaled size and offsets that paintComponent uses; until the first resize these are
 * 0, so nothing is drawn.
 */
package de.galdalio.trainer.util;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FadeInPanel extends JPanel implements ComponentListener
{
   private BufferedImage image;
   private int scaledImageWidth;
   private int scaledImageHeight;
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Alpha value between 0 and 1 for AlphaComposite, which rejects values outside that range.
    */
   private float opacity = 0;
   private final Timer t;

   private static final int TIMER_DELAY = 50;
   private long expectedDuration;

   private static final Logger logger = LoggerFactory.getLogger(FadeInPanel.class);

   public FadeInPanel(URL imageURL, long duration)
   {
      this.expectedDuration = duration;

      setOpaque(false);

      // Load image
      try
      {
         // If reading fails, image stays null and componentResized skips scaling.
         image = ImageIO.read(imageURL);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      // Setup timer
      t = new Timer(TIMER_DELAY, new ActionListener() {
         // Set on the first tick and never reset, so showing the panel again measures elapsed time
         // from that first tick.
         private long startTime = 0l;
         @Override
         public void actionPerformed(ActionEvent e)
         {
            if(startTime == 0)
               startTime = System.currentTimeMillis();

            long deltaTime = System.currentTimeMillis() - startTime;

            // Example: with a duration of 1000 ms, a tick at 500 ms gives opacity 0.5; the first
            // tick past 1000 ms sets 1 and stops the timer.
            if(deltaTime > expectedDuration)
            {
               opacity = 1f;
               t.stop();
            }
            else
            {
               opacity = (float)deltaTime / (float)expectedDuration;
            }

            repaint();
         }
      });
      // With no initial delay, the first tick runs as soon as the timer starts, so startTime is
      // close to the moment the panel is shown.
      t.setInitialDelay(0);

      // Listen for resize events, so that we can adjust the scaled image accordingly
      addComponentListener(this);
   }

   @Override
   public void setVisible(boolean b)
   {
      super.setVisible(b);

      // The timer is restarted each time the panel is shown and stopped when it is hidden.
      if(b)
         t.start();
      else
         t.stop();
   }

   @Override
   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D)g;

      // Turn on antialiasing
      g2.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

      // Set opacity. SRC_OVER is also a default value
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));

      // Paint image
      g2.drawImage(image,offsetX,offsetY,scaledImageWidth,scaledImageHeight,null);
   }

   @Override
   public void componentResized(ComponentEvent e)
   {
      // An image that could not be read leaves nothing to scale
      if(image == null)
         return;

      // Calculates new imagesize, to fit inside the panel without losing ratio
      double scale = Math.min((double)getWidth() / (double)image.getWidth(), (double)getHeight() / (double)image.getHeight());

      // Sets the new size into the fields
      scaledImageWidth = (int)(scale * image.getWidth());
      scaledImageHeight = (int)(scale * image.getHeight());

      // Center image inside panel
      offsetX = (int)((getWidth() - scaledImageWidth) / 2.0);
      offsetY = (int)((getHeight() - scaledImageHeight) / 2.0);
   }

   @Override
   public void componentMoved(ComponentEvent e) {}

   @Override
   public void componentShown(ComponentEvent e) {}

   @Override
   public void componentHidden(ComponentEvent e) {}
}
