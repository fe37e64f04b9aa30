package de.jalmero.util.text;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Copies the selected text of the text component the action is invoked on (or
 * else of the focused one) to the clipboard. Registered as caret listener of
 * a text component, the action is enabled while that component has a
 * selection.
 */
public class CopyAction extends TextAction implements CaretListener {

	private static final long serialVersionUID = 2871635316787196642L;

	public CopyAction() {
		super("Kopieren");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JTextComponent textComponent = getTextComponent(e);
		if (textComponent != null) {
			textComponent.copy();
		}
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		setEnabled(e.getDot() != e.getMark());
	}
}
