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
 * Moves the selected text of the text component the action is invoked on (or
 * else of the focused one) to the clipboard. Registered as caret listener of
 * a text component, the action is enabled while that component has a
 * selection and is editable.
 */
public class CutAction extends TextAction implements CaretListener {

	private static final long serialVersionUID = -5536278624417622916L;

	public CutAction() {
		super("Ausschneiden");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JTextComponent textComponent = getTextComponent(e);
		if (textComponent != null) {
			textComponent.cut();
		}
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		JTextComponent textComponent = (JTextComponent) e.getSource();
		setEnabled(e.getDot() != e.getMark() && textComponent.isEditable());
	}
}
