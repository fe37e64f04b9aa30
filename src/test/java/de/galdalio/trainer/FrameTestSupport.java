package de.galdalio.trainer;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.util.TrainerTextResources;
import javafx.application.Platform;

/**
 * Builds the trainer's main window over a model as TrainerMain does (TrainerFrame, locale and option
 * pane texts, its interface; shown, with the start-up queue and "Demo" in the licence prompt) and uses
 * it as a user does: actions from the frame's action map, menu items, buttons, and the option
 * dialogs they open, driven from the test thread with timeouts. Servers can be set to loopback
 * addresses nobody answers, and the "don't show again" help messages switched off, as a user would
 * after the first time.
 */
public final class FrameTestSupport {

	private static final long TIMEOUT_MILLIS = 15000;

	private static final String[] HELP_MESSAGE_KEYS = { "showUnansweredFilterExplanationMessage",
			"showICUFilterExplanationMessage", "showTextSearchExplanationMessage", "showExamSelectionExplanationMessage",
			"showNotesExplanationMessage", "showICUExplanationMessage", "showExamModeExplanationMessage",
			"showCardBoxFilterExplanationMessage", "showCategorySelectionMCExplanationMessage",
			"showCategorySelectionTextExplanationMessage", "showICUSelectionExplanationMessage" };

	private FrameTestSupport() {
	}

	// ------------------------------------------------------------------
	// Model and window

	/** @return a model over a fresh application directory, with the help messages and the tutorial off */
	public static TrainerModel newQuietModel() throws IOException {
		pointServersAtLoopback();
		TrainerModel model = TrainerTestSupport.newModel();
		for (String key : HELP_MESSAGE_KEYS)
			model.getSettings().setBooleanValue(key, false);
		model.getSettings().setBooleanValue("showTutorialOnStartup", false);
		return model;
	}

