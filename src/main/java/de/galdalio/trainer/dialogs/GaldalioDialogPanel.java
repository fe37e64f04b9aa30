/*
 * Base panel for dialog content, offering split layouts and two optional behaviours driven by
 * component events. Proportional splits from buildHorizontalSplit and buildVerticalSplit are
 * collected in splitPanes. Once setSplitPaneDividerCorrection(true) has registered a listener,
 * every show or resize of the panel moves each collected divider back to the fraction held in its
 * resize weight. setFocusJComponent registers, at most once, a listener that requests focus for
 * the chosen component whenever the panel is shown. The static split builders return plain panels
 * whose division is fixed by layout weights, and these are never registered for adjustment.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.uif_lite.component.Factory;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class is the central superclass of all panels displayed as modal dialogs in Galdalio Trainer.
 */
public abstract class GaldalioDialogPanel extends JPanel
{
	/**
	 * An insets used around split panes.
	 */
	private static final int SPLIT_INSET = 3;

	/**
	 * The split panes whose divider locations are adjusted.
	 */
	private ArrayList<JSplitPane> splitPanes = new ArrayList<JSplitPane>();

	/**
	 * The component listener registered to fire split pane divider component events.
	 */
	private ComponentAdapter splitPaneComponentAdapter = null;

	/**
	 * The component listener to register to implement the focus of a specific component.
	 */
	private ComponentAdapter focusComponentAdapter = null;

// ***************************************************************
// CONSTRUCTION
// ***************************************************************

	private static final Logger logger = LoggerFactory.getLogger(GaldalioDialogPanel.class);

	/**
	 * Sets the split pane divider correction enabled or disabled depending on the given parameter.
	 * 
	 * @param enabled
	 *            True, if the split pane divider correction should be enabled.
	 */
	protected void setSplitPaneDividerCorrection(boolean enabled)
	{
		// Each enabling call replaces the listener installed before. Disabling removes the current
		// one and forgets it, after which shows and resizes no longer move the dividers. A fractional
		// divider location depends on the pane's real size, which is why adjustment waits for
		// these events.
		if (enabled)
		{
			removeComponentListener(splitPaneComponentAdapter);
			splitPaneComponentAdapter = new ComponentAdapter()
			{
				@Override
				public void componentShown(ComponentEvent e)
				{
					adjustSplitDividerLocations();
				}

				@Override
				public void componentResized(ComponentEvent e)
				{
					adjustSplitDividerLocations();
				}
			};
			addComponentListener(splitPaneComponentAdapter);
		}
		else
		{
			// If correction was never enabled the field is null here, and AWT ignores removal of a
			// null listener.
			removeComponentListener(splitPaneComponentAdapter);
			splitPaneComponentAdapter = null;
		}
	}

	/**
	 * A reference to the component to give focus to.
	 */
	protected JComponent focusJComponent = null;

	/**
	 * Sets the given component as the component to give focus to when the dialog is shown.
	 * 
	 * @param focusJComponent
	 *            The component to give focus to.
	 */
	protected void setFocusJComponent(JComponent focusJComponent)
	{
		// The listener is created only on the first call. Later calls just replace the target,
		// which the listener reads at show time, so the last component set wins.
		if (focusComponentAdapter == null)
		{
			focusComponentAdapter = new ComponentAdapter()
			{
				@Override
				public void componentShown(ComponentEvent e)
				{
					// Passing null later turns focus handling off without removing the listener.
					if (GaldalioDialogPanel.this.focusJComponent != null)
					{
						// The request is made on show because a component that is not yet in a
						// visible window cannot take focus.
						GaldalioDialogPanel.this.focusJComponent.requestFocusInWindow();
					}
				}
			};
			addComponentListener(focusComponentAdapter);
		}

		this.focusJComponent = focusJComponent;
	}

	/**
	 * Builds a horizontal split pane where the divider location changes proportionally when the dialog size changes.
	 * 
	 * @param leftComponent
	 *            The component to place on the left side.
	 * @param rightComponent
	 *            The component to place on the right side.
	 * @param dividerLocation
	 *            The divider location to initialize the divider with. Must be between 0.0 and 1.0.
	 * @return A horizontal split pane where the divider location changes proportionally when the dialog size
	 *         changes.
	 */
	protected JSplitPane buildHorizontalSplit(Component leftComponent, Component rightComponent, double dividerLocation)
	{
		// The pane is recorded in splitPanes, so when divider correction is enabled its divider is
		// reset to the fraction held in its resize weight.
		JSplitPane hsp = Factory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftComponent, rightComponent, dividerLocation);
		hsp.setOpaque(false);
		addSplitPaneToAdjust(hsp);
		// A 6-pixel divider matches the 6-pixel gap of the GridLayout splits and the two 3-pixel
		// insets of the weighted splits.
		hsp.setDividerSize(6);

