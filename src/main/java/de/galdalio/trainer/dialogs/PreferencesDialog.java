/*
 * Builds a scrollable Swing preferences form that edits values in the settings Config. Each
 * setting is wrapped in an AbstractConfigComponent that converts between widget state and a config
 * string: font-size combo boxes, a card box level spinner and checkboxes. Every wrapper is
 * registered with the ConfigComponentHandler and its widget is laid out in a two-column JGoodies
 * form. The config Config is only read for maxCardBoxLevel, which sets the spinner's range. The
 * constructor stores all three collaborators before building the form, because buildSettingsPanel
 * and its helpers read them.
 */
package de.galdalio.trainer.dialogs;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif_lite.component.Factory;

import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.util.config.AbstractConfigComponent;
import de.jalmero.util.config.Config;
import de.jalmero.util.config.ConfigComponentHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesDialog extends GaldalioDialogPanel {
	
	/**
	 * Read only by buildCardBoxSpinner for maxCardBoxLevel; the edited values live in settings,
	 * not here.
	 */
	private Config config;
	/**
	 * Config that every wrapper built in buildSettingsPanel is bound to, each under its own key.
	 */
	private Config settings;
	/**
	 * Receives each of the nineteen wrappers created in buildSettingsPanel.
	 */
	private ConfigComponentHandler configCompHandler;
	
	// logger
	private static final Logger logger = LoggerFactory
			.getLogger(PreferencesDialog.class);

	public PreferencesDialog(Config config, Config settings, ConfigComponentHandler configCompHandler) {
		super();
		
		// The fields must be set before buildSettingsPanel runs below, since it reads settings,
		// config and configCompHandler.
		this.config = config;
		this.settings = settings;
		this.configCompHandler = configCompHandler;

		setLayout(new GridBagLayout());

		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;

		// The panel is narrower and slightly shorter than the medium dialog size; for a medium
		// size of 800x600 this gives 600x590.
		int w = TrainerFrame.MEDIUM_DIALOG_SIZE.width - 200;
		int h = TrainerFrame.MEDIUM_DIALOG_SIZE.height - 10;
		panel.setPreferredSize(new Dimension(w,h));
		// Minimum and maximum equal the preferred size, so GridBagLayout keeps the panel at a
		// fixed size instead of stretching or shrinking it.
		panel.setMinimumSize(panel.getPreferredSize());
		panel.setMaximumSize(panel.getPreferredSize());
		
		// The form can be taller than the fixed area, so it sits in a scroll pane of the same size
		// and scrolls rather than enlarging the dialog.
		JScrollPane scrollPane = Factory
				.createStrippedScrollPane(buildSettingsPanel());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setPreferredSize(new Dimension(w, h));
		scrollPane.setMinimumSize(scrollPane.getPreferredSize());
		scrollPane.setMaximumSize(scrollPane.getPreferredSize());
		
		// With fill BOTH and both weights at 1, the scroll pane takes up the whole panel cell.
		panel.add(scrollPane, c);

		add(panel);
	}

	/**
	 * Creates one wrapper per setting, registers each one, then appends label and widget rows in
	 * three separator sections. The returned panel is what the constructor wraps in its scroll
	 * pane.
	 */
	protected JPanel buildSettingsPanel() {
		// create config components
		final AbstractConfigComponent<JComboBox<String>> questionCommentFontSizeComponent = new AbstractConfigComponent<JComboBox<String>>(
				buildFontSizeComboBox(), settings, "questionCommentFontSize") {
			// The stored value is the selected size as a string, or "-1" when the default entry is
			// chosen.
			public String getComponentValue() {
				return getFontSizeComboBoxValue(getComponent());
			}

			// Selects the entry whose text equals the stored string, or falls back to the default
			// entry.
			protected void displayConfigValue() {
				setFontSizeComboBoxValue(getComponent(), getConfigValue());
			}
		};
		final AbstractConfigComponent<JComboBox<String>> answersFontSizeComponent = new AbstractConfigComponent<JComboBox<String>>(
				buildFontSizeComboBox(), settings, "answersFontSize") {
			public String getComponentValue() {
				return getFontSizeComboBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setFontSizeComboBoxValue(getComponent(), getConfigValue());
			}
		};
		final AbstractConfigComponent<JComboBox<String>> evaluationFontSizeComponent = new AbstractConfigComponent<JComboBox<String>>(
				buildFontSizeComboBox(), settings, "evaluationFontSize") {
			public String getComponentValue() {
				return getFontSizeComboBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setFontSizeComboBoxValue(getComponent(), getConfigValue());
			}
		};
		// The spinner shows levels one higher than the stored value: a stored "0" is shown as 1.
		final AbstractConfigComponent<JSpinner> defaultCardBoxLevelComponent = buildCardBoxSpinner("defaultCardBoxLevel");
		// Caps the spinner at 4 whatever maxCardBoxLevel gives. If maxCardBoxLevel is 5, the model
		// starts at value 6 and max 6, and ends with value 4 and max 4. If maxCardBoxLevel is 1,
		// the max is raised from 2 to 4.
		setCardBoxSpinnerMax(defaultCardBoxLevelComponent, 4);
		// Each checkbox wrapper writes "true" or "false". On display it reads the flag with
		// getBool on super.config, which is the wrapper's own config field and not this dialog's
		// config field.
		final AbstractConfigComponent<JCheckBox> useUnansweredComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "useUnansweredQuestionsForCardBox") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> cardBoxActiveComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "cardBoxActive") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> categorySelectionMCExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showCategorySelectionMCExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> categorySelectionTextExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showCategorySelectionTextExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> examSelectionExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showExamSelectionExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> icuSelectionExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showICUSelectionExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> icuExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showICUExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> notesExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showNotesExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> examModeExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showExamModeExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> icuFilterExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showICUFilterExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> unansweredFilterExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showUnansweredFilterExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> cardBoxFilterExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showCardBoxFilterExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> textSearchExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showTextSearchExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> historyExplanationComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showHistoryExplanationMessage") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		final AbstractConfigComponent<JCheckBox> tutorialOnStartupComponent = new AbstractConfigComponent<JCheckBox>(
				new JCheckBox(), settings, "showTutorialOnStartup") {
			public String getComponentValue() {
				return getCheckBoxValue(getComponent());
			}

			protected void displayConfigValue() {
				setCheckBoxValue(getComponent(), super.config.getBool(key));
			}
		};
		
		//add component to config component handler
		configCompHandler.addConfigComponent(questionCommentFontSizeComponent);
		// Every wrapper created above is passed to the handler. A wrapper that is laid out below
		// but not added here would still show in the form without reaching the handler.
		configCompHandler.addConfigComponent(answersFontSizeComponent);
		configCompHandler.addConfigComponent(evaluationFontSizeComponent);
		configCompHandler.addConfigComponent(defaultCardBoxLevelComponent);
		configCompHandler.addConfigComponent(useUnansweredComponent);
		configCompHandler.addConfigComponent(cardBoxActiveComponent);
		configCompHandler.addConfigComponent(categorySelectionMCExplanationComponent);
		configCompHandler.addConfigComponent(categorySelectionTextExplanationComponent);
		configCompHandler.addConfigComponent(examSelectionExplanationComponent);
		configCompHandler.addConfigComponent(icuSelectionExplanationComponent);
		configCompHandler.addConfigComponent(icuExplanationComponent);
		configCompHandler.addConfigComponent(notesExplanationComponent);
		configCompHandler.addConfigComponent(examModeExplanationComponent);
		configCompHandler.addConfigComponent(icuFilterExplanationComponent);
		configCompHandler.addConfigComponent(unansweredFilterExplanationComponent);
		configCompHandler.addConfigComponent(cardBoxFilterExplanationComponent);
		configCompHandler.addConfigComponent(textSearchExplanationComponent);
		configCompHandler.addConfigComponent(historyExplanationComponent);
		configCompHandler.addConfigComponent(tutorialOnStartupComponent);

		// build panel
		FormLayout layout = new FormLayout(
				"right:max(180dlu;pref), 3dlu, right:pref,", "");
		// The columns are a right-aligned label column at least 180dlu wide, a 3dlu gap, and a
		// right-aligned widget column. The row spec is empty because DefaultFormBuilder appends
		// rows as content is added.
		DefaultFormBuilder formBuilder = new DefaultFormBuilder(layout);
		formBuilder.setDefaultDialogBorder();

		// font sizes :

		formBuilder.appendSeparator(TrainerTextResources
				.getString("SETTINGS_DIALOG_FONT_SIZES"));
		// append(label, component) fills the label column and the widget column of the current
		// row. The nextLine calls that follow move to a fresh row, so each setting gets its own
		// line.
		formBuilder
				.append(TrainerTextResources
						.getString("SETTINGS_DIALOG_QUESTION_COMMENT_FONT_SIZE"),
						questionCommentFontSizeComponent.getComponent());
		formBuilder.nextLine();
		formBuilder.append(TrainerTextResources
				.getString("SETTINGS_DIALOG_ANSWERS_FONT_SIZE"),
				answersFontSizeComponent.getComponent());
		formBuilder.nextLine();
		formBuilder.append(TrainerTextResources
				.getString("SETTINGS_DIALOG_EVALUATION_FONT_SIZE"),
				evaluationFontSizeComponent.getComponent());
		
		// Each appendSeparator starts a titled section. The order of the append calls is the
		// top-to-bottom order of the settings in the form.
		formBuilder.nextLine();
		
		// card box :
		
		formBuilder.appendSeparator(TrainerTextResources
				.getString("SETTINGS_DIALOG_CARD_BOX"));
		formBuilder
				.append(TrainerTextResources
						.getString("SETTINGS_DIALOG_CARD_BOX_DEFAULT_LEVEL"),
						defaultCardBoxLevelComponent.getComponent());
		formBuilder.nextLine();
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_CARD_BOX_USE_UNANSWERED"),
				useUnansweredComponent.getComponent());
		formBuilder.nextLine();

		formBuilder.append(TrainerTextResources
				.getString("SETTINGS_DIALOG_CARD_BOX_ACTIVE"),
				cardBoxActiveComponent.getComponent());
		formBuilder.nextLine();
		
		// explanations :
		
		formBuilder
		.appendSeparator(TrainerTextResources
				.getString("SETTINGS_DIALOG_SHOW_EXPLANATIONS"));
		
		formBuilder
				.append(TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_CATEGORY_SELECTION_MC_EXPLANATION"),
						categorySelectionMCExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder
				.append(TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_CATEGORY_SELECTION_TEXT_EXPLANATION"),
						categorySelectionTextExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder
				.append(TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_EXAM_SELECTION_EXPLANATION"),
						examSelectionExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder
				.append(TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_ICU_SELECTION_EXPLANATION"),
						icuSelectionExplanationComponent.getComponent());
		formBuilder.nextLine();
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_ICU_EXPLANATION"),
				icuExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_NOTES_EXPLANATION"),
				notesExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_EXAM_MODE_EXPLANATION"),
				examModeExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_ICU_FILTER_EXPLANATION"),
				icuFilterExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_UNANSWERED_EXPLANATION"),
				unansweredFilterExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_CARD_BOX_FILTER_EXPLANATION"),
				cardBoxFilterExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_TEXT_SEARCH_EXPLANATION"),
				textSearchExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_SHOW_HISTORY_EXPLANATION"),
				historyExplanationComponent.getComponent());
		formBuilder.nextLine();
		
		formBuilder.append(
				TrainerTextResources
						.getString("SETTINGS_DIALOG_TUTORIAL_ON_STARTUP"),
				tutorialOnStartupComponent.getComponent());
		formBuilder.nextLine();
		
		// The panel is built once per call, so calling this again would create and register a
		// second set of wrappers.
		return formBuilder.getPanel();
	}

	/**
	 * Index 0 is the localized default label and indexes 1 onward are numeric sizes from 12 to 40.
	 * getFontSizeComboBoxValue and setFontSizeComboBoxValue both depend on this layout.
	 */
	private JComboBox<String> buildFontSizeComboBox() {
		String[] sizes = {TrainerTextResources
								.getString("SETTINGS_DIALOG_DEFAULT"),
								"12","13","14","16","18","20","22","24","26","28","30","32","34","36","38","40"};
		return new JComboBox<>(sizes);
	}
	
	/**
	 * Maps the selection to a stored string. Index 3 ("16") returns "16". Index 0 (default) and -1
	 * (nothing selected) both return "-1", and so does any non-numeric entry at a higher index.
	 */
	private String getFontSizeComboBoxValue(JComboBox<String> comboBox){
		
		// This initial value is always overwritten or bypassed by the early return.
		String value = "";
		int selectedIndex = comboBox.getSelectedIndex();
		if(selectedIndex < 1){
			return "-1";
		}else{
			value = comboBox.getItemAt(selectedIndex);
			try{
				// The parse result is discarded; the call only checks that the entry is numeric.
				Integer.parseInt(value);
			}catch(NumberFormatException exc){
				value = "-1";
			}
		}
		return value;
	}

	/**
	 * Linear search by exact string match; value must be non-null, since equals is called on it.
	 */
	private void setFontSizeComboBoxValue(JComboBox<String> comboBox, String value){
		int selectedIndex = 0;
		for(int i = 0; i < comboBox.getItemCount(); i++){
			if(value.equals(comboBox.getItemAt(i))){
				selectedIndex = i;
				break;
			}
		}
		// If nothing matches, index 0 stays selected. A stored "-1" or a size not in the list such
		// as "15" therefore shows as the default entry.
		comboBox.setSelectedIndex(selectedIndex);
	}
	
	/**
	 * Builds a spinner whose model starts at maxCardBoxLevel+1, runs from 1 to maxCardBoxLevel+1
	 * and steps by 1. The wrapper shifts between the one-based display and the zero-based stored
	 * level.
	 */
	private AbstractConfigComponent<JSpinner> buildCardBoxSpinner(String key){
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(config.getInt("maxCardBoxLevel")+1, 1, config.getInt("maxCardBoxLevel")+1, 1));
				
		return new AbstractConfigComponent<JSpinner>(spinner, settings, key){

			public String getComponentValue() {
				// Converts the displayed number to the stored level: a spinner showing 3 stores
				// "2".
				return ((Integer)getComponent().getValue()-1)+"";
			}

			protected void displayConfigValue() {
				
				try{
					// The reverse shift: stored "2" displays as 3. Only the model's minimum and
					// maximum are passed to the spinner; setValue itself does not check them.
					getComponent().setValue(Integer.parseInt(getConfigValue())+1);
				}catch(NumberFormatException e){
					logger.error("Invalid configuration of setting parameter "+key+": "+getConfigValue());
				}catch(IllegalArgumentException e){
					logger.error("Invalid value of setting parameter "+key+": "+getConfigValue());
				}
			}
			
		};
	}
	
	/**
	 * Works only on a SpinnerNumberModel. It lowers the current value first so the value is never
	 * left above the new maximum; for example, value 6 with maxValue 4 becomes 4. The maximum is
	 * then set even if it is higher than the old one.
	 */
	private void setCardBoxSpinnerMax(AbstractConfigComponent<JSpinner> spinner, int maxValue){
		if(spinner.getComponent().getModel() instanceof SpinnerNumberModel){
			SpinnerNumberModel model = (SpinnerNumberModel)spinner.getComponent().getModel();
			
			if(model.getNumber().intValue() > maxValue){
				model.setValue(maxValue);
			}
			
			model.setMaximum(maxValue);
		}
	}
	
	/**
	 * Mirror of setCardBoxSpinnerMax for the lower bound: a value of 1 with minValue 2 is first
	 * raised to 2, then the minimum becomes 2.
	 */
	private void setCardBoxSpinnerMin(AbstractConfigComponent<JSpinner> spinner, int minValue){
		if(spinner.getComponent().getModel() instanceof SpinnerNumberModel){
			SpinnerNumberModel model = (SpinnerNumberModel)spinner.getComponent().getModel();
			
			if(model.getNumber().intValue() < minValue){
				model.setValue(minValue);
			}
			
			model.setMinimum(minValue);
		}
	}
	
	/**
	 * The upper spinner's maximum is the lower spinner's stored value plus one, which equals the
	 * lower spinner's displayed number. If the lower spinner shows 3, its stored value is "2" and
	 * the upper maximum becomes 3. The lower spinner is then held between 2 and 6.
	 */
	private void updateSpinnerBounds(AbstractConfigComponent<JSpinner> lowerSpinner, AbstractConfigComponent<JSpinner> upperSpinner){
		setCardBoxSpinnerMax(upperSpinner, Integer.parseInt(lowerSpinner.getComponentValue())+1);
		setCardBoxSpinnerMin(lowerSpinner, 2);
		setCardBoxSpinnerMax(lowerSpinner, 6);
	}
	
	/**
	 * Writes the flag as the literal strings "true" or "false".
	 */
	private String getCheckBoxValue(JCheckBox checkBox){
		return (checkBox.isSelected()?"true":"false");
	}
	
	/**
	 * Sets the checkbox state directly from the boolean read from the config.
	 */
	private void setCheckBoxValue(JCheckBox checkBox, boolean checked){
		checkBox.setSelected(checked);
	}
	
}
