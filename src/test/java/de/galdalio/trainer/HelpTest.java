package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.fire;
import static de.galdalio.trainer.FrameTestSupport.gone;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.press;
import static de.galdalio.trainer.FrameTestSupport.showing;
import static de.galdalio.trainer.FrameTestSupport.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.help.HelpRegistry;
import de.jalmero.util.TextResources;
import de.jalmero.util.config.Config;

class HelpTest {

	private static final String DONT_SHOW_AGAIN = TextResources.getInstance("de.jalmero.help.resources.help").getString("EXPLANATION_MESSAGE_CHECKBOX");

	@Test
	void helpContentsShowsTheTopicsAndAnExplanationSwitchedOffIsNotShownAgain() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = newFrame(model);
		try {
			click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS")));
			JDialog help = dialog(TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"));
			JList<?> topics = onEdt(() -> findAll(help, JList.class).get(0));
			assertEquals(model.getHelpRegistry().getHelpItemsIds().size(), (int) onEdt(() -> topics.getModel().getSize()));
			onEdt(() -> topics.setSelectedValue("showHistoryExplanationMessage", false));
			assertTrue(onEdt(() -> shows(help, "\"" + TrainerTextResources.getString("HISTORY_BUTTON_LOAD") + "\"")));
			press(help, TrainerTextResources.getString("HELP_DIALOG_BACK"));
			gone(TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"));

			// the history explains itself when shown, until told not to
			String title = TrainerTextResources.getString("HISTORY_EXPLANATION_TITLE");
			fire(frame, TrainerFrame.Actions.MC_HISTORY);
			JDialog explanation = dialog(title);
			press(explanation, DONT_SHOW_AGAIN);
			press(explanation, "OptionPane.okButtonText");
			gone(title);
			assertFalse(model.getSettings().getBooleanValue("showHistoryExplanationMessage"));
			fire(frame, TrainerFrame.Actions.BACK_TO_MAIN_DIALOG);
			fire(frame, TrainerFrame.Actions.MC_HISTORY);
			assertFalse(showing(title));
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}

	@Test
	void anExplanationSwitchedOffStaysOffAfterARestartUntilThePreferencesSwitchItOn() throws Exception {
		File appDir = TrainerTestSupport.freshApplicationDirectory();
		TrainerModel model = new TrainerModel();
		model.getSettings().setBooleanValue("showNotesExplanationMessage", false);
		model.getStorage().closeDb();

		System.setProperty(GaldalioGlobals.APP_DIR_PROPERTY, appDir.getAbsolutePath());
		TrainerModel restarted = new TrainerModel();
		HelpRegistry registry = restarted.getHelpRegistry();
		// registered as the main window does
		registry.registerHelpItem("showNotesExplanationMessage", "QUIZ_SHOW_NOTES_EXPLANATION_TITLE", "QUIZ_SHOW_NOTES_EXPLANATION_MESSAGE");
		String title = TrainerTextResources.getString("QUIZ_SHOW_NOTES_EXPLANATION_TITLE");
		SwingUtilities.invokeLater(() -> registry.showHelpMessage(null, "showNotesExplanationMessage"));
		assertFalse(showing(title));

		// the preferences write through a Config of their own over the settings
		new Config(restarted.getSettings().getSettingProperties()).setProperty("showNotesExplanationMessage", "true");
		SwingUtilities.invokeLater(() -> registry.showHelpMessage(null, "showNotesExplanationMessage"));
		press(dialog(title), "OptionPane.okButtonText");
		gone(title);
		assertTrue(restarted.getSettings().getBooleanValue("showNotesExplanationMessage"));
		restarted.getStorage().closeDb();
	}
}
