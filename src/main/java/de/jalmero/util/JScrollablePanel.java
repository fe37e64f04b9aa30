package de.jalmero.util;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A <code>JPanel</code> for a scroll pane that always takes the width of the
 * viewport, so that only vertical scrolling happens.
 */
public class JScrollablePanel extends JPanel implements Scrollable {

	private static final long serialVersionUID = -2484012836487347391L;

	/** pixels scrolled by one click on a scroll bar arrow */
	private static final int UNIT_INCREMENT = 16;

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return UNIT_INCREMENT;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
