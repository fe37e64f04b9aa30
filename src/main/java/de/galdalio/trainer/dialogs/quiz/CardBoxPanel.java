/*
 * Builds a panel with a checkbox that turns the card box on or off, a help button, and a diagram
 * drawn as a row of boxes, one per card box level plus an archive. The checkbox writes the
 * "cardBoxActive" setting and flips a CardLayout between the diagram and an empty panel. A
 * settings listener and setCheckbox keep the checkbox and the shown card in line with that
 * setting. The inner DiagramPanel reads question counts and warn limits on each paint, records
 * each box's horizontal extent, and maps a mouse click back to a level that it hands to the
 * start-quiz action.
 */
package de.galdalio.trainer.dialogs.quiz;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.db.QuestionAttributesModel;
import de.galdalio.trainer.db.TrainerSettingsModel;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerHtmlUtil;
import de.galdalio.trainer.util.TrainerTextResources;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the card box diagram, the question mark button and the card box
 * checkbox.
 *
 */
@SuppressWarnings("serial")
public class CardBoxPanel extends JPanel {

	private final TrainerModel model;
	private final TrainerFrame mainframe;
	/**
	 * Action run by DiagramPanel clicks, after its "trainer.cardBoxLevel" value has been set to
	 * the clicked level.
	 */
	private final Action startCardBoxQuizAction;
	private final JCheckBox checkBoxCardBox;
	private final DiagramPanel diagramPanel;
	private final JPanel diagramContainer;
	private final CardLayout cardLayout;
	private final JButton questionMark;
	
	private static final Logger logger = LoggerFactory.getLogger(CardBoxPanel.class);

