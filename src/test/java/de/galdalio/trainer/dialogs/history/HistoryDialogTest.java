/*
 * Tests the MC quiz history, both through the frame and through the table models alone. The first
 * test saves a practice quiz with one answer and an exam quiz, opens the history from the frame,
 * then checks the text filter, resuming the practice quiz and deleting the exam quiz down to its
 * file in history/mc. The second test attaches listeners to an MC and a text table model and
 * counts the events each one receives while quizzes are written, rewritten and removed. Both tests
 * start from TrainerTestSupport.newModel, so each sees its own empty application directory.
 */
package de.galdalio.trainer.dialogs.history;

import static de.galdalio.trainer.FrameTestSupport.button;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.fire;
import static de.galdalio.trainer.FrameTestSupport.flushEdt;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.press;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;

import de.galdalio.trainer.FrameTestSupport;
import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerFrame;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.dialogs.quiz.QuizDialog;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.quiz.GaldalioQuizHelper;
import de.galdalio.trainer.util.TrainerTextResources;

class HistoryDialogTest {

	@Test
	void historyListsTheSavedQuizzesFiltersThemResumesOneAndDeletesOne() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		model.getSettings().setBooleanValue("showHistoryExplanationMessage", false);
		GaldalioQuiz practice = new GaldalioQuiz(model.getMcQuestionsByCategories().getQuestionPoolForCategory(new Category("Pharmakologie")), false);
		// Answering the first question correctly gives the practice quiz one answered question,
		// which the resume check expects later.
		practice.setAnswersForCurrentQuestion(practice.getQuestion(0).getCorrectAnswerBits());
		model.writeQuizToDisk(practice);
		model.writeQuizToDisk(new GaldalioQuiz(model.getMcQuestionsByExams().getQuestionPoolForExam(new Exam("Examen Herbst 2020")), true));
		TrainerFrame frame = newFrame(model);
		try {
			fire(frame, TrainerFrame.Actions.MC_HISTORY);
			// The history is found inside the frame's content pane, so it is shown there and not
			// as a window of its own.
			McHistoryDialog history = onEdt(() -> findAll(frame.getContentPane(), McHistoryDialog.class).get(0));
			HistoryTable table = history.table;
			assertTrue(onEdt(history::isVisible));
			// Two rows, one for each saved quiz.
			assertEquals(2, (int) onEdt(table::getRowCount));

			// the filter looks at the category / exam column
			JTextField filter = onEdt(() -> findAll(history, JTextField.class).get(0));
			onEdt(() -> filter.setText("herbst"));
			// Lower-case herbst matches Examen Herbst 2020, so the filter ignores case.
			assertEquals(1, (int) onEdt(table::getRowCount));
			assertEquals("Examen Herbst 2020", onEdt(() -> table.getValueAt(0, 2)));
			onEdt(() -> filter.setText("Chirurgie"));
			assertEquals(0, (int) onEdt(table::getRowCount));
			// what is typed is searched for as written, a bracket too
			onEdt(() -> filter.setText("(2020"));
			// The exam title contains 2020 but no bracket before it, so no rows means the bracket
			// was matched as plain text.
			assertEquals(0, (int) onEdt(table::getRowCount));
			onEdt(() -> filter.setText("themengebiet"));
			// Only the practice quiz matches, although its category is Pharmakologie, so the
			// filter reads the shown title column.
			assertEquals(1, (int) onEdt(table::getRowCount));

			// resume the practice quiz where it was left
			onEdt(() -> table.setRowSelectionInterval(0, 0));
			onEdt(() -> button(history, "HISTORY_BUTTON_LOAD").doClick());
			GaldalioQuiz resumed = model.getSelectedQuestions();
			assertNotNull(resumed);
			// An equal start time shows that the saved practice quiz was loaded, not a new quiz.
			assertEquals(practice.getStartTime(), resumed.getStartTime());
			assertEquals(1, resumed.getAnsweredQuestionCount());
			assertTrue(onEdt(() -> findAll(frame.getContentPane(), QuizDialog.class).get(0).isVisible()));

			// back to the main menu (the quiz is not finished: confirm) and delete the exam quiz
			fire(frame, TrainerFrame.Actions.BACK_TO_MAIN_DIALOG);
			// The confirmation is answered with the button whose text is the look and feel's yes
			// label.
			press(dialog(TrainerTextResources.getString("QUIZ_CONFIRM_BACK_TO_MAIN_TITLE")), "OptionPane.yesButtonText");
			// Waiting until the confirmation is gone keeps the next action from firing while it is
			// still open.
			FrameTestSupport.gone(TrainerTextResources.getString("QUIZ_CONFIRM_BACK_TO_MAIN_TITLE"));
			fire(frame, TrainerFrame.Actions.MC_HISTORY);
			// The filter and table fetched before are used again, which relies on the history
			// being the same instance after reopening.
			onEdt(() -> filter.setText("herbst"));
			onEdt(() -> table.setRowSelectionInterval(0, 0));
			onEdt(() -> button(history, "HISTORY_BUTTON_DELETE").doClick());
			// Clearing the filter shows every remaining row, so the count of one covers the whole
			// history.
			onEdt(() -> filter.setText(""));
			assertEquals(1, (int) onEdt(table::getRowCount));
			assertEquals(GaldalioQuizHelper.getTitle(practice), onEdt(() -> table.getValueAt(0, 2)));
			// Deleting a row also removes its saved file, leaving one file in history/mc.
			assertEquals(1, new File(GaldalioGlobals.getApplicationDirectory(), "history/mc").list().length);
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}

