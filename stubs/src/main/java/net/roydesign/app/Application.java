/*
 * Stand-in for MRJ Adapter's Application (net.roydesign.app), which no package registry serves:
 * gives access to the Quit item of the macOS application menu. The item's listeners run when the
 * user quits through that menu; the program then decides itself whether and how to exit.
 */
package net.roydesign.app;

import java.awt.Desktop;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Application {

	private static Application instance;

	private final JMenuItem quitItem = new JMenuItem("Quit");

	private Application() {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			Desktop.getDesktop().setQuitHandler((event, response) -> {
				response.cancelQuit();
				SwingUtilities.invokeLater(() -> quitItem.doClick(0));
			});
		}
	}

	public static synchronized Application getInstance() {
		if (instance == null) {
			instance = new Application();
		}
		return instance;
	}

	/** @return the Quit item of the application menu; add listeners to react to it */
	public JMenuItem getQuitJMenuItem() {
		return quitItem;
	}
}
