package de.jalmero.util;

import javax.swing.text.DefaultCaret;

/**
 * A caret that never shows a selection, for text components whose text is
 * only to be read.
 */
public class NoSelectionCaret extends DefaultCaret {

	private static final long serialVersionUID = 6312809823410734570L;

	@Override
	public void setSelectionVisible(boolean visible) {
		super.setSelectionVisible(false);
	}
}
