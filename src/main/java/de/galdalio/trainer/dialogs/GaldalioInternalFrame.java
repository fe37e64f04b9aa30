/*
 * Provides a titled internal frame whose content must always be a JPanel, with that panel's
 * background chosen from two look-and-feel flags. The choice is a gradient panel or a flat one,
 * each tinted from the default panel colour or plain white. The shorter constructors read the
 * flags from the UIManager defaults, switch look-and-feel use on, and all funnel into the last
 * constructor. Static helpers build borderless icon buttons, and small fixed toolbars that place
 * an optional label before such a button and pass their enabled state on to their children.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.uif_lite.panel.SimpleInternalFrame;

import de.galdalio.trainer.TrainerFrame;
import de.jalmero.awt.Gradient;
import de.jalmero.swing.GradientPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for displaying dialog panels that appear as internal frames. It is built upon
 * {@link SimpleInternalFrame}. Its purpose is to provide the frame with configurable background and colors (call
 * setXXX on its content panel, and call <code>getTitleLabel().setForeground()</code> to set a new title label
 * foreground color) and to provide some helper methods for adding toolbars.
 */
public class GaldalioInternalFrame extends SimpleInternalFrame
{
	/**
	 * UIManager default keys: Boolean.TRUE under a key turns on the matching background style,
	 * while any other or missing value leaves it off.
	 */
	public static final String USE_GRADIENT_BACKGROUND_KEY = "useGradientBackground";
	public static final String USE_LOW_COLOR_DEPTH_BACKGROUND_KEY = "useLowColorDepthBackground";

	public GaldalioInternalFrame(String title, LayoutManager layoutManager)
	{
		this(title, layoutManager, null);
	}

	public GaldalioInternalFrame(String title, LayoutManager layoutManager, JComponent toolBar)
	{
		// Boolean.TRUE.equals turns a missing key, which yields null, into false without a
		// separate null check.
		this(title, layoutManager, toolBar, Boolean.TRUE.equals(UIManager.getDefaults().get(USE_GRADIENT_BACKGROUND_KEY)), Boolean.TRUE.equals(UIManager
				.getDefaults().get(USE_LOW_COLOR_DEPTH_BACKGROUND_KEY)));
	}

	public GaldalioInternalFrame(String title, LayoutManager layoutManager, JComponent toolBar, boolean gradientBackground, boolean lowColorDepthBackground)
	{
		this(title, layoutManager, toolBar, gradientBackground, lowColorDepthBackground, true);
	}

	public GaldalioInternalFrame(String title, LayoutManager layoutManager, JComponent toolBar, boolean gradientBackground, boolean lowColorDepthBackground,
			boolean useLnF)
	{
		// The content panel is installed below through setContent, once the background style is
		// known.
		super(null, title, toolBar, null, useLnF);

		if (title == null)
		{
			this.setLayout(new BorderLayout());
		}

		if (gradientBackground)
		{
			if (lowColorDepthBackground)
			{
				// The temporary panel only serves to read the default panel background.
				JPanel tempPanel = new JPanel(layoutManager);
				Color contentPanelBackgroundColor = tempPanel.getBackground();

				// Each channel is raised by 3, at most to 255, so a background of 200,200,200 becomes
				// 203,203,203, which becomes the start colour of a vertical gradient.
				tempPanel.setBackground(new Color(Math.min(255, contentPanelBackgroundColor.getRed() + 3), Math.min(255, contentPanelBackgroundColor.getGreen() + 3), Math.min(255, contentPanelBackgroundColor.getBlue() + 3)));
				setContent(new GradientPanel(layoutManager, tempPanel.getBackground(), Gradient.Direction.VERTICAL, false, 2.0f));
			}
			else
			{
				// Without the low colour depth flag the gradient starts from white and runs
				// diagonally.
				setContent(new GradientPanel(layoutManager, Color.WHITE, Gradient.Direction.DIAGONAL));
			}
		}
		else
		{
			JPanel contentPanel = new JPanel(layoutManager);

			if (lowColorDepthBackground)
			{
				// Without a gradient, the flat panel is either a brighter version of its default
				// background or pure white.
				contentPanel.setBackground(contentPanel.getBackground().brighter());
			}
			else
			{
				contentPanel.setBackground(Color.WHITE);
			}

			setContent(contentPanel);
		}
	}

	/**
	 * Overrides the default method to check for only being able to receive JPanels.
	 */
	@Override
	public void setContent(Component content)
	{
		// Any other component, including null, is rejected with IllegalArgumentException, which
		// keeps the cast in getContent valid.
		if (content instanceof JPanel)
		{
			super.setContent(content);
		}
		else
		{
			throw new IllegalArgumentException("Content of GaldalioInternalFrame must be of type JPanel!");
		}
	}

	/**
	 * Overrides the default to cast its result to a {@link JPanel}.
	 * 
	 * @return The content, which {@link #setContent(Component)} only allows to be a JPanel.
	 */
	@Override
	public JPanel getContent()
	{
		return (JPanel) super.getContent();
	}

	/**
	 * Returns the {@link SimpleInternalFrame#titleLabel} so users are able to control the label styling.
	 * 
	 * @return The {@link SimpleInternalFrame#titleLabel}.
	 */
	public JLabel getTitleLabel()
	{
		return titleLabel;
	}

