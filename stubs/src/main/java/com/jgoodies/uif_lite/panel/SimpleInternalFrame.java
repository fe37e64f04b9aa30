/*
 * Stand-in for JGoodies' uif_lite SimpleInternalFrame (com.jgoodies.uif_lite.panel), which no
 * package registry serves: a panel with a header (icon and title on the left, a tool bar on the
 * right) above its content, in plain Swing.
 */
package com.jgoodies.uif_lite.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class SimpleInternalFrame extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The label that shows the icon and the title in the header. */
	protected JLabel titleLabel;

	private final JPanel header;
	private Component content;

	/**
	 * @param icon the icon in the header, or null
	 * @param title the title in the header
	 * @param toolBar the component on the right of the header, or null
	 * @param content the content below the header, or null
	 * @param useLnF whether the header takes the look and feel's title colours; otherwise it is
	 *            transparent with the label's default colours
	 */
	public SimpleInternalFrame(Icon icon, String title, JComponent toolBar, JComponent content, boolean useLnF) {
		super(new BorderLayout());

		titleLabel = new JLabel(title, icon, JLabel.LEADING);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));

		header = new JPanel(new BorderLayout());
		header.add(titleLabel, BorderLayout.CENTER);
		if (toolBar != null) {
			header.add(toolBar, BorderLayout.EAST);
		}
		Color shadow = UIManager.getColor("controlShadow");
		if (useLnF) {
			Color background = UIManager.getColor("InternalFrame.activeTitleBackground");
			Color foreground = UIManager.getColor("InternalFrame.activeTitleForeground");
			if (background != null) {
				header.setBackground(background);
			}
			if (foreground != null) {
				titleLabel.setForeground(foreground);
			}
			header.setOpaque(true);
		} else {
			header.setOpaque(false);
		}
		if (shadow != null) {
			header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, shadow));
			setBorder(BorderFactory.createLineBorder(shadow));
		}
		add(header, BorderLayout.NORTH);

		if (content != null) {
			setContent(content);
		}
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public Component getContent() {
		return content;
	}

	/** Replaces the content below the header. */
	public void setContent(Component newContent) {
		if (content != null) {
			remove(content);
		}
		content = newContent;
		if (content != null) {
			add(content, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}
}
