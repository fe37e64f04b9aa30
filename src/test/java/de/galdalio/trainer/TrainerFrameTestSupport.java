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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.util.TrainerTextResources;
import javafx.application.Platform;

/**
 * Opens the trainer's main window as TrainerMain does (model, TrainerFrame, its interface, then
 * visible with the start-up queue, "Demo" in the licence prompt) and drives its modal option
 * dialogs from the test thread. Servers are set to loopback addresses nobody answers, and the
 * "don't show again" help messages are switched off, as a user would after the first time.
 */
public final class TrainerFrameTestSupport {

	private static final long TIMEOUT_MILLIS = 15000;

	private static final String[] HELP_MESSAGE_KEYS = { "showUnansweredFilterExplanationMessage",
			"showICUFilterExplanationMessage", "showTextSearchExplanationMessage", "showExamSelectionExplanationMessage",
			"showNotesExplanationMessage", "showICUExplanationMessage", "showExamModeExplanationMessage",
			"showCardBoxFilterExplanationMessage", "showCategorySelectionMCExplanationMessage",
			"showCategorySelectionTextExplanationMessage", "showICUSelectionExplanationMessage" };

	private TrainerFrameTestSupport() {
	}

	/** @return a model over a fresh application directory, with the help messages and the tutorial off */
	public static TrainerModel newQuietModel() throws IOException {
		pointServersAtLoopback();
		TrainerModel model = TrainerTestSupport.newModel();
		for (String key : HELP_MESSAGE_KEYS)
			model.getSettings().setBooleanValue(key, false);
		model.getSettings().setBooleanValue("showTutorialOnStartup", false);
		return model;
	}

	/** Points the news feed and the online game at a loopback port that nobody listens on. */
	public static void pointServersAtLoopback() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("trainer.newsFeedUrl", "http://127.0.0.1:" + port + "/spaces/trainer/entries");
		System.setProperty("trainer.onlineGameServer", "http://127.0.0.1:" + port + "/v1");
		System.setProperty("trainer.registrationServer", "http://127.0.0.1:" + port);
	}

	/** Builds the main window as TrainerMain does and shows it, without answering the licence prompt. */
	public static TrainerFrame showFrame(TrainerModel model) throws Exception {
		Platform.setImplicitExit(false);
		TrainerFrame frame = new TrainerFrame(null, model);
		Locale.setDefault(new Locale(model.getConfig().getString("language")));
		UIManager.put("OptionPane.cancelButtonText", TrainerTextResources.getString("BUTTON_CANCEL"));
		UIManager.put("OptionPane.noButtonText", TrainerTextResources.getString("BUTTON_NO"));
		UIManager.put("OptionPane.okButtonText", TrainerTextResources.getString("BUTTON_OK"));
		UIManager.put("OptionPane.yesButtonText", TrainerTextResources.getString("BUTTON_YES"));
		SwingUtilities.invokeAndWait(frame::buildInterface);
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
			for (JDialog dialog : shownDialogs())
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

	/** @return the action the frame keeps under the given name (its buttons fire these) */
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

	/** Clicks a button of the component later, as a user does; returns at once. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a shown dialog with a button of that text and clicks it. */
	public static void clickDialogButton(String text) throws Exception {
		AbstractButton button = await(() -> {
			for (JDialog dialog : shownDialogs()) {
				AbstractButton found = find(dialog, AbstractButton.class, b -> text.equals(b.getText()));
				if (found != null)
					return found;
			}
			return null;
		});
		click(button);
	}

	/** @return the shown dialogs; to be called on the Swing thread */
	public static List<JDialog> shownDialogs() {
		List<JDialog> dialogs = new ArrayList<>();
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing())
				dialogs.add((JDialog) window);
		return dialogs;
	}

	/** Waits until no dialog is shown and the Swing thread has handled what is queued then. */
	public static void awaitNoDialog() throws Exception {
		await(() -> shownDialogs().isEmpty());
		flushEdt();
	}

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

	/** @return the visible button under the root with the text of that resource key */
	public static AbstractButton button(Container root, String key) {
		String text = TrainerTextResources.getString(key);
		AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null)
			fail("No button " + text);
		return button;
	}

	/** @return the first visible component of that type in the frame's current card */
	public static <T extends Component> T find(TrainerFrame frame, Class<T> type) throws Exception {
		return onEdt(() -> find(frame.getContentPane(), type, c -> true));
	}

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

	public static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Waits until the Swing thread has handled what is queued now. */
	public static void flushEdt() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