	/** Points the news feed, the online game and the registration at a loopback port that nobody listens on. */
	public static void pointServersAtLoopback() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("trainer.newsFeedUrl", "http://127.0.0.1:" + port + "/spaces/trainer/entries");
		System.setProperty("trainer.onlineGameServer", "http://127.0.0.1:" + port + "/v1");
		System.setProperty("trainer.registrationServer", "http://127.0.0.1:" + port);
	}

	/** @return the main window over the model as TrainerMain builds it, not shown, so the start-up queue does not run */
	public static TrainerFrame newFrame(TrainerModel model) throws Exception {
		// the JavaFX part of the window must outlive the window, for the next test's window
		Platform.setImplicitExit(false);
		TrainerFrame frame = new TrainerFrame(null, model);
		Locale.setDefault(new Locale(model.getConfig().getString("language")));
		UIManager.put("OptionPane.cancelButtonText", TrainerTextResources.getString("BUTTON_CANCEL"));
		UIManager.put("OptionPane.noButtonText", TrainerTextResources.getString("BUTTON_NO"));
		UIManager.put("OptionPane.okButtonText", TrainerTextResources.getString("BUTTON_OK"));
		UIManager.put("OptionPane.yesButtonText", TrainerTextResources.getString("BUTTON_YES"));
		onEdt(frame::buildInterface);
		return frame;
	}

	/** Builds the main window as TrainerMain does and shows it, without answering the licence prompt. */
	public static TrainerFrame showFrame(TrainerModel model) throws Exception {
		TrainerFrame frame = newFrame(model);
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
		return frame;
	}

	/** @return the main window, shown and past the licence prompt in demo mode */
	public static TrainerFrame startFrame(TrainerModel model) throws Exception {
		TrainerFrame frame = showFrame(model);
		clickDialogButton(TrainerTextResources.getString("LICENCE_BUTTON_DEMO"));
		awaitNoDialog();
		return frame;
	}

	/** Ends the running quiz as the frame does before it starts another, closes all windows and the database. */
	public static void close(TrainerFrame frame, TrainerModel model) throws Exception {
		onEdt(() -> {
			for (JDialog dialog : shown(JDialog.class))
				dialog.dispose();
			try {
				Method discard = TrainerFrame.class.getDeclaredMethod("discard");
				discard.setAccessible(true);
				discard.invoke(frame);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			frame.dispose();
		});
		model.getStorage().closeDb();
	}

	/** @return the sample question of that id */
	public static Question question(TrainerModel model, int id) {
		for (Question q : model.getAllQuestions().getQuestions())
			if (q.getId() == id)
				return q;
		throw new IllegalArgumentException("No question " + id);
	}

	/** @return the ids of the questions */
	public static Set<Integer> ids(Collection<Question> questions) {
		Set<Integer> ids = new HashSet<>();
		for (Question q : questions)
			ids.add(q.getId());
		return ids;
	}

	// ------------------------------------------------------------------
	// Actions, menus and buttons

	/** @return the action the frame keeps under the given name (its buttons and menus fire these) */
	@SuppressWarnings("unchecked")
	public static Action action(TrainerFrame frame, TrainerFrame.Actions name) throws Exception {
		Field field = TrainerFrame.class.getDeclaredField("actionMap");
		field.setAccessible(true);
		return ((Map<TrainerFrame.Actions, Action>) field.get(frame)).get(name);
	}

	/** Fires the action as its button does; returns at once, as the action may open a modal dialog. */
	public static void fire(TrainerFrame frame, TrainerFrame.Actions name) throws Exception {
		Action action = action(frame, name);
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, name.name())));
	}

	/** @return the menu item with the given text in the frame's menu bar */
	public static JMenuItem menuItem(TrainerFrame frame, String text) {
		for (JMenu menu : findAll(frame.getJMenuBar(), JMenu.class))
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
					return menu.getItem(i);
		throw new AssertionError("No menu item '" + text + "'");
	}

	/** Clicks the button or menu item later on the event thread, as a user does; returns at once. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** @return the visible button under the root with the text of that resource key */
	public static AbstractButton button(Container root, String key) {
		return buttonWithText(root, TrainerTextResources.getString(key));
	}

	private static AbstractButton buttonWithText(Container root, String text) {
		AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null)
			fail("No button " + text);
		return button;
	}

	// ------------------------------------------------------------------
	// Dialogs and windows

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
		onEdt(() -> buttonWithText(dialog, label).doClick());
	}

	/** Waits for a shown dialog with a button of that text and clicks it later. */
	public static void clickDialogButton(String text) throws Exception {
		AbstractButton button = await(() -> {
			for (JDialog dialog : shown(JDialog.class)) {
				AbstractButton found = find(dialog, AbstractButton.class, b -> text.equals(b.getText()));
				if (found != null)
					return found;
			}
			return null;
		});
		click(button);
	}

	/** @return true if a dialog with the given title is showing once the event thread has caught up */
	public static boolean showing(String title) throws Exception {
		flushEdt();
		return onEdt(() -> isShowing(title));
	}

	/** Waits until no dialog with the given title is showing. */
	public static void gone(String title) throws Exception {
		await(() -> !isShowing(title));
	}

	private static boolean isShowing(String title) {
		return shown(JDialog.class).stream().anyMatch(d -> title.equals(d.getTitle()));
	}

	/** Waits until no dialog is shown and the Swing thread has handled what is queued then. */
	public static void awaitNoDialog() throws Exception {
		await(() -> shown(JDialog.class).isEmpty());
		flushEdt();
	}

	/** @return the first showing window of that type that passes the test, waiting for it */
	public static <W extends Window> W waitForWindow(Class<W> type, Predicate<W> test) throws Exception {
		return await(() -> shown(type).stream().filter(test).findFirst().orElse(null));
	}

	/** @return the showing windows of that type; to be called on the Swing thread */
	public static <W extends Window> List<W> shown(Class<W> type) {
		List<W> windows = new ArrayList<>();
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing())
				windows.add(type.cast(window));
		return windows;
	}

	// ------------------------------------------------------------------
	// Components

	/** @return the first visible component of that type under the root that the filter accepts, or null */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> filter) {
		for (Component child : root.getComponents()) {
			if (!child.isVisible())
				continue;
			if (type.isInstance(child) && filter.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, filter);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** @return every component of the given type in the container, visible or not, depth first */
	public static <C extends Component> List<C> findAll(Container container, Class<C> type) {
		List<C> result = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				result.add(type.cast(child));
			if (child instanceof Container)
				result.addAll(findAll((Container) child, type));
		}
		return result;
	}

	/** @return the component of that type in the frame's current card, waiting until the frame shows it */
	public static <T extends Component> T await(TrainerFrame frame, Class<T> type) throws Exception {
		return await(() -> find(frame.getContentPane(), type, c -> true));
	}

	// ------------------------------------------------------------------
	// The Swing thread

	/** Waits until the call, made on the Swing thread, returns something other than null or false. */
	public static <T> T await(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(condition);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		fail("Timed out waiting on the user interface");
		return null;
	}

	/** Runs the call on the JavaFX thread and returns its result. */
	public static <T> T onFx(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the call on the Swing thread and returns its result. */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Runs the code on the Swing thread. */
	public static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Waits until the Swing thread has handled what is queued now. */
	public static void flushEdt() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
