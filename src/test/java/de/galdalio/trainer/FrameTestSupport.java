package de.galdalio.trainer;

import static de.galdalio.trainer.GuiTestSupport.button;
import static de.galdalio.trainer.GuiTestSupport.findAll;
import static de.galdalio.trainer.GuiTestSupport.onEdt;
import static de.galdalio.trainer.GuiTestSupport.waitForWindow;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import javafx.application.Platform;

/**
 * Builds the main window over a model as TrainerMain does (not shown, so the start-up queue does not
 * run) and uses it as the menus and buttons do: actions from the frame's action map, menu items, and
 * the option dialogs they open.
 */
public final class FrameTestSupport {

	private FrameTestSupport() {
	}

	/** @return the main window over the model, built on the event thread */
	public static TrainerFrame newFrame(TrainerModel model) throws Exception {
		// the JavaFX part of the window must outlive the window, for the next test's window
		Platform.setImplicitExit(false);
		TrainerFrame frame = GuiTestSupport.fromEdt(() -> new TrainerFrame(null, model));
		onEdt(frame::buildInterface);
		return frame;
	}

	/** Disposes the window and closes the model's database. */
	public static void close(TrainerFrame frame, TrainerModel model) throws Exception {
		onEdt(frame::dispose);
		model.getStorage().closeDb();
	}

	/** @return the action that the frame's buttons and menus use for the key */
	@SuppressWarnings("unchecked")
	public static Action action(TrainerFrame frame, TrainerFrame.Actions key) throws Exception {
		Field field = TrainerFrame.class.getDeclaredField("actionMap");
		field.setAccessible(true);
		return ((Map<TrainerFrame.Actions, Action>) field.get(frame)).get(key);
	}

	/** Fires the action later on the event thread, as a click does, so that its dialogs may block. */
	public static void fire(TrainerFrame frame, TrainerFrame.Actions key) throws Exception {
		Action action = action(frame, key);
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key.name())));
	}

	/** @return the menu item with the given text in the frame's menu bar */
	public static JMenuItem menuItem(TrainerFrame frame, String text) {
		for (JMenu menu : findAll(frame.getJMenuBar(), JMenu.class))
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
					return menu.getItem(i);
		throw new AssertionError("No menu item '" + text + "'");
	}

	/** Clicks the menu item later on the event thread. */
	public static void click(JMenuItem item) {
		SwingUtilities.invokeLater(item::doClick);
	}

	/** @return the showing dialog with the given title, waiting for it */
	public static JDialog dialog(String title) throws Exception {
		return waitForWindow(JDialog.class, d -> title.equals(d.getTitle()));
	}

	/** @return the showing dialog with the given title whose message holds the text, waiting for it */
	public static JDialog message(String title, String text) throws Exception {
		return waitForWindow(JDialog.class, d -> title.equals(d.getTitle()) && shows(d, text));
	}

	/** @return true if a label or text field of the container shows the text */
	public static boolean shows(Container container, String text) {
		for (JLabel label : findAll(container, JLabel.class))
			if (label.getText() != null && label.getText().contains(text))
				return true;
		for (JTextComponent field : findAll(container, JTextComponent.class)) {
			try {
				if (field.getDocument().getText(0, field.getDocument().getLength()).contains(text))
					return true;
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	/** Clicks the dialog's button with the given text, or with the look and feel's text for an OptionPane key. */
	public static void press(JDialog dialog, String text) throws Exception {
		String label = text.startsWith("OptionPane.") ? UIManager.getString(text, dialog.getLocale()) : text;
		onEdt(() -> button(dialog, label).doClick());
	}

	/** @return true if a dialog with the given title is showing once the event thread has caught up */
	public static boolean showing(String title) throws Exception {
		onEdt(() -> {
		});
		return GuiTestSupport.fromEdt(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
					return true;
			return false;
		});
	}

	/** Waits until no dialog with the given title is showing. */
	public static void gone(String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (showing(title)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Dialog '" + title + "' still showing");
			Thread.sleep(50);
		}
	}
}