	/**
	 * Both table models sit on one TrainerModel, and each must react only to quizzes of its own
	 * kind.
	 */
	@Test
	void theHistoryTablesFollowTheWritesAndDeletionsOfTheirOwnKind() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		McQuizHistoryTableModel mc = new McQuizHistoryTableModel(model);
		TextQuizHistoryTableModel text = new TextQuizHistoryTableModel(model);
		List<TableModelEvent> mcEvents = new ArrayList<>();
		List<TableModelEvent> textEvents = new ArrayList<>();
		mc.addTableModelListener(mcEvents::add);
		text.addTableModelListener(textEvents::add);

		// quizzes are saved off the event thread too; the tables hear of it on the event thread
		model.writeQuizToDisk(new GaldalioQuiz(model.getAllTextQuestions(), false));
		GaldalioQuiz quiz = new GaldalioQuiz(model.getAllMcQuestions(), false);
		model.writeQuizToDisk(quiz);
		// Letting queued event-thread work finish lets the notifications reach the listeners
		// before the counts are read.
		flushEdt();
		// One event each: the MC write did not reach the text table, and the text write did not
		// reach the MC table.
		assertEquals(1, mcEvents.size());
		assertEquals(1, textEvents.size());
		assertEquals(1, mc.getRowCount());
		assertEquals(1, text.getRowCount());

		// a saved change shows in the same row
		quiz.setAnswersForCurrentQuestion(quiz.getQuestion(0).getCorrectAnswerBits());
		// Writing again from the event thread must not throw. As the next lines show, it updates
		// row 0 in place, without adding a row, and sends a second MC event.
		onEdt(() -> assertDoesNotThrow(() -> model.writeQuizToDisk(quiz)));
		assertEquals(1, mc.getRowCount());
		// Column 0 holds the quiz object itself, so its answered count can be read from the table.
		assertEquals(1, ((GaldalioQuiz) mc.getValueAt(0, 0)).getAnsweredQuestionCount());
		assertEquals(2, mcEvents.size());

		// Removing the row deletes the saved file too, as the empty history/mc folder then shows.
		onEdt(() -> mc.removeRows(new int[] { 0 }));
		assertEquals(0, mc.getRowCount());
		assertEquals(0, new File(GaldalioGlobals.getApplicationDirectory(), "history/mc").list().length);
		assertEquals(1, text.getRowCount());
		// The text table still has its single event, so the MC deletion did not notify it.
		assertEquals(1, textEvents.size());
		// This test builds no frame, so the database is closed here by hand.
		model.getStorage().closeDb();
	}
}
