package de.galdalio.trainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Finds the windows and components that the program shows, for tests that drive it as a user does.
 */
public final class GuiTestSupport {

	private static final long TIMEOUT_MILLIS = 10000;

	private GuiTestSupport() {
	}

	/** @return the first showing window that passes the test, waiting up to 10 s for it */
	public static <W extends Window> W waitForWindow(Class<W> type, Predicate<W> test) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			W found = fromEdt(() -> {
				for (Window window : Window.getWindows())
					if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window)))
						return type.cast(window);
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName() + " shown within " + TIMEOUT_MILLIS + " ms");
	}

	/** @return every component of the given type in the container, depth first */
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

	/** @return the button with the given text in the container */
	public static AbstractButton button(Container container, String text) {
		for (AbstractButton button : findAll(container, AbstractButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("No button '" + text + "'");
	}

	/** Runs the code on the event dispatch thread and returns its result. */
	public static <T> T fromEdt(Supplier<T> code) throws InterruptedException, InvocationTargetException {
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> result.add(code.get()));
		return result.get(0);
	}

	/** Runs the code on the event dispatch thread. */
	public static void onEdt(Runnable code) throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(code);
	}
}