	/**
	 * Creates a toolbar that contains a button with the given icon, an {@link ActionListener} giving the button
	 * action, a tooltipText and the given String drawn in a label left of the button.
	 * 
	 * @param icon
	 *            The icon to be used in the button.
	 * @param buttonText
	 *            The String to be painted in the label on the left of the button.
	 * @param tooltipText
	 *            A tooltip to add to the button.
	 * @param actionListener
	 *            The ActionListener to be fire on button press.
	 * 
	 * @return The given toolbar is merely enriched with a button with the given icon, a action listener, and
	 *         additional information.
	 */
	public static JToolBar createLabeledIconButtonToolBar(Icon icon, String buttonText, String tooltipText, ActionListener actionListener)
	{
		// Delegates without rollover or pressed icons, so the button keeps its default border
		// painting.
		return createLabeledIconButtonToolBar(icon, null, null, buttonText, tooltipText, actionListener);
	}

	/**
	 * Creates a toolbar that contains a button with the given icon, an {@link ActionListener} giving the button
	 * action, a tooltipText and the given String drawn in a label left of the button.
	 * 
	 * @param icon
	 *            The icon to be used in the button.
	 * @param tooltipText
	 *            A tooltip to add to the button.
	 * @param buttonText
	 *            The String to be painted in the label on the left of the button.
	 * @param actionListener
	 *            The ActionListener to be fire on button press.
	 * 
	 * @return The given toolbar is merely enriched with a button with the given icon, a action listener, and
	 *         additional information.
	 */
	public static JToolBar createLabeledIconButtonToolBar(Icon icon, Icon rolloverIcon, Icon pressedIcon, String buttonText, String tooltipText,
			ActionListener actionListener)
	{
		// create tool bar in which to move the button
		JToolBar iconToolBar = new JToolBar()
		{
			@Override
			public void setEnabled(boolean enabled)
			{
				// Enabling or disabling the toolbar cascades to every child, so the label and the
				// button change state together.
				super.setEnabled(enabled);
				Component[] components = getComponents();
				for (Component component : components)
				{
					component.setEnabled(enabled);
				}
			}
		};

		// create new button with the given icon, tooltip and action listener
		JButton iconButton = createIconButton(icon, rolloverIcon, pressedIcon, tooltipText, actionListener);

		// if the button has a label, create it and add it before the button.
		if (buttonText != null && !buttonText.equals(""))
		{
			// the label telling the action
			JLabel actionLabel = new JLabel(buttonText);
			actionLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 2)); // a minor little deviation
			iconToolBar.add(actionLabel);
		}

		// add the button to the tool bar
		iconToolBar.add(iconButton);
		iconToolBar.setOpaque(false);
		iconToolBar.setBorder(BorderFactory.createEmptyBorder());
		iconToolBar.setFloatable(false);
		iconToolBar.setRollover(true);

		// add a separator panel to the right of the button to force some space left and right of the
		// button (outside)
		JPanel separatorPanel = new JPanel();
		separatorPanel.setBorder(BorderFactory.createEmptyBorder());
		// Capping the maximum at 2 by 2 pixels stops the toolbar from stretching the spacer,
		// leaving a fixed margin to the right of the button.
		separatorPanel.setPreferredSize(new Dimension(2, 2));
		separatorPanel.setMaximumSize(separatorPanel.getPreferredSize());
		separatorPanel.setOpaque(false);
		iconToolBar.add(separatorPanel);

		// return the tool bar like asked for
		return iconToolBar;
	}

	/**
	 * Creates a button with the given icon, an {@link ActionListener} giving the button action, and the given
	 * tooltipText.
	 * 
	 * @param icon
	 *            The icon to be used in the button.
	 * @param tooltipText
	 *            A tooltip to add to the button.
	 * @param actionListener
	 *            The ActionListener to be fire on button press.
	 * 
	 * @return A button with the given icon, a action listener, the given tooltip and no custom border.
	 */
	public static JButton createIconButton(Icon icon, Icon rolloverIcon, Icon pressedIcon, String tooltipText, ActionListener actionListener)
	{
		JButton iconButton = new JButton(icon);

		// With a rollover icon the button draws no border, so only the icon change signals the
		// hover.
		if (rolloverIcon != null)
		{
			iconButton.setRolloverIcon(rolloverIcon);
			iconButton.setRolloverEnabled(true);
			iconButton.setBorderPainted(false);
		}

		if (pressedIcon != null)
		{
			iconButton.setPressedIcon(pressedIcon);
		}

		iconButton.setOpaque(false);
		// A null or empty tooltip leaves the button without one.
		if (tooltipText != null && !tooltipText.equals(""))
		{
			iconButton.setToolTipText(tooltipText);
		}
		iconButton.addActionListener(actionListener);

		iconButton.setFocusPainted(false);
		// Together with setOpaque(false), this makes the button paint only its icon, with no
		// background fill or focus ring.
		iconButton.setContentAreaFilled(false);

		return iconButton;
	}

	private static final Logger logger = LoggerFactory.getLogger(TrainerFrame.class);
}
