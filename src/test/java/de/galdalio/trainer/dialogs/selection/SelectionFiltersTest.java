/*
 * Checks how the filters of the category and exam selection dialogs narrow the questions that can
 * be started. Card box levels and ICU entries are set on the model before the frame starts. Each
 * filter is then switched on and off again on the category dialog, alone and in pairs, and the
 * choosable question IDs are compared after each step. The search and the exam tree checks run on
 * the same model afterwards. The helpers at the end read question IDs on the event thread.
 */
package de.galdalio.trainer.dialogs.selection;

import static de.galdalio.trainer.FrameTestSupport.await;
import static de.galdalio.trainer.FrameTestSupport.button;
import static de.galdalio.trainer.FrameTestSupport.find;
import static de.galdalio.trainer.FrameTestSupport.fire;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.FrameTestSupport;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.util.TrainerTextResources;

/**
 * The filters of the selection dialogs (unanswered, ICU, card box compartment, search text), on
 * the sample MC questions 1001-1007: 1002 answered into compartment 2, 1003 answered into
 * compartment 1, 1003 and 1007 in the ICU.
 */
class SelectionFiltersTest {

	@Test
	void filtersNarrowTheChoosableQuestionsOfTheCategoryAndExamSelections() throws Exception {
		TrainerModel model = FrameTestSupport.newQuietModel();
		model.setCardBoxLevel(FrameTestSupport.question(model, 1002), 1);
		model.setCardBoxLevel(FrameTestSupport.question(model, 1003), 0);
		model.addQuestionToIcu(FrameTestSupport.question(model, 1003));
		model.addQuestionToIcu(FrameTestSupport.question(model, 1007));
		TrainerFrame frame = FrameTestSupport.startFrame(model);
		try {
			fire(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY);
			MCCategorySelectionDialog dialog = await(frame, MCCategorySelectionDialog.class);
			// Selecting the first two list entries brings all seven sample MC questions into play.
			onEdt(() -> find(dialog, JList.class, l -> true).setSelectionInterval(0, 1));
			assertEquals(Set.of(1001, 1002, 1003, 1004, 1005, 1006, 1007), choosable(dialog));
			// the dialog counted the unanswered MC questions in a pool of its own
			assertEquals(9, (int) onEdt(() -> model.getUnansweredQuestions().getQuestionCount()));

			AbstractButton unanswered = button(dialog, "SELECTION_LABEL_UNANSWERED_FILTER");
			AbstractButton icu = button(dialog, "SELECTION_LABEL_ICU_FILTER");
			onEdt(() -> unanswered.doClick());
			// 1002 and 1003, the two answered questions, drop out.
			assertEquals(Set.of(1001, 1004, 1005, 1006, 1007), choosable(dialog));
			onEdt(() -> icu.doClick());
			// Both filters together leave only 1007, which is in the ICU and unanswered; 1003 is
			// in the ICU but answered.
			assertEquals(Set.of(1007), choosable(dialog));
			onEdt(() -> unanswered.doClick());
			// With the unanswered filter off again, the ICU filter alone gives 1003 and 1007.
			assertEquals(Set.of(1003, 1007), choosable(dialog));
			// The ICU filter is switched off, so the card box check starts from all seven
			// questions.
			onEdt(() -> icu.doClick());

			String cardBoxTip = TrainerTextResources.getString("SELECTION_LABEL_CARD_BOX_FILTER_EXPLANATION");
			// The card box check box is found by its explanation tooltip.
			JCheckBox cardBox = onEdt(() -> find(dialog, JCheckBox.class, c -> cardBoxTip.equals(c.getToolTipText())));
			onEdt(() -> cardBox.doClick());
			// With the check box on and the combo at its first entry, only 1003, in compartment 1,
			// remains.
			assertEquals(Set.of(1003), choosable(dialog));
			onEdt(() -> find(dialog, JComboBox.class, c -> true).setSelectedIndex(1));
			// Index 1 selects compartment 2, which holds only 1002.
			assertEquals(Set.of(1002), choosable(dialog));
			onEdt(() -> cardBox.doClick());

			// every word of the search text, in any case, in question, answers or comment
			assertEquals(Set.of(1003), search(dialog, "INSULIN"));
			assertEquals(Set.of(1003), search(dialog, "ketoazidose betazellen"));
			// Adding a word that 1003 lacks empties the result, so every word must match, not just
			// any one of them.
			assertEquals(Set.of(), search(dialog, "ketoazidose troponin"));
			assertFalse(onEdt(() -> button(dialog, "SELECTION_BUTTON_START").isEnabled()), "nothing found, nothing to start");
			// An empty search text brings all seven questions back.
			assertEquals(7, search(dialog, "").size());

			// the exam tree takes its questions from the filtered ones too
			fire(frame, TrainerFrame.Actions.WRITTEN_BY_EXAM);
			ExamSelection examDialog = await(frame, ExamSelection.class);
			onEdt(() -> find(examDialog, JTree.class, t -> true).setSelectionRows(new int[] { 1, 2 }));
			assertEquals(6, (int) onEdt(() -> examDialog.getSelectedQuestions().getQuestionCount()), "1005 is in no exam");
			onEdt(() -> button(examDialog, "SELECTION_LABEL_ICU_FILTER").doClick());
			// The ICU filter on the exam dialog narrows its selection to the two ICU questions,
			// both of which are in an exam.
			assertEquals(Set.of(1003, 1007), ids(onEdt(examDialog::getSelectedQuestions)));
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}

	private static Set<Integer> ids(QuestionPool pool) {
		return FrameTestSupport.ids(pool.getQuestions());
	}

	/**
	 * Returns a set of IDs, so the comparisons do not depend on the order of the questions.
	 */
	private static Set<Integer> choosable(AbstractSelectionDialog dialog) throws Exception {
		return onEdt(() -> ids(dialog.getChoosableQuestions()));
	}

	/**
	 * Types into the first text field that is not a formatted field, presses search and reads the
	 * result, all within one event-thread task.
	 */
	private static Set<Integer> search(AbstractSelectionDialog dialog, String text) throws Exception {
		return onEdt(() -> {
			find(dialog, JTextField.class, t -> !(t instanceof JFormattedTextField)).setText(text);
			button(dialog, "SELECTION_LABEL_SEARCH_BUTTON").doClick();
			return ids(dialog.getChoosableQuestions());
		});
	}
}
