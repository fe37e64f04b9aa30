/*
 * Builds a two-column help browser from a HelpRegistry, joined by a proportional split pane from
 * GaldalioDialogPanel. The left column is a list of help item ids, displayed by their titles. The
 * right column is an HTML text pane inside its own internal frame. Selecting a list entry asks the
 * registry for that item's text and title, and puts them into the text pane and the right frame's
 * title. The list's selection listener reads the textPane and textInternalFrame fields, which only
 * buildTextPanel fills, so both builders must have run before any selection can happen; the
 * constructor ensures this.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif_lite.component.Factory;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.help.HelpRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class shows the help dialog and renders an internal {@link GaldalioInternalFrame}.
 */
public class HelpDialog extends GaldalioDialogPanel
{
	/**
	 * The help registry to use to resolve help items.
	 */
	private HelpRegistry helpRegistry;

	/**
	 * The text pane to render help text to.
	 */
	private JTextPane textPane;

	/**
	 * The internal frame containing the help text.
	 */
	private GaldalioInternalFrame textInternalFrame;

// ***************************************************************
// CONSTRUCTION
// ***************************************************************

	private static final Logger logger = LoggerFactory.getLogger(HelpDialog.class);

	/**
	 * Constructor. Takes a {@link HelpRegistry} to resolve references to help texts.
	 * 
	 * @param helpRegistry
	 *            The help registry to use to resolve help items.
	 */
	public HelpDialog(HelpRegistry helpRegistry)
	{
		// Must be assigned before the builders run, because buildSelectionPanel reads the item ids
		// from it and the list's listener and renderer query it later.
		this.helpRegistry = helpRegistry;

		this.setLayout(new GridBagLayout());
		this.setOpaque(false);
		this.setBorder(Borders.DIALOG_BORDER);

		JPanel contentPanel = new JPanel(new GridBagLayout());
		int width = TrainerFrame.MEDIUM_DIALOG_SIZE.width;
		// The dialog is as wide as a medium dialog but 270 pixels lower. The minimum size equals
		// the preferred size so the surrounding GridBagLayout never squeezes the content below it.
		int height = TrainerFrame.MEDIUM_DIALOG_SIZE.height - 270;
		contentPanel.setPreferredSize(new Dimension(width, height));
		contentPanel.setMinimumSize(contentPanel.getPreferredSize());
		contentPanel.setBorder(BorderFactory.createEmptyBorder());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;

		// Java evaluates arguments left to right, so the list is built before the text pane
		// exists. That is harmless, because its listener touches textPane only when a selection
		// happens. The left column starts at 40 percent of the width.
		JSplitPane helpContentSplitPane = buildHorizontalSplit(buildSelectionPanel(), buildTextPanel(), 0.4);
		contentPanel.add(helpContentSplitPane, gbc);

		add(contentPanel);
	}

	/**
	 * Builds the panel containing the available help items.
	 * 
	 * @return The panel containing the available help items.
	 */
	protected GaldalioInternalFrame buildSelectionPanel()
	{
		GaldalioInternalFrame frame = new GaldalioInternalFrame(TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"), new BorderLayout());

		JPanel contentPanel = frame.getContent();
		contentPanel.setBorder(BorderFactory.createEmptyBorder());

		Vector<String> topicListData = new Vector<String>(helpRegistry.getHelpItemsIds());
		// Sorting is by id, not by the titles the renderer shows, so the visible order follows the
		// ids.
		Collections.sort(topicListData);

		final JList topicList = new JList(topicListData);
		topicList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		topicList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		topicList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// if a non-null string is selected, update the text pane and set the title of the text
				// internal frame
				if (topicList.getSelectedValue() instanceof String)
				{
					String topicId = (String) topicList.getSelectedValue();
					textPane.setText(helpRegistry.getHelpItemText(topicId));
					// Moves the caret to the start so newly loaded text is shown from its top
					// rather than at a stale scroll position.
					textPane.setCaretPosition(0);
					textInternalFrame.setTitle(helpRegistry.getHelpItemTitle(topicId));
				}
			}
		});
		topicList.setOpaque(false);
		topicList.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// compute whether to render this item enabled or disabled
				boolean itemEnabled = true;

				// show the title of the help item instead of its id
				if (value instanceof String)
				{
					String id = (String) value;
					value = helpRegistry.getHelpItemTitle(id);
				}

				// Passing false for cellHasFocus keeps the focus border off every cell.
				JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, false);
				comp.setEnabled(itemEnabled);

				// Only the selected row paints its background. Other rows stay transparent like
				// the list, so the frame background shows through.
				if (isSelected && itemEnabled)
				{
					comp.setOpaque(true);
				}
				else
				{
					comp.setOpaque(false);
				}

				return comp;
			}
		});

		JScrollPane topicListScrollPane = Factory.createStrippedScrollPane(topicList);
		topicListScrollPane.setOpaque(false);
		topicListScrollPane.getViewport().setOpaque(false);

		contentPanel.add(topicListScrollPane);

		// The list receives keyboard focus each time this panel is shown.
		setFocusJComponent(topicList);

		return frame;
	}

	/**
	 * Creates the text panel displaying the selected help item.
	 * 
	 * @return The text panel displaying the selected help item.
	 */
	protected GaldalioInternalFrame buildTextPanel()
	{
		// A single space rather than null, since GaldalioInternalFrame treats a null title as the
		// untitled case. The real title is set on each selection.
		textInternalFrame = new GaldalioInternalFrame(" ", new BorderLayout());

		JPanel contentPanel = textInternalFrame.getContent();
		contentPanel.setBorder(BorderFactory.createEmptyBorder());

		textPane = new JTextPane()
		{
			@Override
			public void setText(String t)
			{
				// Every text set on this pane, including the welcome text, is wrapped into an HTML
				// document with the default stylesheet before it is displayed.
				super.setText(TrainerHtmlUtil.wrapInHtml(t, TrainerHtmlUtil.getDefaultCss(true)));
			}
		};
		textPane.setEditable(false);
		textPane.setOpaque(false);
		textPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// The HTML content type must be set before the first setText; otherwise the wrapped markup
		// would appear as plain source text.
		textPane.setContentType("text/html");
		textPane.setText(TrainerTextResources.getString("HELP_DIALOG_WELCOME_TEXT"));
		textPane.setCaretPosition(0);

		JScrollPane textScrollPane = Factory.createStrippedScrollPane(textPane);
		textScrollPane.setOpaque(false);
		textScrollPane.getViewport().setOpaque(false);

		contentPanel.add(textScrollPane);

		return textInternalFrame;
	}
}
