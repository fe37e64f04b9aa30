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
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Swing component that presents a question's choices as radio buttons or
 * check boxes.
 */
@SuppressWarnings("serial")
public class MultipleChoicesPanel extends JPanel implements Scrollable {
    
	/** Number of pixels to scroll the view when the arrow
     * button is pushed. This needs to be a reasonable setting
     * for horizontal and vertical scrolling.
     */
    private int maxUnitIncrement = 10;
    
    List<Item> items = new ArrayList<Item>();
    
    private Font font;
    
    private boolean doLineWrap;
    
	/**
     * The static logger
     */
	private static final Logger logger = LoggerFactory.getLogger(
			MultipleChoicesPanel.class);
	
 
    
	/**
	 * Constructs a MultipleChoicesPanel given a list of Strings representing
	 * choices.
	 * 
	 * @param inputChoices A List of String.
	 * @param type The question type; COMBI and SINGLE use radio buttons,
	 * all others use check boxes.
	 * @param font The font of the choice labels.
	 * @param doLineWrap Whether the panel tracks the viewport width.
	 */
	public MultipleChoicesPanel(List<String> inputChoices, 
			Question.Type type, Font font, boolean doLineWrap) {
		this.font = font;
		this.doLineWrap = doLineWrap;
		this.setOpaque(false);
		
		// GridLayout with one element: fill panel
		this.setLayout(new GridLayout(1, 1));
		ButtonGroup radioBtnGroup = new ButtonGroup();
		
		JPanel innerPanel = new JPanel(new GridBagLayout());
		innerPanel.setOpaque(false);
		GridBagConstraints gConstraints = new GridBagConstraints();
		gConstraints.fill = GridBagConstraints.BOTH;
		gConstraints.insets = new Insets(0,0,0,0);
		gConstraints.gridy = 0;
		gConstraints.gridx = 0;
		gConstraints.gridheight = 1;
		gConstraints.gridwidth  = 1;
		gConstraints.weightx = 1.0;
		gConstraints.weighty = 4.0;
		JPanel padding_panel1 = new JPanel();
		padding_panel1.setOpaque(false);
		innerPanel.add(padding_panel1, gConstraints);
		
		// For each string passed in, create the 
		// appropriate toggle button choice.
		for (int arrayIdx = 0; arrayIdx < inputChoices.size(); ++arrayIdx) {
			
			String inputChoice = inputChoices.get(arrayIdx);
			JToggleButton choice;
			if (type == Question.Type.COMBI || type == Question.Type.SINGLE) {
				choice = new JRadioButton(new Choice("", inputChoice));
				radioBtnGroup.add(choice);
			} else {
				choice = new JCheckBox(new Choice("", inputChoice));
			}
			JPanel itemPanel = new JPanel(new GridBagLayout());
			itemPanel.setOpaque(false);
			JLabel indexLabel = new JLabel((char) ((int) 'A' + arrayIdx) + ") ");
			indexLabel.setFont(font);
			MouseAdapter listener = new MouseAdapter() {
			    @Override
				public void mousePressed(MouseEvent e) {
			    	choice.doClick();
			    }
			    
			    @Override
			    public void mouseEntered(java.awt.event.MouseEvent evt) {
			    	evt.setSource(choice);
					MouseListener[] listeners = choice.getMouseListeners();
					for (MouseListener listener : listeners) {
						listener.mouseEntered(evt);
					}
			    }
			    
			    @Override
				public void mouseExited(java.awt.event.MouseEvent evt) {
			    	evt.setSource(choice);
					MouseListener[] listeners = choice.getMouseListeners();
					for (MouseListener listener : listeners) {
						listener.mouseExited(evt);
					}
			    }
			};
			indexLabel.addMouseListener(listener);
			choice.setBorder(BorderFactory.createEmptyBorder());
			int vPosition = Math.max(0, Math.round((indexLabel.getFontMetrics(
					indexLabel.getFont()).getHeight() - 
					choice.getPreferredSize().height) / 2f));
			GridBagConstraints radioBtnConstraints = new GridBagConstraints();
			radioBtnConstraints.fill = GridBagConstraints.NONE;
			radioBtnConstraints.insets = new Insets(vPosition, 0, 0, 0);
			radioBtnConstraints.gridy = 0;
			radioBtnConstraints.gridx = 0;
			radioBtnConstraints.weightx = 0.0;
			radioBtnConstraints.weighty = 0.0;
			radioBtnConstraints.anchor = GridBagConstraints.NORTHWEST;
			itemPanel.add(choice, radioBtnConstraints);

			vPosition = Math.max(0, Math.round((choice.getPreferredSize()
				.height	- indexLabel.getFontMetrics(
				indexLabel.getFont()).getHeight()) / 2f));
			GridBagConstraints labelConstraints = new GridBagConstraints();
			labelConstraints.fill = GridBagConstraints.HORIZONTAL;
			labelConstraints.insets = new Insets(vPosition, 
					choice.getIconTextGap(), 0, 0);
			labelConstraints.gridy = 0;
			labelConstraints.gridx = 1;
			labelConstraints.weightx = 0.0;
			labelConstraints.weighty = 0.0;
			labelConstraints.anchor = GridBagConstraints.NORTHWEST;
			itemPanel.add(indexLabel, labelConstraints);
			JLabel textLabel = new JLabel();
			textLabel.setFont(this.font);
			textLabel.setText(wrapInHtml(inputChoice, textLabel.getForeground()));
			if (GaldalioGlobals.isDevMode())
				textLabel.setToolTipText(inputChoice);
			textLabel.addMouseListener(listener);
			labelConstraints = new GridBagConstraints();
			labelConstraints.fill = GridBagConstraints.HORIZONTAL;
			labelConstraints.insets = new Insets(vPosition, 0,0,0);
			labelConstraints.gridy = 0;
			labelConstraints.gridx = 2;
			labelConstraints.weightx = 1.0;
			labelConstraints.weighty = 1.0;
			labelConstraints.anchor = GridBagConstraints.NORTHWEST;
			itemPanel.add(textLabel, labelConstraints);
			
			this.items.add(new Item(choice, 
					new ChoiceLabels(indexLabel, textLabel)));
			
			gConstraints = new GridBagConstraints();
			gConstraints.fill = GridBagConstraints.BOTH;
			gConstraints.insets = new Insets(0,30,1,10);
			gConstraints.gridy = arrayIdx + 1;
			gConstraints.gridx = 0;
			gConstraints.gridheight = 1;
			gConstraints.gridwidth  = 1;
			gConstraints.weightx = 1.0;
			gConstraints.weighty = 8.0;
			choice.setOpaque(false);
			choice.setFont(this.font);
			choice.setFocusPainted(false);
			innerPanel.add(itemPanel, gConstraints);
		}
		gConstraints = new GridBagConstraints();
		gConstraints.fill = GridBagConstraints.BOTH;
		gConstraints.insets = new Insets(0,0,0,0);
		gConstraints.gridy = inputChoices.size() +1;
		gConstraints.gridx = 0;
		gConstraints.gridheight = 1;
		gConstraints.gridwidth  = 1;
		gConstraints.weightx = 1.0;
		gConstraints.weighty = 0.0;
		JPanel padding_panel2 = new JPanel();
		padding_panel2.setOpaque(false);
		innerPanel.add(padding_panel2, gConstraints);
		
		this.add(innerPanel);
	}

