/*
 * Shows an image loaded from a URL in a scroll pane inside a viewer window. The window is sized to
 * the image but capped to the owner window. That size is recomputed in the overridden setVisible
 * on each call, and the constructor calls it to show the window at once.
 */
package de.galdalio.trainer.viewer;

import com.jgoodies.uif_lite.component.Factory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ImageViewer extends ViewerWindow {

	private static final long serialVersionUID = 7100779064718395743L;
	
	private JScrollPane scrollPane;

	public ImageViewer(Component inCenterOf, String title, URL sourceURL) throws ViewerException {
		super(inCenterOf, title);
		// The image is shown as the icon of a JLabel. The scroll pane and its viewport are made
		// transparent so that the window background shows around the image.
		scrollPane = Factory.createStrippedScrollPane(new JLabel(new ImageIcon(sourceURL)));
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		sif.add(scrollPane, BorderLayout.CENTER);
		setVisible(true);
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		pack();
		int h = getPreferredSize().height;
		int w = getPreferredSize().width;
		// Example: owner height 600 and image height 800 give h = 580. Width grows by the vertical
		// scrollbar's maximum width so the bar does not cover the image. The width check then uses
		// this widened value.
		if (h > getOwner().getHeight()) {
			h = getOwner().getHeight()-20;
			w = (int)(w+scrollPane.getVerticalScrollBar().getMaximumSize().getWidth());
		}
		if (w > getOwner().getWidth()) {
			w = getOwner().getWidth()-20;
			h = (int)(h+scrollPane.getHorizontalScrollBar().getMaximumSize().getHeight());
		}
		setPreferredSize(new Dimension(w, h));
		// The second pack applies the capped preferred size.
		pack();
		setLocationRelativeTo(getOwner());
		super.setVisible(aFlag);
	}

	public static boolean isImageUrl(URL sourceurl) {
		if (sourceurl == null)
			return false;
		String f = sourceurl.getFile().toLowerCase();
		// Case-insensitive suffix test on getFile. Only jpg, jpeg, gif and png count.
		if (f.endsWith(".jpg") || f.endsWith(".gif") || f.endsWith(".jpeg") || f.endsWith(".png"))
			return true;
		return false;
	}
}
