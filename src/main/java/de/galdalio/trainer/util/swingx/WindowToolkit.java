package de.galdalio.trainer.util.swingx;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class WindowToolkit {
	
	/**
	 * Returns the area of a graphics device that is available for windows (screen area without insets
	 * for taskbars, etc.)
	 * 
	 * @param gc
	 * 			the GraphicsConfiguration of a device
	 * @return the area available to set new windows of full screen size
	 */
	public static Rectangle getAvailableWindowArea(GraphicsConfiguration gc) {
		// get the configuration bounds
		Rectangle bounds = gc.getBounds();

		// get the screen insets
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Insets insets = defaultToolkit.getScreenInsets(gc);

		// create a rectangle which contains
		// the screen size minus the insets
		Rectangle r = new Rectangle();
		r.x = bounds.x + insets.left;
		r.y = bounds.y + insets.top;
		r.height = bounds.height - insets.top - insets.bottom;
		r.width = bounds.width - insets.left - insets.right;

		return r;
	}

}
