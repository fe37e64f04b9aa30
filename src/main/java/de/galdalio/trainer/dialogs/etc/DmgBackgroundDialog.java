/*
 * Builds an installation guidance screen: a transparent dialog holds a panel sized from
 * TrainerFrame.SMALL_DIALOG_SIZE, and that panel is filled entirely by an internal frame from
 * buildLowerPanel. The frame's content uses BorderLayout, with an 18 point centred instruction at
 * the top and, in the bottom right corner, publisher text next to a logo image. Text labels
 * override paint to switch on text anti-aliasing first.
 */
package de.galdalio.trainer.dialogs.etc;

import com.jgoodies.forms.factories.Borders;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.dialogs.GaldalioDialogPanel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;
import de.jalmero.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog showing guidance to drag the trainer application onto the applications folder.
 */
public class DmgBackgroundDialog extends GaldalioDialogPanel
{
	/**
	 * Absolute classpath path, resolved through TrainerMain's class while buildLowerPanel runs.
	 */
	public static final String					LOGO_PATH	= "/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif";

	private Map<TrainerFrame.Actions, Action>	actionMap;

	private final static Logger					logger		= LoggerFactory.getLogger(DmgBackgroundDialog.class);

	public DmgBackgroundDialog(final Map<TrainerFrame.Actions, Action> actionMap) {
		super();
		this.actionMap = actionMap;
		setLayout(new GridBagLayout());
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		final JPanel panel = new JPanel(new GridBagLayout());

		// The panel is the small dialog size reduced by 200 pixels in width and 150 in height; for
		// example, a size of 800 by 600 gives a 600 by 450 panel.
		final int w = TrainerFrame.SMALL_DIALOG_SIZE.width - 200;
		final int h = TrainerFrame.SMALL_DIALOG_SIZE.height - 150;

		panel.setPreferredSize(new Dimension(w, h));
		// Minimum equal to preferred stops the outer GridBagLayout from shrinking the panel.
		panel.setMinimumSize(panel.getPreferredSize());
		panel.setBorder(BorderFactory.createEmptyBorder());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// BOTH fill with weights of 1 lets the internal frame stretch over the whole panel.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 1.0d;

		panel.add(buildLowerPanel(), gridBagConstraints);

		add(panel);
	}

	private JComponent buildLowerPanel()
	{

		final GaldalioInternalFrame lowerPanel = new GaldalioInternalFrame(null, new BorderLayout());

		final JPanel upperContentPanel = lowerPanel.getContent();

		// 16 pixels on top and at the sides, 4 at the bottom, so the bottom row sits close to the
		// lower edge.
		upperContentPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 4, 16));

		final JLabel simpleIntroText = new JLabel(
				"<html><p align=\"center\">Ziehen Sie das <nobr>'lernwerkTrainer Pro'-Symbol</nobr> auf das <nobr>'Programme'-Symbol</nobr>, um den <nobr>lernwerk Prüfungstrainer</nobr> zu installieren.</p></html>")
		{
			@Override
			public void paint(final Graphics g)
			{
				final Graphics2D g2 = (Graphics2D) g;
				try
				{
					// Set before super.paint so the instruction text is drawn anti-aliased.
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, Util.getAATextRenderingHintValue());
				}
				catch (ClassNotFoundException cfe)
				{
					// The label still paints without the hint; only this message is logged.
					logger.info("Text-Anti-Aliasing is not supported!");
				}
				super.paint(g2);
			}
		};
		// Keeps the current font name and style and changes only the size, to 18 points.
		simpleIntroText.setFont(new Font(simpleIntroText.getFont().getFontName(), simpleIntroText.getFont()
				.getStyle(), 18));

		upperContentPanel.add(simpleIntroText, BorderLayout.NORTH);

		final JPanel bottomRight = new JPanel(new BorderLayout());
		bottomRight.setOpaque(false);

		final JPanel bottomHead = new JPanel(new FlowLayout());
		bottomHead.setOpaque(false);

		final JLabel logoLabel = new JLabel(new ImageIcon(TrainerMain.class.getResource(LOGO_PATH)));

		final JLabel publisher = new JLabel(
				"<html><font size=\"6\"><b>lernwerk <i>Prüfungstrainer  </i></b></font><br>"
						+ "© Beispielmedien AG <br>" + "</html>")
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
		publisher.setOpaque(false);

		bottomHead.add(publisher);
		bottomHead.add(logoLabel);

		// EAST pushes the publisher text and logo to the right edge of the bottom strip.
		bottomRight.add(bottomHead, BorderLayout.EAST);
		// Transparent empty panel at the bottom of the strip, adding space below the publisher
		// row.
		final JPanel placeholder = new JPanel();
		placeholder.setOpaque(false);
		bottomRight.add(placeholder, BorderLayout.SOUTH);

		// SOUTH places the strip below the instruction text in the content panel.
		upperContentPanel.add(bottomRight, BorderLayout.SOUTH);

		return lowerPanel;
	}
}
