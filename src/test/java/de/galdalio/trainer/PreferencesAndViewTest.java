/*
 * Sets preferences through the settings dialog and view toggles through the menu, checks that each
 * lands in the model's settings, and checks that Cancel discards a change. It then closes
 * everything, restarts the model and builds a new frame. There it checks that the menu's check
 * items, the card-box help text and the reopened dialog all show the earlier values. The helper
 * field finds each input through the JLabel whose text starts with the resource string, using the
 * label's getLabelFor target.
 */
package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.gone;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.pointServersAtLoopback;
import static de.galdalio.trainer.FrameTestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.util.TrainerTextResources;

class PreferencesAndViewTest {

	/** @return the preferences dialog's field labelled with the text of the key */
	private static Component field(JDialog dialog, String labelKey) {
		// Matching by prefix lets a label carry extra text after the resource string, such as a
		// trailing colon. The first matching label in findAll order wins.
		String text = TrainerTextResources.getString(labelKey);
		for (JLabel label : findAll(dialog, JLabel.class))
			if (label.getText() != null && label.getText().startsWith(text))
				return label.getLabelFor();
		// Failing with an AssertionError names the missing label text in the test report.
		throw new AssertionError("No field '" + text + "'");
	}

	/**
	 * Opens the dialog from the menu and waits for it by its title. Both the first and the
	 * restarted frame use this helper.
	 */
	private static JDialog openPreferences(TrainerFrame frame) throws Exception {
		click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_PREFERENCES")));
		return dialog(TrainerTextResources.getString("SETTINGS_DIALOG_TITLE"));
	}

	@Test
	void preferencesAndViewTogglesAreSavedAndInForceAfterARestart() throws Exception {
		// the online game column, once shown, reaches no server
		pointServersAtLoopback();
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = newFrame(model);
		try {
			JDialog preferences = openPreferences(frame);
			// Both fields are changed in one task on the event thread, before OK is pressed.
			onEdt(() -> {
				((JSpinner) field(preferences, "SETTINGS_DIALOG_CARD_BOX_DEFAULT_LEVEL")).setValue(2);
				((JCheckBox) field(preferences, "SETTINGS_DIALOG_SHOW_HISTORY_EXPLANATION")).setSelected(false);
			});
			press(preferences, "OptionPane.okButtonText");
			gone(TrainerTextResources.getString("SETTINGS_DIALOG_TITLE"));
			assertEquals(1, model.getSettings().getIntValue("defaultCardBoxLevel"));
			assertFalse(model.getSettings().getBooleanValue("showHistoryExplanationMessage"));

			// a change left with Cancel is not taken
			JDialog cancelled = openPreferences(frame);
			onEdt(() -> ((JCheckBox) field(cancelled, "SETTINGS_DIALOG_TUTORIAL_ON_STARTUP")).setSelected(false));
			// The tutorial box was unticked, but Cancel must leave the setting at the true value
			// asserted just after.
			press(cancelled, "OptionPane.cancelButtonText");
			gone(TrainerTextResources.getString("SETTINGS_DIALOG_TITLE"));
			assertTrue(model.getSettings().getBooleanValue("showTutorialOnStartup"));

			// Each doClick flips its check item once. The three assertions below fix the value
			// each setting holds after that single flip.
			for (String item : new String[] { "MENU_ITEM_JUSTIFY_TEXT", "MENU_ITEM_SHOW_ONLINE_GAME", "MENU_ITEM_CHECK_FOR_UPDATES_ON_STARTUP" })
				onEdt(() -> menuItem(frame, TrainerTextResources.getString(item)).doClick());
			assertFalse(model.getSettings().getBooleanValue("justifyText"));
			assertTrue(model.getSettings().getBooleanValue("showOnlineGame"));
			assertTrue(model.getSettings().getBooleanValue("checkForUpdateOnStartup"));
		} finally {
			// The first frame and model are closed before the restart, and in finally so a failed
			// assertion still releases them.
			FrameTestSupport.close(frame, model);
		}

		// The new frame is built on the restarted model. The menu and dialog values checked below
		// must therefore match what the first run left in the settings.
		TrainerModel restarted = TrainerTestSupport.restart(model);
		TrainerFrame again = newFrame(restarted);
		try {
			assertFalse(onEdt(() -> menuItem(again, TrainerTextResources.getString("MENU_ITEM_JUSTIFY_TEXT")).isSelected()));
			assertTrue(onEdt(() -> menuItem(again, TrainerTextResources.getString("MENU_ITEM_SHOW_ONLINE_GAME")).isSelected()));
			assertTrue(onEdt(() -> menuItem(again, TrainerTextResources.getString("MENU_ITEM_CHECK_FOR_UPDATES_ON_STARTUP")).isSelected()));
			// the card box help names the compartment of the unanswered questions
			assertTrue(restarted.getHelpRegistry().getHelpItemText("showCardBoxFilterExplanationMessage").contains("Fach 2"));
			JDialog preferences = openPreferences(again);
			// Compares the boxed Integer 2 with the spinner's value object, so the stored 1 must
			// come back shown as 2.
			assertEquals(2, onEdt(() -> ((JSpinner) field(preferences, "SETTINGS_DIALOG_CARD_BOX_DEFAULT_LEVEL")).getValue()));
			assertFalse(onEdt(() -> ((JCheckBox) field(preferences, "SETTINGS_DIALOG_SHOW_HISTORY_EXPLANATION")).isSelected()));
			// Cancel closes the dialog without writing anything back.
			press(preferences, "OptionPane.cancelButtonText");
		} finally {
			FrameTestSupport.close(again, restarted);
		}
	}
}