	public CardBoxPanel(TrainerModel model, TrainerFrame mainframe, 
			Action startCardBoxQuizAction) {
		this.model = model;
		this.mainframe = mainframe;
		this.startCardBoxQuizAction = startCardBoxQuizAction;
		// Reacts to two setting names only: a change of "cardBoxActive" syncs the checkbox and
		// diagram card again, and a change of "useUnansweredQuestionsForCardBox" repaints so the
		// counts are read anew.
		this.model.getSettings().addSettingChangedListener(
				new TrainerSettingsModel.SettingsChangedListener() {
					@Override
					public void settingChanged(String settingName) {
						if (settingName.equals("cardBoxActive"))
							setCheckbox();
						if (settingName.
								equals("useUnansweredQuestionsForCardBox"))
							repaint();
						
					}
				}
		);
		// A level change repaints the container, which repaints the diagram, so the counts shown
		// follow the question attributes.
		model.getQuestionAttributes().addCardBoxChangedListener(
				new QuestionAttributesModel.CardBoxChangedListener() {
					@Override
					public void cardBoxLevelChanged() {
						diagramContainer.repaint();
					}
				}
		);
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		checkBoxCardBox = new JCheckBox(
			TrainerTextResources.getString("CARD_BOX_CHECKBOX_ACTIVATE"));
		checkBoxCardBox.setOpaque(false);
		checkBoxCardBox.setBorder(BorderFactory.createEmptyBorder(
				0, 0, 0, 10));
		checkBoxCardBox.setFocusPainted(false);
		checkBoxCardBox.setFont(this.getFont());
		checkBoxCardBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				boolean selected = checkBoxCardBox.isSelected();
				// Stores the choice in the settings first, then switches the shown card.
				model.getSettings().setBooleanValue("cardBoxActive", 
						selected);
				if (selected)
					showDiagram();
				else hideDiagram();
			}
			
		});
		questionMark = new JButton();
		questionMark.setPreferredSize(new Dimension(20, 20));
		questionMark.setText("?");
		questionMark.setFont(this.getFont());
		questionMark.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				showCardBoxHelp();
			}
			
		});
		JPanel questionPanel = new JPanel();
		questionPanel.setLayout(new BoxLayout(questionPanel, BoxLayout.X_AXIS));
		questionPanel.setOpaque(false);
		questionPanel.add(checkBoxCardBox);
		questionPanel.add(questionMark);
		this.add(questionPanel);
		questionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		cardLayout = new CardLayout();
		// The container holds two cards: "show" with the diagram and "hide" with an empty
		// transparent panel, so hiding keeps the layout slot while drawing nothing.
		diagramContainer = new JPanel(cardLayout);
		diagramContainer.setOpaque(false);
		diagramPanel = new DiagramPanel(model);
		diagramContainer.add(diagramPanel, "show");
		JPanel hiddenPanel = new JPanel();
		hiddenPanel.setOpaque(false);
		diagramContainer.add(hiddenPanel, "hide");
		this.add(diagramContainer);
		// Sets the initial checkbox state and visible card from the stored setting.
		this.setCheckbox();
	}
	
	@Override
	public void setFont(Font font) {
		// The null checks are needed because the JPanel super constructor can call setFont before
		// these final fields are assigned.
		super.setFont(font);
		if (diagramPanel != null)
			diagramPanel.setFont(font);
		if (checkBoxCardBox != null)
			checkBoxCardBox.setFont(this.getFont());
		if (questionMark != null)
			questionMark.setFont(font);
	}
	
	/**
	 * Copies the stored "cardBoxActive" value into the checkbox and shows or hides the diagram to
	 * match. setSelected does not fire the checkbox's action listener, so the setting is not
	 * written back here.
	 */
	private void setCheckbox() {
		boolean cardBoxActive = model.getSettings()
		.getBooleanValue("cardBoxActive");
		checkBoxCardBox.setSelected(cardBoxActive);
		if (cardBoxActive)
			showDiagram();
		else
			hideDiagram();
	}
	
	private void showDiagram() {
		cardLayout.show(diagramContainer, "show");
	}

	private void hideDiagram() {
		cardLayout.show(diagramContainer, "hide");
	}
	
	/**
	 * Shows the help text registered under "showCardBoxFilterExplanationMessage" as HTML in a
	 * borderless scroll pane, inside an information dialog of the main frame.
	 */
	private void showCardBoxHelp() {
		JScrollPane scrollPane = TrainerHtmlUtil.
			createHTMLMessageScrollPane(
			model.getHelpRegistry().
				getHelpItemText("showCardBoxFilterExplanationMessage"));
		scrollPane.setOpaque(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		String title = model.getHelpRegistry()
			.getHelpItemTitle("showCardBoxFilterExplanationMessage");
		mainframe.showMessageDialog(title, scrollPane, 
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * paintComponent fills boxStart and boxEnd, and mouseClicked reads them, so clicks only map to
	 * a level after a paint at a height of at least 60 px.
	 */
	private class DiagramPanel 
	extends JPanel implements MouseListener {
		
		private TrainerModel model;
		
		/** Maximum card box level */
		int maxCardBoxLevel = 0;
		
		/**
		 * Left and right x of each box from the last paint. They stay empty until then, so earlier
		 * clicks do nothing.
		 */
		private int[] boxStart = new int[0];
		private int[] boxEnd = new int[0];
		/**
		 * Level of the quiz selected when the panel was built. It is -1 when there is none, which
		 * matches no box index, so no box is highlighted.
		 */
		private final int m_activeCardBoxLevel;

		public DiagramPanel(TrainerModel model) {
			this.model = model;
			GaldalioQuiz cardBoxQuiz = model.getSelectedQuestions();
			if (cardBoxQuiz != null)
				m_activeCardBoxLevel = cardBoxQuiz.cardBoxLevel();
			else m_activeCardBoxLevel = -1;
			this.setOpaque(false);
			addMouseListener(this);
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Below 60 px nothing is drawn, and the box extents from the previous paint stay in
			// effect.
			if (getHeight() < 60)
				return;
			maxCardBoxLevel = 
				model.getSettings().getIntValue("maxCardBoxLevel");
			int boxCount = maxCardBoxLevel + 1; // Add 1 for archive
			int[] boxQuestions = new int[boxCount];
			int[] boxWarnLevels = new int[boxCount];
			int warnTotal = 0;
			for (int i = 0; i < boxCount; i++) {
				boxQuestions[i] = model.getQuestionsForCardBoxLevel(i).
					getQuestionCount();
				// The archive box, at the last index, borrows the warn limit of level 1.
				if (i == maxCardBoxLevel)
					boxWarnLevels[i] = GaldalioGlobals.getCardBoxWarnLimit(1);
				else 
					boxWarnLevels[i] = GaldalioGlobals.getCardBoxWarnLimit(i);
				warnTotal += boxWarnLevels[i];
			}
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.BLACK);
			g2d.setFont(this.getFont());
			
			int topMargin = 10;
			int bottomMargin = 10;
			// topMargin and bottomMargin also act as the left and right margins when facadeWidth
			// is computed.
			int iconHeight = getHeight() - topMargin - bottomMargin - 1;
			// The top face takes a third of the icon height and slants right by three quarters of
			// that height.
			int sideHeight = (int) (iconHeight / 3d);
			int sideWidth = (int) (sideHeight * 0.75);
			int facadeWidth = getWidth() - topMargin - bottomMargin 
					- sideWidth;
			
			double elementWidth = ((double) facadeWidth) / (double) boxCount;
			
			int xPos = topMargin;
			boxStart = new int[boxCount];
			boxEnd = new int[boxCount];
			for (int i = 0; i < boxCount; i++) {
				boxStart[i] = xPos;
				// Each box gets a third of an equal share plus two thirds of facadeWidth split by
				// warn limit. Example: facadeWidth 300 with limits 10, 20, 10 (total 40) gives
				// elementWidth 100 and widths 83, 133, 83.
				int thisElementWidth = 
					(int) (elementWidth / 3 + facadeWidth * (2d / 3d) * 
							boxWarnLevels[i] / warnTotal);
				int grayLevel;
				int fillWidth;
				// A box at or over its warn limit is dark (gray 40) with full fill width. A zero
				// limit always lands here, which keeps it out of the divisions below.
				if (boxQuestions[i] >= boxWarnLevels[i]) {
					grayLevel = 40;
					fillWidth = thisElementWidth;
				}
				else {
					// Below the limit, gray runs from 215 when empty toward 40. Example: 5 of 10
					// gives 215 - 87 = 128, and fillWidth becomes the same fraction of the box
					// width.
					grayLevel = (215 - (int) (175d * boxQuestions[i] / 
							boxWarnLevels[i]));
					fillWidth = (int) ((double) thisElementWidth * 
							boxQuestions[i] / boxWarnLevels[i]);
				}
				Color fillColor;
				// The active quiz level is drawn blue whatever its fill.
				if (i == m_activeCardBoxLevel)
					fillColor = new Color(49, 102, 153);
				else
					fillColor = new Color(grayLevel, grayLevel, grayLevel);
				
				int vertPos = topMargin + sideHeight;
				int frontHeight = iconHeight - sideHeight;
				
				// Front face: a black outline, then a fill one pixel inside it.
				g2d.drawRect(xPos, vertPos, 
						thisElementWidth - 1, frontHeight - 1);
				g2d.setColor(fillColor);
				g2d.fillRect(xPos + 1, vertPos + 1,
						thisElementWidth - 2, frontHeight - 2);
				
				g2d.setColor(Color.BLACK);
				int sideXLeft = xPos;
				int sideYLeft = vertPos;
				int sideXRight = xPos + sideWidth;
				int sideYRight = topMargin;
				int sideXLeftRear = xPos + sideWidth + thisElementWidth - 1;
				int sideYLeftRear = topMargin;
				int sideXRightRear = xPos + thisElementWidth - 1;
				int sideYRightRear = vertPos;

				
				// First side
				if (i == 0)
					g2d.drawLine(sideXLeft, sideYLeft, sideXRight, sideYRight);
				// Only the first box draws its own left slant edge. Each later box reuses the
				// right slant edge of the box before it, since the boxes overlap by one pixel.
				g2d.drawLine(sideXRight, sideYRight, sideXLeftRear, 
						sideYLeftRear);
				g2d.drawLine(sideXLeftRear, sideYLeftRear, sideXRightRear, 
						sideYRightRear);
				
				// The top of the box
				int[] xPoints = new int[] { sideXLeft + 1, sideXRight + 1, 
						sideXLeftRear - 1, sideXRightRear };
				int[] yPoints = new int[] {sideYLeft, sideYRight + 1, 
						sideYLeftRear + 1, sideYRightRear};
				// The top face is filled light gray, inset one pixel from its outline.
				Polygon topPolygon = new Polygon(xPoints, yPoints, 4);
				g2d.setColor(Color.LIGHT_GRAY);
				g2d.fillPolygon(topPolygon);
				
				g2d.setColor(Color.BLACK);
				// fillWidth only sets how far the diagonal hatching on the top face reaches, one
				// line every 3 px. The front is always filled across its whole width with
				// fillColor.
				if (fillWidth > 1) {
					for (int j = 3; j < fillWidth; j += 3)
						g2d.drawLine(xPos + j + 3, vertPos - 4, 
								xPos + sideWidth + j - 3, topMargin + 4);
				}
				// Labels number the compartments from 1, while levels start at 0.
				int compartment = i + 1;
				boolean archive = (i == maxCardBoxLevel);
				drawLabel(g2d, xPos, vertPos, thisElementWidth, frontHeight,
						fillColor, compartment, boxQuestions[i], archive);
				// Advancing by the width minus one makes neighbouring boxes share a border pixel.
				// That pixel is both boxEnd[i] and boxStart[i+1], and mouseClicked picks the lower
				// level for it.
				xPos += thisElementWidth - 1;
				boxEnd[i] = xPos;
			}
			// And draw a really cheap angled end side, not caring about numbers
			int underbarYPos = topMargin + sideHeight;
			// The closing right side is drawn once after the loop, at the last box's right edge.
			g2d.drawLine(xPos, topMargin + iconHeight - 1,
					xPos + sideWidth, topMargin + iconHeight - 1 - sideHeight);
			g2d.drawLine(xPos + sideWidth, 
					topMargin + iconHeight - 1 - sideHeight,
					xPos + sideWidth, topMargin);
			g2d.setColor(new Color(215, 215, 215));
			int[] xPoints = new int[] { xPos + 1, xPos + sideWidth, 
					xPos + sideWidth, xPos + 1};
			int[] yPoints = new int[] {topMargin + iconHeight - 2,topMargin + 
					iconHeight - sideHeight - 1, topMargin + 1, 
					underbarYPos + 1};
			Polygon endPolygon = new Polygon(xPoints, yPoints, 4);
			g2d.fillPolygon(endPolygon);

		}
		/**
		 * 
		 * @param xPos	upper left corner
		 * @param yPos	upper left corner
		 * @param boxWidth	without shadow
		 * @param boxHeight	without shadow
		 */
		private void drawLabel(Graphics2D g2d, int xPos, int yPos, int boxWidth,
				int boxHeight, Color color, int compartment, 
				int count, boolean archive) {
			// True when red color is less than 100
			if (color.getRed() < 100)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(Color.BLACK);
			// Try with long caption
			String archiveCaption = TrainerTextResources.
			getString("CARD_BOX_COMPARTMENT_ARCHIVE_LABEL");
			// The compartment caption gets the 1-based number substituted into its text resource.
			String compartmentCaption = TrainerTextResources.
			getStringWithSubstitution("CARD_BOX_COMPARTMENT_NUMBER", 
					"" + compartment);
			String str1 = (archive ? archiveCaption : compartmentCaption) + ":";
			String str2 = "" + count;
			FontMetrics metrics = g2d.getFontMetrics();
			// The ascent is the step from the caption baseline down to the count baseline.
			int height = metrics.getAscent();
			
			// If too long, try with short caption
			if (metrics.stringWidth(str1) > boxWidth || 
					metrics.stringWidth(str2) > boxWidth) {
				String archiveShort = TrainerTextResources.
					getString("CARD_BOX_COMPARTMENT_ARCHIVE_SHORT");
				// The short form is "#" plus the number, and it is drawn even if it is still too
				// wide.
				String compartmentShort = "#" + compartment;
				str1 = (archive ? archiveShort : compartmentShort) + ":";
				str2 = "" + count;
			}
			else {
				// Both lines are centred horizontally on the box. The caption baseline sits at
				// mid-height and the count one ascent lower.
				int xPos1 = xPos + 1 + 
						(int) (boxWidth / 2d - metrics.stringWidth(str1) / 2d);
				int yPos1 = yPos - 1 + (int) (boxHeight / 2d);
				int xPos2 = xPos + 1 + (int) 
						(boxWidth / 2d - metrics.stringWidth(str2) / 2d);
				int yPos2 = yPos - 1 + (int) (boxHeight / 2d + height);
				g2d.drawString(str1, xPos1, yPos1);
				g2d.drawString(str2, xPos2, yPos2);
				// Restores black, which the next box's outline and top-face lines rely on after a
				// white label.
				g2d.setColor(Color.BLACK);
				return;
			}
			// Same centred placement as above, applied to the short captions.
			int xPos1 = xPos + 1 + (int) (boxWidth / 2d - 
					metrics.stringWidth(str1) / 2d);
			int yPos1 = yPos - 1 + (int) (boxHeight / 2d);
			int xPos2 = xPos + 1 + (int) (boxWidth / 2d - 
					metrics.stringWidth(str2) / 2d);
			int yPos2 = yPos - 1 + (int) (boxHeight / 2d + height);
			g2d.drawString(str1, xPos1, yPos1);
			g2d.drawString(str2, xPos2, yPos2);
			g2d.setColor(Color.BLACK);
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only the x coordinate is tested, so a click anywhere in a box's column, including
			// the margins above and below it, selects that box.
			Point mPoint = e.getPoint();
			for (int i = 0; i < boxStart.length; i++) {
				if (mPoint.x >= boxStart[i] && mPoint.x <= boxEnd[i]) {
					// The level index goes to the action as "trainer.cardBoxLevel" before the
					// action runs directly with an event built from the mouse event. Index
					// maxCardBoxLevel is the archive.
					startCardBoxQuizAction.putValue("trainer.cardBoxLevel",
							new Integer(i));
					ActionEvent ev = new ActionEvent(e.getSource(), e.getID(),
							"Mausklick");
					startCardBoxQuizAction.actionPerformed(ev);
					return;
				}
			}
		}

		/**
		 * The remaining mouse events are not used.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {}

		@Override
		public void mouseReleased(MouseEvent e) {
		}
	}

}
