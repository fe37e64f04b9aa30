package de.galdalio.trainer.util.swingx;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

public class CursorToolkit {

	/** An empty mouse adapter */
	private static final MouseAdapter mouseAdapter = new MouseAdapter() {
	};

	/**
	 * Hidden constructor.
	 */
	private CursorToolkit() {
	}

	/**
	 * Changes current cursor of <code>component</code>'s top level ancestor to a
	 * wait cursor.
	 * 
	 * @param component
	 *            the component whose top level ancestor should receive the wait
	 *            cursor
	 */
	public static void startWaitCursor(JComponent component) {
		RootPaneContainer root = (RootPaneContainer) component.getTopLevelAncestor();
		root.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		root.getGlassPane().addMouseListener(mouseAdapter);
		root.getGlassPane().setVisible(true);
	}

	/**
	 * Changes current cursor of <code>component</code>'s top level ancestor to the
	 * default cursor.
	 * 
	 * @param component
	 *            the component whose top level ancestor should receive the
	 *            default cursor
	 */
	public static void stopWaitCursor(JComponent component) {
		RootPaneContainer root = (RootPaneContainer) component.getTopLevelAncestor();
		root.getGlassPane().setCursor(Cursor.getDefaultCursor());
		root.getGlassPane().removeMouseListener(mouseAdapter);
		root.getGlassPane().setVisible(false);
	}

} // CursorToolkit
