/*
 * Builds a transparent menu screen whose constructor does all the work: a 720 by 1000 FlowLayout
 * panel receives an internal frame from buildLowerPanel, followed by six large bold HTML labels in
 * the order they are added. Each label is an anonymous JLabel subclass that sets the text
 * anti-aliasing hint before normal painting and logs through the shared logger when the hint is
 * unavailable. The action map passed in is kept in a field.
 */
package de.galdalio.trainer.dialogs.etc;

import com.jgoodies.forms.factories.Borders;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.dialogs.GaldalioDialogPanel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.jalmero.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog showing menu for windows CD start.
 */
public class CDMenuDialog extends GaldalioDialogPanel
{
	/**
	 * Stored exactly as passed to the constructor.
	 */
	private Map<TrainerFrame.Actions, Action>	actionMap;

	/**
	 * Static so every anonymous label subclass in the constructor can log through it when the
	 * anti-aliasing hint cannot be obtained.
	 */
	private final static Logger					logger	= LoggerFactory.getLogger(CDMenuDialog.class);

	public CDMenuDialog(final Map<TrainerFrame.Actions, Action> actionMap) {
		super();
		this.actionMap = actionMap;
		setLayout(new GridBagLayout());
		// Not opaque, so whatever is painted behind this dialog shows around the inner panel.
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		final JPanel panel = new JPanel(new FlowLayout());

		panel.setOpaque(false);

		// FlowLayout wraps its children within the 720 pixel width, so the 540 pixel high internal
		// frame takes one row and the labels flow into the rows below it; the 1000 pixel height
		// leaves room for them.
		panel.setPreferredSize(new Dimension(720, 1000));
		// Minimum equal to preferred keeps the surrounding GridBagLayout from shrinking the panel
		// and clipping the lower labels.
		panel.setMinimumSize(panel.getPreferredSize());
		panel.setBorder(BorderFactory.createEmptyBorder());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 1.0d;

		// Added before the labels, so it is the first element of the flow and sits above them.
		panel.add(buildLowerPanel());

		add(panel);

		// The font tag sets size 6 and bold for the whole text; the paint override adjusts only
		// the rendering hint.
		final JLabel installButton = new JLabel("<html><font size=\"6\"><b>lernwerk <i>Prüfungstrainer</i> installieren</html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				// Swing paints components with a Graphics2D, and the cast is needed to set
				// rendering hints.
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					// The hint is set before super.paint, so the text is drawn with it.
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		// Transparent so the panel background shows behind the text.
		installButton.setOpaque(false);
		panel.add(installButton);

		final JLabel javaInstallButton = new JLabel("<html><font size=\"6\"><b>Java installieren</html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		javaInstallButton.setOpaque(false);
		panel.add(javaInstallButton);

		final JLabel javaWin98SEInstallButton = new JLabel("<html><font size=\"6\"><b>Java für Windows 98, ME, 2000</html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		javaWin98SEInstallButton.setOpaque(false);
		panel.add(javaWin98SEInstallButton);

		final JLabel javaWinXPInstallButton = new JLabel("<html><font size=\"6\"><b>Java für Windows XP, Vista, Server 2003</html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		javaWinXPInstallButton.setOpaque(false);
		panel.add(javaWinXPInstallButton);

		final JLabel switchBackgroundButton = new JLabel("<html><font size=\"6\"><b>CD-Inhalt anzeigen</html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		switchBackgroundButton.setOpaque(false);
		panel.add(switchBackgroundButton);

		final JLabel backButton = new JLabel("<html><font size=\"6\"><b>Zurück</html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		backButton.setOpaque(false);
		panel.add(backButton);
	}

	/**
	 * Returns an internal frame preferred at 720 by 540; this method adds no children to it, only
	 * a border on its content panel.
	 */
	private JComponent buildLowerPanel()
	{
		GaldalioInternalFrame lowerPanel = new GaldalioInternalFrame(null, new BorderLayout());

		lowerPanel.setPreferredSize(new Dimension(720, 540));

		final JPanel upperContentPanel = lowerPanel.getContent();

		// Insets of 3 pixels top and bottom and 4 pixels left and right.
		upperContentPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));

		return lowerPanel;
	}
}
