/*
 * Drives the help menu of a fresh trainer frame and then the history's own explanation. First it
 * opens the help contents, checks the topic list against the model's help registry, picks the
 * history topic and checks that its text quotes the history's load button, then closes it. Next it
 * opens the multiple-choice history, ticks the explanation's don't-show-again box and confirms. It
 * then checks that the setting is false and that a second visit shows no explanation. The finally
 * block closes frame and model even when an assertion fails.
 */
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

import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.util.TextResources;

class HelpTest {

	/**
	 * The box's caption is read from the help resource bundle rather than from
	 * TrainerTextResources, so press matches the exact text the box shows.
	 */
	private static final String DONT_SHOW_AGAIN = TextResources.getInstance("de.jalmero.help.resources.help").getString("EXPLANATION_MESSAGE_CHECKBOX");

	@Test
	void helpContentsShowsTheTopicsAndAnExplanationSwitchedOffIsNotShownAgain() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = newFrame(model);
		try {
			click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS")));
			JDialog help = dialog(TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"));
			JList<?> topics = onEdt(() -> findAll(help, JList.class).get(0));
			// The list must hold one entry per registered help item id. The cast turns the boxed
			// size from onEdt into an int, so both sides are compared as ints.
			assertEquals(model.getHelpRegistry().getHelpItemsIds().size(), (int) onEdt(() -> topics.getModel().getSize()));
			// The entry equal to the history explanation's setting key is selected; no scrolling
			// is asked for.
			onEdt(() -> topics.setSelectedValue("showHistoryExplanationMessage", false));
			assertTrue(onEdt(() -> shows(help, "\"" + TrainerTextResources.getString("HISTORY_BUTTON_LOAD") + "\"")));
			press(help, TrainerTextResources.getString("HELP_DIALOG_BACK"));
			// gone waits for the help dialog to close, so the explanation dialog found below
			// cannot be confused with it.
			gone(TrainerTextResources.getString("MENU_ITEM_HELP_CONTENTS"));

			// the history explains itself when shown, until told not to
			String title = TrainerTextResources.getString("HISTORY_EXPLANATION_TITLE");
			fire(frame, TrainerFrame.Actions.MC_HISTORY);
			JDialog explanation = dialog(title);
			press(explanation, DONT_SHOW_AGAIN);
			press(explanation, "OptionPane.okButtonText");
			gone(title);
			// The setting changes only after the ticked box is confirmed with OK.
			assertFalse(model.getSettings().getBooleanValue("showHistoryExplanationMessage"));
			fire(frame, TrainerFrame.Actions.BACK_TO_MAIN_DIALOG);
			fire(frame, TrainerFrame.Actions.MC_HISTORY);
			// A second visit to the history must not open the explanation again now that the
			// setting is false.
			assertFalse(showing(title));
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}
}
