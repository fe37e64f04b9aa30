package de.galdalio.trainer.dialogs.quiz;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.util.TrainerHtmlUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleChoicesPanel extends JPanel implements Scrollable {

	private int maxUnitIncrement = 10;
	List<Item> items = new ArrayList<Item>();
	private Font font;
	private boolean doLineWrap;

	private static final Logger logger = LoggerFactory.getLogger(MultipleChoicesPanel.class);

	public MultipleChoicesPanel(List<String> choices, Question.Type mode, Font font, boolean doLineWrap) {
		super();

		this.font = font;
		this.doLineWrap = doLineWrap;

		this.setOpaque(false);
		this.setLayout(new GridLayout(1, 1));
		ButtonGroup bg = new ButtonGroup();
		JPanel outerPanel = new JPanel(new GridBagLayout());
		outerPanel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,0,0,0);
		c.gridy = 0;
		c.gridx = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 4.0;
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		outerPanel.add(panel, c);
		for(int i=0; i< choices.size(); i++) {
			
			String choiceTxt = choices.get(i);
			JToggleButton tgl;
			if(mode == Question.Type.COMBI || mode == Question.Type.SINGLE) {
				tgl = new JRadioButton(new Choice("", choiceTxt));
				bg.add(tgl);
			}
			else {
				tgl = new JCheckBox(new Choice("", choiceTxt));
			}
			JPanel innerPanel = new JPanel(new GridBagLayout());
			innerPanel.setOpaque(false);
			JLabel bullet = new JLabel((char)('A' + i) + ") ");
			bullet.setFont(font);
			
			MouseAdapter clickAdapter = new MouseAdapter() {
				
				@Override
				public void mousePressed(MouseEvent e) {
					tgl.doClick();
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
					e.setSource(tgl);
					for(MouseListener l : tgl.getMouseListeners()) {
						l.mouseEntered(e);
					}
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
					e.setSource(tgl);
					for(MouseListener l : tgl.getMouseListeners()) {
						l.mouseExited(e);
					}
				}
			};
			
			bullet.addMouseListener(clickAdapter);
			tgl.setBorder(BorderFactory.createEmptyBorder());
			int toggleInsetTop = Math.max(0, Math.round((
					(bullet.getFontMetrics(bullet.getFont()).getHeight() - tgl.getPreferredSize().height)
						/ (float) 2)));
			GridBagConstraints c2 = new GridBagConstraints();
			c2.fill = GridBagConstraints.NONE;
			c2.insets = new Insets(toggleInsetTop, 0,0,0);
			c2.gridy = 0;
			c2.gridx = 0;
			c2.weightx = 0.0;
			c2.weighty = 0.0;
			c2.anchor = GridBagConstraints.NORTHWEST;
			innerPanel.add(tgl, c2);
			int bulletInsetTop = Math.max(0, Math.round((
					(tgl.getPreferredSize().height - bullet.getFontMetrics(bullet.getFont()).getHeight())
					/ (float) 2)));
			GridBagConstraints c3 = new GridBagConstraints();
			c3.fill = GridBagConstraints.HORIZONTAL;
			c3.insets = new Insets(bulletInsetTop, tgl.getIconTextGap(),0,0);
			c3.gridy = 0;
			c3.gridx = 1;
			c3.weightx = 0.0;
			c3.weighty = 0.0;
			c3.anchor = GridBagConstraints.NORTHWEST;
			innerPanel.add(bullet, c3);
			
			JLabel choicelabel = new JLabel();
			choicelabel.setFont(this.font);
			Color textColor = choicelabel.getForeground();
			choicelabel.setText(wrapInHtml(choiceTxt, textColor));
			if(GaldalioGlobals.isDevMode()) choicelabel.setToolTipText(choiceTxt);
			choicelabel.addMouseListener(clickAdapter);
			GridBagConstraints c4 = new GridBagConstraints();
			c4.fill = GridBagConstraints.HORIZONTAL;
			c4.insets = new Insets(bulletInsetTop,0,0,0);
			c4.gridy = 0;
			c4.gridx = 2;
			c4.weightx = 1.0;
			c4.weighty = 1.0;
			c4.anchor = GridBagConstraints.NORTHWEST;
			innerPanel.add(choicelabel, c4);
			
			this.items.add(new Item(tgl, new ChoiceLabels(bullet, choicelabel)));
			GridBagConstraints c5 = new GridBagConstraints();
			c5.fill = GridBagConstraints.BOTH;
			c5.insets = new Insets(0,30, 1,10);
			c5.gridy = i+1;
			c5.gridx = 0;
			c5.gridheight = 1;
			c5.gridwidth = 1;
			c5.weightx = 1.0;
			c5.weighty = 8.0;
			tgl.setOpaque(false);
			tgl.setFont(this.font);
			tgl.setFocusPainted(false);
			outerPanel.add(innerPanel, c5);
		}
		GridBagConstraints c6 = new GridBagConstraints();
		c6.fill = GridBagConstraints.BOTH;
		c6.insets = new Insets(0,0,0,0);
		c6.gridy = choices.size() + 1;
		c6.gridx = 0;
		c6.gridheight = 1;
		c6.gridwidth = 1;
		c6.weightx = 1.0;
		c6.weighty = 0.0;
		JPanel panel2 = new JPanel();
		panel2.setOpaque(false);
		outerPanel.add(panel2, c6);
		
		this.add(outerPanel);
	}
	
	private String wrapInHtml(String choiceTxt, Color fontColor) {
		return "<html><body text=\"" + TrainerHtmlUtil.getHTMLColorString(fontColor) + "\">" + choiceTxt + "</body></html>";
	}
	
	public int getSelected() {
		int selectedLabels = 0;
		for(int i=0; i<items.size(); i++) {
			if(items.get(i).toggle.isSelected()) {
				selectedLabels |= indexToBits(i);
			}
		}
		return selectedLabels;
	}
	
	public void setSelected(int selectedLabels) {
		if(selectedLabels < 0) return;		// negative value: nothing to select
		for(int i=0; i<items.size(); i++) {
			if(bitsContainIndex(selectedLabels, i)) {
				items.get(i).toggle.setSelected(true);
			}
		}
		this.revalidate();
		this.repaint();
	}
	
	public void highlightCorrectAnswers(int correctAnswers) {

		for(int i=0; i<items.size(); i++) {
			Item item = items.get(i);
			String choiceText = (String) item.toggle.getAction().getValue(Choice.CHOICE_TEXT);
			if(GaldalioGlobals.isDevMode()) {
				logger.info("correctAnswerBits: " + correctAnswers);
				logger.info("i + 1: " + (i + 1));
				logger.info("bitsContainIndex: " + bitsContainIndex(correctAnswers, i));
			}
			if(bitsContainIndex(correctAnswers, i)) {
				Color color = item.toggle.isSelected() ? GaldalioGlobals.CORRECT_COLOR : GaldalioGlobals.WRONG_COLOR;
				item.labels.textLabel.setText(wrapInHtml(choiceText, color));
				item.labels.indexLabel.setForeground(color);
			}
			else {
				Color color = UIManager.getColor("Label.disabledForeground");
				item.labels.textLabel.setText(wrapInHtml(choiceText, color));
				item.labels.indexLabel.setForeground(color);
			}
		}
		this.revalidate();
		this.repaint();
	}

	private boolean bitsContainIndex(int bits, int i) {
		return (bits & indexToBits(i)) != 0;
	}

	private int indexToBits(int i) {
		return (int) Math.pow(2,i);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for(Item item : items) {
			item.toggle.setEnabled(enabled);
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return this.getPreferredSize();
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		if(this.getVisibleRect().getSize().height <= 0 ||		// e.g. if not rendered yet
			this.getVisibleRect().getSize().height >= this.getMinimumSize().height) {
			return true;
		}
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return doLineWrap;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return maxUnitIncrement;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == javax.swing.SwingConstants.HORIZONTAL ?
				visibleRect.width - maxUnitIncrement : visibleRect.height - maxUnitIncrement;
	
	}
	
	public void addActionListener(ActionListener l) {
		for(Item item : items) {
			item.toggle.addActionListener(l);
		}
	}
	
	public void removeActionListener(ActionListener l) {
		for(Item item : items) {
			item.toggle.removeActionListener(l);
		}
	}
	
	private static class Item {
		
		JToggleButton toggle;
		ChoiceLabels labels;
		
		Item(JToggleButton toggle, ChoiceLabels labels) {
			super();
			this.toggle = toggle;
			this.labels = labels;
		}
	}
	
	
	private static class Choice extends AbstractAction {
		
		static final String BULLET_STRING = "bulletString";
		static final String CHOICE_TEXT = "choiceText";
		
		Choice(String letter, String choiceText) {
			this.putValue(BULLET_STRING, letter);
			this.putValue(CHOICE_TEXT, choiceText);
			this.putValue(NAME, letter);
			
		}
		
		String getBulletString() {
			return (String) this.getValue(BULLET_STRING);
		}
		
		String getChoiceText() {
			return (String) this.getValue(CHOICE_TEXT);
		}

		@Override
		public String toString() {
			return (String) this.getValue(NAME);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	}

	private static class ChoiceLabels {

		JLabel indexLabel;
		JLabel textLabel;

		ChoiceLabels(JLabel indexLabel, JLabel textLabel) {
			super();
			this.indexLabel = indexLabel;
			this.textLabel = textLabel;
		}
	}
}
