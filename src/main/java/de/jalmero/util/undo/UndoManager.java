package de.jalmero.util.undo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;

/**
 * An undo manager that offers an undo and a redo action. Each action is
 * enabled exactly when this manager can undo or redo.
 */
public class UndoManager extends javax.swing.undo.UndoManager {

	private static final long serialVersionUID = 1804392452361187452L;

	private final Action undoAction = new AbstractAction("Rückgängig") {
		private static final long serialVersionUID = -2101440599474287440L;

		@Override
		public void actionPerformed(ActionEvent e) {
			if (canUndo()) {
				undo();
			}
		}
	};

	private final Action redoAction = new AbstractAction("Wiederherstellen") {
		private static final long serialVersionUID = 7478064427913893236L;

		@Override
		public void actionPerformed(ActionEvent e) {
			if (canRedo()) {
				redo();
			}
		}
	};

	public UndoManager() {
		int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		undoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutMask));
		redoAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutMask));
		updateActions();
	}

	/**
	 * Returns the action that undoes the last edit.
	 */
	public Action getUndoAction() {
		return undoAction;
	}

	/**
	 * Returns the action that redoes the last undone edit.
	 */
	public Action getRedoAction() {
		return redoAction;
	}

	@Override
	public synchronized boolean addEdit(UndoableEdit anEdit) {
		boolean added = super.addEdit(anEdit);
		updateActions();
		return added;
	}

	@Override
	public synchronized void undo() {
		super.undo();
		updateActions();
	}

	@Override
	public synchronized void redo() {
		super.redo();
		updateActions();
	}

	@Override
	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		updateActions();
	}

	private void updateActions() {
		undoAction.setEnabled(canUndo());
		redoAction.setEnabled(canRedo());
	}
}
