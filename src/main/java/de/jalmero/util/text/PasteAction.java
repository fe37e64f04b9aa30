package de.jalmero.util.text;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * Pastes the text on the clipboard into the text component the action is
 * invoked on (or else into the focused one). Registered as flavor listener
 * of a clipboard, the action is enabled while that clipboard holds text.
 */
public class PasteAction extends TextAction implements FlavorListener {

	private static final long serialVersionUID = -4146395916328361475L;

	public PasteAction() {
		super("Einfügen");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JTextComponent textComponent = getTextComponent(e);
		if (textComponent != null) {
			textComponent.paste();
		}
	}

	@Override
	public void flavorsChanged(FlavorEvent e) {
		Clipboard clipboard = (Clipboard) e.getSource();
		boolean hasText;
		try {
			hasText = clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
		} catch (IllegalStateException ex) {
			// the clipboard is in use by another application right now
			hasText = false;
		}
		setEnabled(hasText);
	}
}
