/*
 * Builds a transparent splash panel that shows the application logo. The constructor sets up a
 * fixed-size inner panel and fills it with the internal frame from buildLowerPanel, which carries
 * the logo image. The logo is loaded from the classpath.
 */
package de.galdalio.trainer.dialogs.etc;

import com.jgoodies.forms.factories.Borders;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.dialogs.GaldalioDialogPanel;
import de.galdalio.trainer.dialogs.GaldalioInternalFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SplashScreen dialog implementation.
 */
public class SplashScreenDialog extends GaldalioDialogPanel
{
	/**
	 * The leading slash makes getResource resolve this path from the classpath root, not from
	 * TrainerMain's package.
	 */
	public static final String					LOGO_PATH	= "/de/galdalio/trainer/resources/images/logo_nur kreis_transparent_sw.gif";

	private Map<TrainerFrame.Actions, Action>	actionMap;

	private final static Logger					logger		= LoggerFactory.getLogger(SplashScreenDialog.class);

	public SplashScreenDialog(final Map<TrainerFrame.Actions, Action> actionMap) {
		super();
		this.actionMap = actionMap;
		setLayout(new GridBagLayout());
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		final JPanel panel = new JPanel(new GridBagLayout());

		// The panel is sized from the small dialog size, minus 150 wide and 220 high; for example,
		// a 600×500 dialog gives 450×280.
		final int w = TrainerFrame.SMALL_DIALOG_SIZE.width - 150;
		final int h = TrainerFrame.SMALL_DIALOG_SIZE.height - 220;

		panel.setPreferredSize(new Dimension(w, h));
		// With the minimum set equal to the preferred size, the outer GridBagLayout keeps this
		// panel at full size instead of falling back to a smaller minimum when space is short.
		panel.setMinimumSize(panel.getPreferredSize());
		panel.setBorder(BorderFactory.createEmptyBorder());
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// One cell with weight 1 on both axes, so the internal frame stretches over the whole
		// panel.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 1.0d;

		panel.add(buildLowerPanel(), gridBagConstraints);

		add(panel);
	}

	public static GaldalioInternalFrame buildLowerPanel()
	{

		final GaldalioInternalFrame lowerPanel = new GaldalioInternalFrame(null, new GridBagLayout(), null, true, false,
				false);

		final JPanel upperContentPanel = lowerPanel.getContent();

		upperContentPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));

		// The label goes into the frame's content panel, so it sits inside the 3/4-pixel empty
		// border set above.
		final JLabel logoLabel = new JLabel(new ImageIcon(TrainerMain.class.getResource(LOGO_PATH)));

		upperContentPanel.add(logoLabel);

		return lowerPanel;
	}
}
