/*
 * Builds the trainer's start panel: a fixed-size area with the written and oral exam selection
 * frames side by side above a footer frame showing the application title text and logo. The
 * constructor keeps the supplied action map, and the two exam-frame builders look up their
 * buttons' actions in it, so each button's label and behaviour come from that map. Both exam
 * frames share one layout routine that stacks an explanation above a column of buttons. The footer
 * builder is static and public, so other screens can build the same title frame without a
 * MainDialog instance.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.factories.Borders;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerFrame.Actions;
import de.galdalio.trainer.TrainerMain;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main dialog (panel) of the trainer.
 * 
 */
public class MainDialog extends GaldalioDialogPanel
{
	/**
	 * Resolved relative to the TrainerMain class, so the path is looked up against that class's
	 * package on the classpath.
	 */
	public static final String LOGO_PATH = "resources/images/logo_nur kreis_transparent_sw.gif";
	/**
	 * Supplies the Action behind every selection button; it is read only while the constructor
	 * builds the two exam frames.
	 */
	private Map<TrainerFrame.Actions, Action> actionMap;

	private static final Logger logger = LoggerFactory.getLogger(MainDialog.class);
    

	//------------------------------------------------------------------------------
	/**
	 Constructs the main dialog panel with its components.
	 */
	public MainDialog(Map<TrainerFrame.Actions, Action> actionMap)
	{
		this.actionMap = actionMap;

		// Set standard properties
		setLayout(new GridBagLayout());
		setOpaque(false);
        setBorder(Borders.DIALOG_BORDER);

        // Create a panel that contains the examination selection panels
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setOpaque(false);
		
		// The size of this panel depends on whether small or big fonts were activated
		Dimension baseSize = Util.isExtraLargeFontSize() ? TrainerFrame.MEDIUM_DIALOG_SIZE
				: TrainerFrame.SMALL_DIALOG_SIZE;
		// Shrinks the base dialog size to leave room for the dialog border; for example, a 600x400
		// base gives 560x340.
		Dimension size = new Dimension(baseSize.width - 40, baseSize.height - 60);
		contentPanel.setPreferredSize(size);
		// Minimum, preferred and maximum are all set to the same size, so the panel keeps this
		// fixed size when the dialog is resized.
		contentPanel.setMinimumSize(contentPanel.getPreferredSize());
		contentPanel.setMaximumSize(size);
		
		// No border since the panel will be directly added to the dialog
		contentPanel.setBorder(BorderFactory.createEmptyBorder());

		// Add the split pane to the panel
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = constraints.weighty = 1d;

		// The written and oral frames are split horizontally, and that pair is split vertically
		// against the footer frame.
		contentPanel.add(buildStaticVerticalSplit(buildStaticHorizontalSplit(buildWrittenExamsPanel(), buildOralExamsPanel()),  buildLowerPanel(), 85), constraints);
		
        // Add the content panel to the dialog
		add(contentPanel);

	}
	
	private JComponent buildWrittenExamsPanel()
	{
		return buildSelectionPanel(
				TrainerTextResources.getString("WRITTEN_EXAMINATION_TITLE"), 
				TrainerTextResources.getString("WRITTEN_EXAMINATION_EXPLANATION"), 
				actionMap.get(Actions.MC_RANDOM_QUIZ), actionMap.get(Actions.WRITTEN_BY_CATEGORY), 
				actionMap.get(Actions.WRITTEN_BY_EXAM),
				actionMap.get(Actions.MC_INTENSIVE_CARE), actionMap.get(Actions.MC_HISTORY));
	}
	
	private JComponent buildOralExamsPanel()
	{
		return buildSelectionPanel(
				TrainerTextResources.getString("ORAL_EXAMINATION_TITLE"), 
				TrainerTextResources.getString("ORAL_EXAMINATION_EXPLANATION"), 
				actionMap.get(Actions.TEXT_RANDOM_QUIZ), actionMap.get(Actions.ORAL_BY_CATEGORY), 
				actionMap.get(Actions.ORAL_BY_EXAM),
				actionMap.get(Actions.TEXT_INTENSIVE_CARE), actionMap.get(Actions.TEXT_HISTORY));
	}
	