	private String wrapInHtml(String body, Color color) {
		return "<html><body text=\"" + TrainerHtmlUtil.getHTMLColorString(color) 
		+ "\">" + body + "</body></html>";
	}

	// Choice 0 = 2^0 = 1
	// Choice 1 = 2^1 = 2
	// Choice 2 = 2^2 = 4
	// Choice 3 = 2^3 = 8
	/**
	 * @return The integer representing the selected choices. <b>NOTE:</b> This
	 * may be 0 (zero) if nothing is selected. Do not assume that the value here
	 * is appropriate without first checking the updated Question status.
	 */
	public int getSelected() {
		int ret = 0;
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).toggle.isSelected()) {
				ret |= indexToBits(i);
			}
		}
		return ret;
	}
	
	/**
	 * Set the appropriate value as selected.
	 * 
	 * @param key An integer that represents the keys to set as selected.
	 */
	public void setSelected(int key) {
		if (key < 0) {
			return;
		}
		for (int i = 0; i < items.size(); ++i) {
			if (bitsContainIndex(key, i)) {
				items.get(i).toggle.setSelected(true);
			}
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * Highlights the correct answers
	 */
	public void highlightCorrectAnswers(int correctBits) {
		for (int i = 0; i < items.size(); ++i) {
			Item item = items.get(i);
			String choice = (String) (item.toggle.getAction().
					getValue(Choice.CHOICE_TEXT));
			if (GaldalioGlobals.isDevMode()) {
				logger.info("correctAnswerBits: " + correctBits);
				logger.info("i + 1: " + (i + 1));
				logger.info("bitsContainIndex: " + bitsContainIndex(correctBits, i));
			}
				
			if (bitsContainIndex(correctBits, i)) {
				Color color = item.toggle.isSelected() ?
						GaldalioGlobals.CORRECT_COLOR : 
							GaldalioGlobals.WRONG_COLOR;	
				item.labels.textLabel.setText(wrapInHtml(choice, color));
				item.labels.indexLabel.setForeground(color);
			} else  {
				Color color = UIManager.getColor("Label.disabledForeground");
				item.labels.textLabel.setText(wrapInHtml(choice, color));
				item.labels.indexLabel.setForeground(color);
			}
		}
		this.revalidate();
		this.repaint();
	}


	/**
	 * Return true if the key given contains the bullet number i and false
	 * otherwise.
	 * 
	 * @param key The key to check.
	 * @param i The bullet number to check for.
	 * 
	 * @return <em>true</em> if the key given contains the bullet number i and 
	 * <em>false</em> otherwise.
	 */
	private boolean bitsContainIndex(int key, int i) {
		int bitValue = this.indexToBits(i);
		return (key & bitValue) != 0;
	}
	
	/**
	 * @param i The number to convert.
	 * @return The integer representation of the number requested.
	 */
	private int indexToBits(int i) {
		return (int)Math.pow(2, i);
	}
	
	/**
	 * Override so that we can disable/enable all the sub-elements.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Item item : items) {
			item.toggle.setEnabled(enabled);
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////
    //        BEGIN Scrollable interface implementation 
    ////////////////////////////////////////////////////////////////////////////
    //Return the preferred size of the viewport 
    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    //Track the viewport height when it is unknown or at least the minimum height
    public boolean getScrollableTracksViewportHeight() {
    	Rectangle rect = getVisibleRect();
    	return ((rect.getSize().height <= 0) || 
                (rect.getSize().height >= getMinimumSize().height));
    }

    //Track the viewport width when lines are wrapped
    public boolean getScrollableTracksViewportWidth() {
        return doLineWrap;
    }

    //Return the scroll increment in pixels
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction) {
        return maxUnitIncrement;
    }

    //Return the block scroll increment in pixels
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction) {
        if (orientation == SwingConstants.HORIZONTAL) {
            return visibleRect.width - maxUnitIncrement;
        } else {
            return visibleRect.height - maxUnitIncrement;
        }
    }
    /////////////////////////////////////////////////////////////////////////
    //      END Scrollable interface implementation 
    /////////////////////////////////////////////////////////////////////////
    
    /**
     * Add an ActionListener to the toggle buttons.
     * 
     * @param listener The listener to add
     */
    public void addActionListener(ActionListener listener) {
        for (Item item : this.items) {
        	item.toggle.addActionListener(listener);
        }
    }
    
    /**
     * Remove an ActionListener from the toggle buttons.
     * 
     * @param listener The listener to remove
     */
    public void removeActionListener(ActionListener listener) {
        for (Item item : this.items) {
        	item.toggle.removeActionListener(listener);
        }
    }

    /**
     * An element of a multiple-choices panel consists of a toggle button and
     * two labels: the index label and the choice text.
     */
    private static class Item {
    	JToggleButton toggle;
    	ChoiceLabels labels;
    	
    	Item(JToggleButton toggle, ChoiceLabels labels) {
    		this.toggle = toggle;
    		this.labels = labels;
    	}
    }
    
    /**
     * The index label and the text label of a choice
     */
    private static class ChoiceLabels {
    	JLabel indexLabel;
    	JLabel textLabel;
    	
    	ChoiceLabels(JLabel indexLabel, JLabel textLabel) {
    		this.indexLabel = indexLabel;
    		this.textLabel = textLabel;
    	}
    }
    
    /**
     * Knows how to manipulate the choices.
     */
    private static class Choice extends AbstractAction {
    	
    	/** Bullet label, index string, index text, index prefix, ...*/
    	final static String BULLET_STRING = "bulletString";
    	
    	/** Choice string */
    	final static String CHOICE_TEXT = "choiceText";
    	
    	/**
    	 * Create and set up the Choice
    	 * 
    	 * @param bulletString The string that represents the bullet for this
    	 * choice.
    	 * @param choiceText The text for this choice
    	 */
    	Choice(String bulletString, String choiceText) {
    		this.putValue(BULLET_STRING, bulletString);
    		this.putValue(CHOICE_TEXT, choiceText);
    		this.putValue(Action.NAME, bulletString);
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
    	public void actionPerformed(ActionEvent e) { }
    	
    }
    
}
