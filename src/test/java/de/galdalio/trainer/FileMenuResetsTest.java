/*
 * Checks the File menu's resets of intensive care, notes and card box attributes, and that these
 * data survive a restart. The first test answers each confirmation dialog through the frame,
 * checking that No keeps the ICU and that each Yes clears only its own attribute. The second test
 * sets the attributes, restarts the model, calls the model's reset methods directly and restarts
 * again to check they were stored.
 */
package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.action;
import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.gone;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.db.QuestionAttributesModel;
import de.galdalio.trainer.util.TrainerTextResources;

class FileMenuResetsTest {

	/** Answers the reset's confirmation; the menu item and the title are the reset's text keys. */
	private static void reset(TrainerFrame frame, String menuKey, String titleKey, String answer) throws Exception {
		// The click is queued on the event thread so the confirmation can open; press answers it,
		// and waiting until the dialog has gone makes the checks that follow see the result.
		click(menuItem(frame, TrainerTextResources.getString(menuKey)));
		String title = TrainerTextResources.getString(titleKey);
		press(dialog(title), answer);
		gone(title);
	}

	@Test
	void eachResetClearsItsOwnAttributesOnceConfirmed() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		Question mc = model.getAllMcQuestions().getQuestions().get(0);
		Question text = model.getAllTextQuestions().getQuestions().get(0);
		// Both an MC and a text question get all three attributes, so each reset is checked on
		// both kinds and against the attributes it must leave.
		for (Question question : new Question[] { mc, text }) {
			model.addQuestionToIcu(question);
			model.putNote(question, "merken");
			model.setCardBoxLevel(question, 2);
		}
		TrainerFrame frame = newFrame(model);
		try {
			assertTrue(action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled());

			// "No" keeps the intensive care unit
			reset(frame, "MENU_ITEM_RESET_ICU", "RESET_ICU_CONFIRM_TITLE", "OptionPane.noButtonText");
			// 2 is the MC and the text question, both still in the ICU.
			assertEquals(2, model.getIcuQuestions().getQuestionCount());

			reset(frame, "MENU_ITEM_RESET_ICU", "RESET_ICU_CONFIRM_TITLE", "OptionPane.yesButtonText");
			assertEquals(0, model.getIcuQuestions().getQuestionCount());
			// With the ICU empty, both ICU quiz actions are disabled.
			assertFalse(action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled());
			assertFalse(action(frame, TrainerFrame.Actions.TEXT_INTENSIVE_CARE).isEnabled());
			// The ICU reset leaves notes and card box levels alone.
			assertEquals("merken", model.getNote(text));
			assertEquals(2, model.getTrueCardBoxLevel(mc));

			reset(frame, "MENU_ITEM_RESET_NOTES", "RESET_NOTES_CONFIRM_TITLE", "OptionPane.yesButtonText");
			assertNull(model.getNote(mc));
			assertNull(model.getNote(text));
			// The notes reset leaves card box levels alone.
			assertEquals(2, model.getTrueCardBoxLevel(text));

			reset(frame, "MENU_ITEM_RESET_QUESTION_ATTRIBUTES", "RESET_QUESTION_ATTRIBUTES_CONFIRM_TITLE", "OptionPane.yesButtonText");
			// After the attribute reset the level is undefined and every question counts as
			// unanswered again.
			assertEquals(QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED, model.getTrueCardBoxLevel(mc));
			assertEquals(model.getAllQuestions().getQuestionCount(), model.getUnansweredQuestions().getQuestionCount());
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}

	@Test
	void intensiveCareNotesAndCardBoxOutliveARestartAndSoDoTheirResets() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		// Both questions go into the ICU; the MC one then leaves it again and keeps its note and
		// level.
		Question mc = FrameTestSupport.question(model, 1004);
		Question text = FrameTestSupport.question(model, 2001);
		model.addQuestionToIcu(text);
		model.addQuestionToIcu(mc);
		model.putNote(mc, "Metoprolol");
		model.setCardBoxLevel(mc, 2);
		// taken out of the ICU, a question keeps its note and compartment
		model.removeQuestionFromIcu(mc);

		TrainerModel restarted = TrainerTestSupport.restart(model);
		TrainerFrame frame = newFrame(restarted);
		try {
			assertTrue(restarted.isInIntensiveCare(text));
			assertFalse(restarted.isInIntensiveCare(mc));
			assertEquals("Metoprolol", restarted.getNote(mc));
			assertEquals(2, restarted.getTrueCardBoxLevel(mc));
			// Only mc has a card box level, so it is the one question not unanswered; being in the
			// ICU does not count as answered.
			assertEquals(restarted.getAllQuestions().getQuestionCount() - 1, restarted.getUnansweredQuestions().getQuestionCount());
			// the ICU enables only the quiz of its kind
			assertFalse(action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled());
			// Only text is in the ICU, so only the text ICU quiz is enabled.
			assertTrue(action(frame, TrainerFrame.Actions.TEXT_INTENSIVE_CARE).isEnabled());
			// The resets are called on the model, without confirmation dialogs; the next restart
			// shows whether they were stored.
			restarted.resetIcu();
			restarted.resetNotes();
			restarted.resetCardBox();
		} finally {
			FrameTestSupport.close(frame, restarted);
		}

		TrainerModel again = TrainerTestSupport.restart(restarted);
		assertEquals(0, again.getIcuQuestions().getQuestionCount());
		assertNull(again.getNote(mc));
		// With the card box reset stored, every question counts as unanswered again.
		assertEquals(again.getAllQuestions().getQuestionCount(), again.getUnansweredQuestions().getQuestionCount());
		// No frame runs over this model, so only its database is closed.
		again.getStorage().closeDb();
	}
}
