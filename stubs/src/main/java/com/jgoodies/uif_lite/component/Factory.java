/*
 * Stand-in for JGoodies' uif_lite Factory (com.jgoodies.uif_lite.component), which no package
 * registry serves: builds scroll and split panes without borders, in plain Swing.
 */
package com.jgoodies.uif_lite.component;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public final class Factory {

	private Factory() {
	}

	/** @return a scroll pane around the component, without border and viewport border */
	public static JScrollPane createStrippedScrollPane(Component component) {
		JScrollPane scrollPane = new JScrollPane(component);
		scrollPane.setBorder(null);
		scrollPane.setViewportBorder(null);
		return scrollPane;
	}

	/**
	 * @param orientation JSplitPane.HORIZONTAL_SPLIT or JSplitPane.VERTICAL_SPLIT
	 * @param resizeWeight the share of extra space the first component gets
	 * @return a split pane with continuous layout, without border and divider border
	 */
	public static JSplitPane createStrippedSplitPane(int orientation, Component component1, Component component2,
			double resizeWeight) {
		JSplitPane split = new JSplitPane(orientation, true, component1, component2);
		split.setBorder(null);
		split.setOneTouchExpandable(false);
		split.setResizeWeight(resizeWeight);
		if (split.getUI() instanceof BasicSplitPaneUI) {
			((BasicSplitPaneUI) split.getUI()).getDivider().setBorder(null);
		}
		return split;
	}
}