	/**
	 * Stacks the explanation above a button column inside a titled internal frame; the five
	 * actions become five buttons grouped as quiz, by-category and by-exam, then intensive care
	 * with history.
	 */
	private JComponent buildSelectionPanel(String title, String explanation, 
			Action quizAction, Action byCategoryAction, 
			Action byExamAction, Action intensiveCareAction, Action historyAction)
	{
		GaldalioInternalFrame internalFrame = new GaldalioInternalFrame(title, new GridBagLayout());
		
		// Constraints for the content of the internal frame
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = constraints.weighty = 1d;

		JPanel contentPanel = internalFrame.getContent();
		
		JLabel explanationLabel = new JLabel(explanation);
		JLabel selectionLabel = new JLabel(TrainerTextResources.getString("SELECTION_METHOD_TITLE"));
		JButton quizButton = new JButton(quizAction);
		JButton byCategoryButton = new JButton(byCategoryAction);
		JButton byExamButton = new JButton(byExamAction);
		JButton intensiveCareButton = new JButton(intensiveCareAction);
		JButton historyButton = new JButton(historyAction);
		
		// Build the button stack
		ButtonStackBuilder builder = new ButtonStackBuilder();
		// Gridded entries in the button stack get a common width, and the unrelated gaps visually
		// separate the three button groups.
		builder.addGridded(selectionLabel);
		builder.addGridded(quizButton);
		builder.addUnrelatedGap();
		builder.addButtons(new JButton[] { byCategoryButton, byExamButton });
		builder.addUnrelatedGap();
		builder.addGridded(intensiveCareButton);
		builder.addRelatedGap();
		builder.addGridded(historyButton);

		// Remove the opaque state of any panel in the content panel so that the background color shines through
		JPanel explanationPanel = new JPanel(new GridBagLayout()); explanationPanel.setOpaque(false); explanationLabel.setOpaque(false);
		explanationPanel.add(explanationLabel);
		builder.getPanel().setOpaque(false);
		JPanel selectionPanel = new JPanel(new FlowLayout()); selectionPanel.setOpaque(false); selectionLabel.setOpaque(false);
		// The FlowLayout wrapper keeps the button stack at its preferred size and centred instead
		// of letting the BOTH fill stretch it.
		selectionPanel.add(builder.getPanel());
		
        contentPanel.add(explanationPanel, constraints);
		// Reusing the same constraints object is possible because GridBagLayout copies constraints
		// when a component is added.
		constraints.gridy = 1;
		// With weights 1 and 0.5, extra vertical space goes two parts to the explanation row and
		// one part to the button row.
		constraints.weighty = 0.5;
        contentPanel.add(selectionPanel, constraints);
        
        return internalFrame;
	}
	
	private JComponent buildLowerPanel()
	{
		return buildAppTitlePanel(true);
	}

	/**
	 * When withLogo is false, the frame is built with the longer GaldalioInternalFrame
	 * constructor, the logo is left out, and the plain title text is shown even in demo mode.
	 */
	public static GaldalioInternalFrame buildAppTitlePanel(boolean withLogo)
	{
		GaldalioInternalFrame subPanel;
		
		if (withLogo)
			subPanel = new GaldalioInternalFrame(null, new BorderLayout());
		else
			subPanel = new GaldalioInternalFrame(null, new BorderLayout(), null, true, false, false);
		JPanel panel = subPanel.getContent();
		panel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4)); 
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setOpaque(false);
		
		// Panel holding the title text and the logo
		JPanel iconPanel = new JPanel(new FlowLayout());
		iconPanel.setOpaque(false);
		String appTitle = "";
		// Demo builds show a purchase-link variant of the footer text, but only in the logo
		// version; the buy URL fills two of its four substitution slots.
		if (GaldalioGlobals.isDemo() && withLogo)
		{
			String urlBuy = TrainerTextResources.getString("APPLICATION_TITLE_FOOT_BUY_URL");
			appTitle = TrainerTextResources.getStringWithSubstitution("APPLICATION_TITLE_FOOT_DEMO", 
					new String[] {"2022", "2022", urlBuy, urlBuy});
		}
		else
			appTitle = TrainerTextResources.getStringWithSubstitution("APPLICATION_TITLE_FOOT", new String[] {"2022", "2022"});
		// The HTML is shown in a borderless, transparent scroll pane with both scroll bars
		// disabled, so it reads as a static text block on the frame's background.
		JScrollPane scrollPane = TrainerHtmlUtil.createHTMLMessageScrollPane(appTitle);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		iconPanel.add(scrollPane);
		if (withLogo)
			iconPanel.add(new JLabel(new ImageIcon(TrainerMain.class.getResource(LOGO_PATH))));
		iconPanel.setBackground(Color.GREEN);
		
		// Placing the icon panel EAST inside a panel that sits SOUTH puts the title and logo in
		// the frame's bottom-right corner.
		bottomPanel.add(iconPanel, BorderLayout.EAST);
        panel.add(bottomPanel, BorderLayout.SOUTH);

        return subPanel;
	}

}