		return hsp;
	}

	/**
	 * Builds a vertical split pane where the divider location changes proportionally when the dialog size changes.
	 * 
	 * @param topComponent
	 *            The component to place on the top side.
	 * @param bottomComponent
	 *            The component to place on the bottom side.
	 * @param dividerLocation
	 *            The divider location to initialize the divider with. Must be between 0.0 and 1.0.
	 * @return A vertical split pane where the divider location changes proportionally when the dialog size changes.
	 */
	protected JSplitPane buildVerticalSplit(Component topComponent, Component bottomComponent, double dividerLocation)
	{
		// Mirrors the horizontal builder with top over bottom; this pane is also recorded for
		// divider correction.
		JSplitPane vsp = Factory.createStrippedSplitPane(JSplitPane.VERTICAL_SPLIT, topComponent, bottomComponent, dividerLocation);
		vsp.setOpaque(false);
		addSplitPaneToAdjust(vsp);
		vsp.setDividerSize(6);

		return vsp;
	}

	/**
	 * Builds a static horizontal split. Instead of a {@link JSplitPane} this method returns a {@link JPanel} with
	 * right and left components split in two equal halves.
	 * 
	 * @param leftComponent
	 *            The component to place on the left side.
	 * @param rightComponent
	 *            The component to place on the right side.
	 * @return A {@link JPanel} with right and left components split in two equal halves.
	 */
	protected JPanel buildStaticHorizontalSplit(Component leftComponent, Component rightComponent)
	{
		// GridLayout gives both cells exactly the same width, whatever their preferred sizes, with
		// a 6-pixel gap between them.
		JPanel staticSplitPanel = new JPanel(new GridLayout(1, 2, 6, 0));
		staticSplitPanel.setOpaque(false);
		staticSplitPanel.add(leftComponent);
		staticSplitPanel.add(rightComponent);

		return staticSplitPanel;
	}

	/**
	 * Builds a static vertical split. Instead of a {@link JSplitPane} this method returns a {@link JPanel} with top
	 * and bottom components split in two equal halves.
	 * 
	 * @param topComponent
	 *            The component to place on the top side.
	 * @param bottomComponent
	 *            The component to place on the bottom side.
	 * @return A {@link JPanel} with top and bottom components split in two equal halves.
	 */
	protected JPanel buildStaticVerticalSplit(Component topComponent, Component bottomComponent)
	{
		// Two rows of exactly equal height separated by a 6-pixel gap.
		JPanel staticSplitPanel = new JPanel(new GridLayout(2, 1, 0, 6));
		staticSplitPanel.setOpaque(false);
		staticSplitPanel.add(topComponent);
		staticSplitPanel.add(bottomComponent);

		return staticSplitPanel;
	}

	/**
	 * Builds a horizontal split pane where the divider location changes proportionally when the dialog size changes.
	 * Instead of a {@link JSplitPane} this method returns a {@link JPanel} with right and left components split at
	 * the given fixed location dividing the two components.
	 * 
	 * @param leftComponent
	 *            The component to place on the left side.
	 * @param rightComponent
	 *            The component to place on the right side.
	 * @param leftRatio
	 *            The ratio used for laying out the left component in relation to the right one.
	 * @return A {@link JPanel} with right and left components split at the given fixed location dividing the two
	 *         components.
	 */
	protected JPanel buildStaticHorizontalSplit(Component leftComponent, Component rightComponent, int leftRatio)
	{
		// The weight is the ratio read as a percentage, so leftRatio 30 gives 0.3. leftRatio must
		// lie between 0 and 100, since the right side spans the remaining 100 - leftRatio columns.
		return buildStaticHorizontalSplit(leftComponent, rightComponent, leftRatio, leftRatio / (double) 100);
	}

	/**
	 * Builds a horizontal split pane where the divider location changes proportionally when the dialog size changes.
	 * Instead of a {@link JSplitPane} this method returns a {@link JPanel} with right and left components split at
	 * the given fixed location dividing the two components.
	 * 
	 * @param leftComponent
	 *            The component to place on the left side.
	 * @param rightComponent
	 *            The component to place on the right side.
	 * @param leftRatio
	 *            The ratio used for laying out the left component in relation to the right one.
	 * @param dividerLocation
	 *            The weight of the left component. Must be between 0.0 and 1.0.
	 * @return A {@link JPanel} with right and left components split at the given fixed location dividing the two
	 *         components.
	 */
	protected JPanel buildStaticHorizontalSplit(Component leftComponent, Component rightComponent, int leftRatio, double dividerLocation)
	{
		JPanel staticSplitPanel = new JPanel(new GridBagLayout());
		staticSplitPanel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 0, SPLIT_INSET);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridheight = 1;
		// The row is treated as 100 grid columns: the left component spans the first leftRatio of
		// them and the right component the rest.
		gbc.gridwidth = leftRatio;
		// Spare width is shared by weightx. With a weight of 0.3 the left side receives 0.3 of any
		// extra width and the right side 0.7.
		gbc.weightx = dividerLocation;
		gbc.weighty = 1;

		staticSplitPanel.add(leftComponent, gbc);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		// Three pixels on each facing side give a combined 6-pixel gap, matching the split pane
		// divider.
		gbc.insets = new Insets(0, SPLIT_INSET, 0, 0);
		gbc.gridy = 0;
		gbc.gridx = leftRatio;
		gbc.gridheight = 1;
		gbc.gridwidth = 100 - leftRatio;
		gbc.weightx = 1 - dividerLocation;
		gbc.weighty = 1;

		staticSplitPanel.add(rightComponent, gbc);

		return staticSplitPanel;
	}

	/**
	 * Builds a vertical split pane where the divider location changes proportionally when the dialog size changes.
	 * Instead of a {@link JSplitPane} this method returns a {@link JPanel} with top and bottom components split at
	 * the given fixed location dividing the two components.
	 * 
	 * @param topComponent
	 *            The component to place on the top side.
	 * @param bottomComponent
	 *            The component to place on the bottom side.
	 * @param topRatio
	 *            The ratio used for laying out the top component in relation to the bottom one.
	 * @return A {@link JPanel} with top and bottom components split at the given fixed location dividing the two
	 *         components.
	 */
	protected JPanel buildStaticVerticalSplit(Component topComponent, Component bottomComponent, int topRatio)
	{
		// Same derivation as the horizontal variant: topRatio 25 gives weight 0.25, and topRatio
		// must lie between 0 and 100.
		return buildStaticVerticalSplit(topComponent, bottomComponent, topRatio, topRatio / (double) 100);
	}

	/**
	 * Builds a vertical split pane where the divider location changes proportionally when the dialog size changes.
	 * Instead of a {@link JSplitPane} this method returns a {@link JPanel} with top and bottom components split at
	 * the given fixed location dividing the two components.
	 * 
	 * @param topComponent
	 *            The component to place on the top side.
	 * @param bottomComponent
	 *            The component to place on the bottom side.
	 * @param topRatio
	 *            The ratio used for laying out the top component in relation to the bottom one.
	 * @param dividerLocation
	 *            The weight of the top component. Must be between 0.0 and 1.0.
	 * @return A {@link JPanel} with top and bottom components split at the given fixed location dividing the two
	 *         components.
	 */
	protected JPanel buildStaticVerticalSplit(Component topComponent, Component bottomComponent, int topRatio, double dividerLocation)
	{
		JPanel staticSplitPanel = new JPanel(new GridBagLayout());
		staticSplitPanel.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, SPLIT_INSET, 0);
		gbc.gridy = 0;
		gbc.gridx = 0;
		// The column is treated as 100 grid rows. The top component spans the first topRatio rows
		// with weighty dividerLocation; the bottom spans the rest with the remaining weight.
		gbc.gridheight = topRatio;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = dividerLocation;

		staticSplitPanel.add(topComponent, gbc);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		// Three pixels below the top component and three above the bottom one form the 6-pixel
		// gap.
		gbc.insets = new Insets(SPLIT_INSET, 0, 0, 0);
		gbc.gridy = topRatio;
		gbc.gridx = 0;
		gbc.gridheight = 100 - topRatio;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 1 - dividerLocation;

		staticSplitPanel.add(bottomComponent, gbc);

		return staticSplitPanel;
	}

	/**
	 * Adds the given {@link JSplitPane} to the list of split panes to adjust the divider location for.
	 * 
	 * @param splitPane
	 *            The {@link JSplitPane} to be adjusted.
	 */
	private void addSplitPaneToAdjust(JSplitPane splitPane)
	{
		splitPanes.add(splitPane);
	}

	/**
	 * Adjusts the divider locations of all split pane in the dialog.
	 */
	public void adjustSplitDividerLocations()
	{
		// Only panes built by the two proportional split builders are in this list, so other split
		// panes in the dialog are left alone.
		for (JSplitPane pane : splitPanes)
		{
			adjustSplitDividerLocation(pane);
		}
	}

	/**
	 * Adjusts the divider location for the given {@link JSplitPane}.
	 * 
	 * @param splitPane
	 *            The {@link JSplitPane} whose divider location is to be adjusted.
	 */
	private void adjustSplitDividerLocation(JSplitPane splitPane)
	{
		// The double overload sets the divider as a fraction of the pane's current size. With a
		// resize weight of 0.4 on a 1000-pixel-wide pane and a 6-pixel divider, it lands at (1000
		// - 6) * 0.4, about 397 pixels. Values outside 0.0 to 1.0 throw.
		splitPane.setDividerLocation(splitPane.getResizeWeight());
	}
}
