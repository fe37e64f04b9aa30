/*
 * End-to-end tests of the main window's quiz jobs. Each test fires a TrainerFrame action, waits
 * for the selection panel or dialog that replaces the content, works its Swing components, then
 * checks the GaldalioQuiz the model now holds, its card-box levels, ICU, notes and history. All
 * Swing access goes through onEdt because Swing is single-threaded. The main window's JavaFX
 * button is observed through onFx. A fresh model and frame are built before each test and closed
 * after it. The private helpers at the end find controls by resource key, tooltip or type, answer
 * a question by its bit mask, and dispatch synthetic key and mouse events.
 */
package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.await;
import static de.galdalio.trainer.FrameTestSupport.button;
import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.clickDialogButton;
import static de.galdalio.trainer.FrameTestSupport.find;
import static de.galdalio.trainer.FrameTestSupport.fire;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.dialogs.EvaluationDialog;
import de.galdalio.trainer.dialogs.MainDialogFx;
import de.galdalio.trainer.dialogs.quiz.CardBoxPanel;
import de.galdalio.trainer.dialogs.quiz.MultipleChoicesPanel;
import de.galdalio.trainer.dialogs.quiz.QuizDialog;
import de.galdalio.trainer.dialogs.selection.ExamSelection;
import de.galdalio.trainer.dialogs.selection.MCCategorySelectionDialog;
import de.galdalio.trainer.dialogs.selection.MCICUSelectionDialog;
import de.galdalio.trainer.dialogs.selection.TextCategorySelectionDialog;
import de.galdalio.trainer.dialogs.selection.TextICUSelectionDialog;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerTextResources;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * The quiz jobs of the main window, each from the action its button fires to the running quiz and
 * its evaluation, over the sample questions (MC 1001-1007 in two categories and two exams, 1005
 * without exam; text 2001-2004).
 */
class TrainerFrameQuizTest {

	/**
	 * Both fields are replaced before each test and closed after it, so no quiz, ICU, note or
	 * card-box state carries over between tests.
	 */
	private TrainerModel model;
	private TrainerFrame frame;

	@BeforeEach
	void start() throws Exception {
		model = FrameTestSupport.newQuietModel();
		frame = FrameTestSupport.startFrame(model);
	}

	@AfterEach
	void close() throws Exception {
		// Closes the frame and model even after a failed test, so the next test's await calls
		// cannot find a stale window.
		FrameTestSupport.close(frame, model);
	}

	@Test
	void categoryQuizzesNeedASelectionAndTakeCountExamModeAndShuffle() throws Exception {
		fire(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY);
		MCCategorySelectionDialog mc = await(frame, MCCategorySelectionDialog.class);
		AbstractButton start = onEdt(() -> button(mc, "SELECTION_BUTTON_START"));
		// The start button stays disabled until at least one category is selected.
		assertFalse(onEdt(start::isEnabled), "nothing selected, nothing to start");

		onEdt(() -> {
			// Selects the first two categories, then toggles the count limit, exam mode and
			// shuffle buttons found by their label keys. The spinner sets the count to 3, which
			// the started quiz must match.
			find(mc, JList.class, l -> true).setSelectionInterval(0, 1);
			button(mc, "SELECTION_LABEL_NUMBER_OF_QUESTION_MAX").doClick();
			find(mc, JSpinner.class, s -> true).setValue(3);
			button(mc, "SELECTION_LABEL_EXAM_MODE").doClick();
			button(mc, "SELECTION_LABEL_SHUFFLE").doClick();
		});
		click(start);
		GaldalioQuiz quiz = awaitQuiz();
		assertEquals(3, quiz.getQuestionCount());
		assertTrue(quiz.isExamMode());
		// At least one question is not a text question, as expected of a quiz started from the
		// written selection.
		assertFalse(quiz.containsOnlyTextQuestions());

		// The quiz dialog has replaced the main dialog, so the test goes back before it fires the
		// next action.
		backToMain();
		fire(frame, TrainerFrame.Actions.ORAL_BY_CATEGORY);
		TextCategorySelectionDialog text = await(frame, TextCategorySelectionDialog.class);
		onEdt(() -> find(text, JList.class, l -> true).setSelectedIndex(0));
		click(onEdt(() -> button(text, "SELECTION_BUTTON_START")));
		quiz = awaitQuiz();
		// The first text category holds the text questions 2001 and 2002.
		assertEquals(Set.of(2001, 2002), ids(quiz));
		assertFalse(quiz.isExamMode());
	}

	@Test
	void quizByExamFromTheTreeOfExamsAndOfTheirCategories() throws Exception {
		fire(frame, TrainerFrame.Actions.WRITTEN_BY_EXAM);
		ExamSelection mc = await(frame, ExamSelection.class);
		JTree tree = onEdt(() -> find(mc, JTree.class, t -> true));
		// Row 0 is the tree's root, so row 1 is the first exam below it.
		onEdt(() -> tree.setSelectionRow(1)); // the newest exam, Frühjahr 2021
		click(onEdt(() -> button(mc, "SELECTION_BUTTON_START")));
		assertEquals(Set.of(1003, 1004, 1007), ids(awaitQuiz()));

		backToMain();
		fire(frame, TrainerFrame.Actions.ORAL_BY_EXAM);
		// The oral panel is also an ExamSelection, so the filter skips the written panel mc in
		// case it is still in the content pane.
		ExamSelection text = await(() -> find(frame.getContentPane(), ExamSelection.class, c -> c != mc));
		JTree textTree = onEdt(() -> find(text, JTree.class, t -> true));
		onEdt(() -> {
			// Rows count only visible nodes. After row 2 is expanded, row 3 is its first category
			// and row 4 its second.
			TreePath exam = textTree.getPathForRow(2); // Mündliche Prüfung Herbst 2020
			textTree.expandPath(exam);
			textTree.setSelectionRow(4); // ... its second category, Pharmakologie
		});
		click(onEdt(() -> button(text, "SELECTION_BUTTON_START")));
		assertEquals(Set.of(2003), ids(awaitQuiz()));
	}

	@Test
	void intensiveCareQuizzesHoldOnlyTheQuestionsInTheIcu() throws Exception {
		// With no question in the ICU, the intensive-care action is disabled.
		assertFalse(onEdt(() -> FrameTestSupport.action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled()),
				"an empty ICU can't be chosen");
		// the main window's JavaFX button follows its action on the JavaFX thread
		String icuName = (String) FrameTestSupport.action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).getValue(Action.NAME);
		MainDialogFx main = await(frame, MainDialogFx.class);
		// Waits for a JFXPanel that already has its scene, because the JavaFX content can be
		// attached after the panel itself.
		JFXPanel fx = await(() -> find(main, JFXPanel.class, p -> p.getScene() != null));
		// The listener adds from the JavaFX thread while the test thread reads, so a copy-on-write
		// list avoids unsynchronised access.
		List<Boolean> changedOnFxThread = new CopyOnWriteArrayList<>();
		onFx(() -> {
			// Finds the button by its ".button" style class and by the action's name as its text.
			// It records, for each change of its disable property, whether the change ran on the
			// JavaFX thread.
			for (Node node : fx.getScene().getRoot().lookupAll(".button"))
				if (node instanceof Button && icuName.equals(((Button) node).getText()))
					node.disableProperty().addListener((o, was, is) -> changedOnFxThread.add(Platform.isFxApplicationThread()));
			// onFx takes a callable, so the block returns null.
			return null;
		});
		onEdt(() -> {
			// Two MC questions and one text question go into the ICU, which must enable the MC
			// action.
			model.addQuestionToIcu(question(1002));
			model.addQuestionToIcu(question(1006));
			model.addQuestionToIcu(question(2004));
		});
		assertTrue(onEdt(() -> FrameTestSupport.action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled()));
		// Waits until the button's disable state has changed at least once; any false entry means
		// a change ran off the JavaFX thread.
		await(() -> !changedOnFxThread.isEmpty());
		assertFalse(changedOnFxThread.contains(false), "button changed off the JavaFX thread");

		fire(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE);
		MCICUSelectionDialog mc = await(frame, MCICUSelectionDialog.class);
		onEdt(() -> find(mc, JList.class, l -> true).setSelectionInterval(0, 1));
		click(onEdt(() -> button(mc, "SELECTION_BUTTON_START")));
		// Selecting both ICU entries gives exactly the two MC questions put there; the text
		// question 2004 stays out.
		assertEquals(Set.of(1002, 1006), ids(awaitQuiz()));

		backToMain();
		fire(frame, TrainerFrame.Actions.TEXT_INTENSIVE_CARE);
		TextICUSelectionDialog text = await(frame, TextICUSelectionDialog.class);
		onEdt(() -> find(text, JList.class, l -> true).setSelectionInterval(0, 1));
		click(onEdt(() -> button(text, "SELECTION_BUTTON_START")));
		assertEquals(Set.of(2004), ids(awaitQuiz()));
	}

	@Test
	void randomQuizzesAskFirstAndTakeAllQuestionsUpToSixty() throws Exception {
		fire(frame, TrainerFrame.Actions.MC_RANDOM_QUIZ);
		// Cancelling the exam-mode question starts no quiz, so the model's selected questions stay
		// null.
		clickDialogButton(TrainerTextResources.getString("RANDOM_QUIZ_EXAM_MODE_CANCEL"));
		FrameTestSupport.awaitNoDialog();
		assertNull(onEdt(model::getSelectedQuestions), "cancelled");

		fire(frame, TrainerFrame.Actions.MC_RANDOM_QUIZ);
		JDialog ask = FrameTestSupport.dialog(TrainerTextResources.getString("RANDOM_QUIZ_CONFIRM_TITLE"));
		// Closing the confirmation window by its close button must act like cancelling.
		onEdt(() -> ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING))); // its close button
		// Lets the events queued by the close run before the test checks that no dialog is left.
		FrameTestSupport.flushEdt();
		FrameTestSupport.awaitNoDialog();
		assertNull(onEdt(model::getSelectedQuestions), "closed");

		fire(frame, TrainerFrame.Actions.MC_RANDOM_QUIZ);
		clickDialogButton(TrainerTextResources.getString("RANDOM_QUIZ_EXAM_MODE_YES"));
		GaldalioQuiz quiz = awaitQuiz();
		// Answering yes takes all seven MC questions, fewer than sixty, with 1001 first and in
		// exam mode.
		assertEquals(Set.of(1001, 1002, 1003, 1004, 1005, 1006, 1007), ids(quiz));
		assertEquals(1001, quiz.getQuestion(0).getId());
		assertTrue(quiz.isExamMode());

		backToMain();
		fire(frame, TrainerFrame.Actions.TEXT_RANDOM_QUIZ);
		// The text random quiz asks only for an OK and never sets exam mode.
		clickDialogButton(TrainerTextResources.getString("BUTTON_OK"));
		quiz = awaitQuiz();
		assertEquals(Set.of(2001, 2002, 2003, 2004), ids(quiz));
		assertFalse(quiz.isExamMode());
	}

	@Test
	void cardBoxQuizOfACompartmentMovesTheAnsweredQuestions() throws Exception {
		onEdt(() -> {
			// 1004 and 1007 go into compartment level 1. 2001 goes there too but is a text
			// question.
			model.setCardBoxLevel(question(1004), 1);
			model.setCardBoxLevel(question(1007), 1);
			model.setCardBoxLevel(question(2001), 1); // a solved text question: the MC card box leaves it out
			// Levels 0 through maxCardBoxLevel inclusive are checked, so the text question is in
			// none of the MC compartments.
			for (int level = 0; level <= model.getSettings().getIntValue("maxCardBoxLevel"); level++)
				assertFalse(model.getQuestionsForCardBoxLevel(level).getQuestions().contains(question(2001)));
		});
		fire(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY);
		CardBoxPanel box = await(frame, CardBoxPanel.class);

		// Level 3 is the fourth compartment, which is empty. The OK message ends the attempt and
		// no quiz is set.
		startCardBoxQuiz(3);
		clickDialogButton(TrainerTextResources.getString("BUTTON_OK"));
		FrameTestSupport.awaitNoDialog();
		assertNull(onEdt(model::getSelectedQuestions), "compartment 4 is empty");

		startCardBoxQuiz(1);
		// Level 1 holds 1004 and 1007, and the confirmation is answered with yes.
		clickDialogButton(TrainerTextResources.getString("BUTTON_YES"));
		GaldalioQuiz quiz = awaitQuiz();
		assertTrue(quiz.isCardBoxSelection());
		assertEquals(1, quiz.cardBoxLevel());
		assertEquals(Set.of(1004, 1007), ids(quiz));

		Question first = onEdt(quiz::getCurrentQuestion);
		answer(correctChoice(first));
		QuizDialog dialog = quizDialog();
		onEdt(() -> click(button(dialog, "QUIZ_BUTTON_NEXT")));
		// Returns null until the quiz's current question is a different object from first, so
		// await keeps polling until Next has taken effect.
		Question second = await(() -> quiz.getCurrentQuestion() != first ? quiz.getCurrentQuestion() : null);
		answer(wrongChoice(second));
		// The correct answer moves the first question from level 1 up to 2, and the wrong answer
		// sends the second down to 0.
		assertEquals(2, (int) onEdt(() -> model.getCardBoxLevel(first)));
		assertEquals(0, (int) onEdt(() -> model.getCardBoxLevel(second)));

		// Unticking the card-box box in the quiz dialog switches cardBoxActive off, and the box on
		// the selection panel must show the same state.
		onEdt(() -> find(find(dialog, CardBoxPanel.class, c -> true), JCheckBox.class, c -> true).doClick());
		assertFalse(model.getSettings().getBooleanValue("cardBoxActive"));
		assertFalse(onEdt(() -> find(box, JCheckBox.class, c -> true).isSelected()), "all card box panels follow the setting");
	}

	@Test
	void takingAQuizAnswersNavigatesKeepsIcuAndNotesAndSavesToTheHistory() throws Exception {
		GaldalioQuiz quiz = startCategoryQuiz(0); // Innere Medizin: 1001, 1003, 1006
		QuizDialog dialog = quizDialog();
		Question first = onEdt(quiz::getCurrentQuestion);

		// choose, then answer; the solution shows and the answer is kept
		answer(wrongChoice(first));
		// The wrong answer is kept as answered and as not correct.
		assertTrue(onEdt(() -> quiz.getResponse(first).isAnswered() && !quiz.getResponse(first).isCorrect()));
		// Once the question is answered, its answer button is disabled.
		assertFalse(onEdt(() -> button(dialog, "QUIZ_BUTTON_ANSWER_QUESTION").isEnabled()));

		// intensive care and notes with undo, redo, cut and paste
		JCheckBox icu = onEdt(() -> find(dialog, JCheckBox.class,
				c -> TrainerTextResources.getString("QUIZ_CHECKBOX_INTENSIVE_CARE_EXPLANATION").equals(c.getToolTipText())));
		// Ticking the ICU box in the dialog puts the current question into the model's ICU
		// straight away.
		onEdt(() -> icu.doClick());
		assertTrue(onEdt(() -> model.isInIntensiveCare(first)));
		JTextArea notes = showNotes(dialog);
		// The platform's menu shortcut mask is used so the keystrokes match the text area's input
		// map for undo, redo, cut and paste.
		int shortcut = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		onEdt(() -> {
			// Two separate replaceSelection calls make two edits. The first undo therefore removes
			// only " merken".
			notes.replaceSelection("Troponin");
			notes.replaceSelection(" merken");
		});
		assertEquals("Troponin merken", onEdt(() -> model.getNote(first)));
		keyAction(notes, KeyEvent.VK_Z, shortcut);
		assertEquals("Troponin", onEdt(() -> model.getNote(first)));
		keyAction(notes, KeyEvent.VK_Y, shortcut);
		assertEquals("Troponin merken", onEdt(() -> model.getNote(first)));
		onEdt(() -> notes.selectAll());
		// Cutting the whole text leaves an empty note, which the model reports as null; pasting
		// restores it.
		keyAction(notes, KeyEvent.VK_X, shortcut);
		assertNull(onEdt(() -> model.getNote(first)));
		keyAction(notes, KeyEvent.VK_V, shortcut);
		assertEquals("Troponin merken", onEdt(() -> model.getNote(first)));

		// navigation: next, next unanswered, previous wraps to the last, next wraps to the first
		onEdt(() -> button(dialog, "QUIZ_BUTTON_NEXT").doClick());
		// The ICU box and the notes show the second question's state, neither in the ICU nor with
		// a note.
		assertEquals(1, (int) onEdt(quiz::getIndex));
		assertFalse(onEdt(() -> icu.isSelected()));
		assertEquals("", onEdt(() -> notes.getText()));
		answer(correctChoice(onEdt(quiz::getCurrentQuestion)));
		// Questions 0 and 1 are now answered, so the next unanswered question is at index 2.
		onEdt(() -> button(dialog, "QUIZ_BUTTON_NEXT_UNANSWERED").doClick());
		assertEquals(2, (int) onEdt(quiz::getIndex));
		// From the last of the three questions, Next wraps to index 0, where the ICU tick and the
		// note come back. Previous then wraps from 0 to 2.
		onEdt(() -> button(dialog, "QUIZ_BUTTON_NEXT").doClick());
		assertEquals(0, (int) onEdt(quiz::getIndex));
		assertTrue(onEdt(() -> icu.isSelected()));
		assertEquals("Troponin merken", onEdt(() -> notes.getText()));
		onEdt(() -> button(dialog, "QUIZ_BUTTON_PREVIOUS").doClick());
		assertEquals(2, (int) onEdt(quiz::getIndex));

		// the running quiz is in the history with its answers
		List<de.galdalio.trainer.dialogs.history.HistoryItem> history = onEdt(model::getHistoryItemsMc);
		// The running quiz already has one history entry, which counts the two answered questions.
		assertEquals(1, history.size());
		assertEquals(2, history.get(0).getQuiz().getAnsweredQuestionCount());
	}

	@Test
	void shownNotesStayAsTypedAndClosedQuizzesLeaveThemAlone() throws Exception {
		GaldalioQuiz quiz = startCategoryQuiz(0);
		QuizDialog dialog = quizDialog();
		JTextArea notes = showNotes(dialog);
		Question first = onEdt(quiz::getCurrentQuestion);
		onEdt(() -> notes.replaceSelection("eins"));
		onEdt(() -> button(dialog, "QUIZ_BUTTON_NEXT").doClick());
		Question second = onEdt(quiz::getCurrentQuestion);
		onEdt(() -> notes.replaceSelection("zwei"));
		onEdt(() -> button(dialog, "QUIZ_BUTTON_PREVIOUS").doClick());
		// Lets the queued note updates run before the text and the stored notes are compared.
		FrameTestSupport.flushEdt();
		assertEquals("eins", onEdt(() -> notes.getText()));
		assertEquals("eins", onEdt(() -> model.getNote(first)));
		assertEquals("zwei", onEdt(() -> model.getNote(second)));

		// the closed quiz showed the first question last; a new quiz's note on it is kept as typed
		backToMain();
		// A new quiz of the same category shows the first question first, so its notes area starts
		// with "eins". The caret is moved to the end to append " neu".
		startCategoryQuiz(0);
		JTextArea newNotes = showNotes(quizDialog());
		onEdt(() -> {
			newNotes.setCaretPosition(newNotes.getDocument().getLength());
			newNotes.replaceSelection(" neu");
		});
		// A second flush runs the events that were posted while the first flush ran.
		FrameTestSupport.flushEdt();
		FrameTestSupport.flushEdt();
		assertEquals("eins neu", onEdt(() -> model.getNote(first)));
		assertEquals("eins neu", onEdt(() -> newNotes.getText()));
		// The old quiz's notes area keeps "eins", so only the new quiz follows the note change.
		assertEquals("eins", onEdt(() -> notes.getText()), "the closed quiz no longer follows note changes");
	}

	@Test
	void examModeKeepsChoicesUntilTheHandIn() throws Exception {
		fire(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY);
		MCCategorySelectionDialog mc = await(frame, MCCategorySelectionDialog.class);
		onEdt(() -> {
			find(mc, JList.class, l -> true).setSelectedIndex(1); // Pharmakologie: 1002, 1004, 1005, 1007
			button(mc, "SELECTION_LABEL_EXAM_MODE").doClick();
		});
		click(onEdt(() -> button(mc, "SELECTION_BUTTON_START")));
		GaldalioQuiz quiz = awaitQuiz();
		QuizDialog dialog = quizDialog();
		// In exam mode the solve button stays disabled until the quiz is handed in.
		assertFalse(onEdt(() -> button(dialog, "QUIZ_BUTTON_SOLVE_QUESTION").isEnabled()), "no solution before the hand-in");

		Question first = onEdt(quiz::getCurrentQuestion);
		// Choosing without answering leaves the response unanswered, and the card box has no level
		// for the question yet (-1).
		choose(correctChoice(first));
		assertFalse(onEdt(() -> quiz.getResponse(first).isAnswered()));
		assertEquals(-1, (int) onEdt(() -> model.getTrueCardBoxLevel(first)));

		// hand-in: the open questions count as wrong, and the card box learns of all of them
		onEdt(() -> click(button(dialog, "QUIZ_BUTTON_EVALUATION")));
		// Confirms the hand-in, after which all four questions count as answered but only the
		// chosen correct one counts as right.
		clickDialogButton(TrainerTextResources.getString("BUTTON_YES"));
		await(frame, EvaluationDialog.class);
		assertEquals(4, (int) onEdt(quiz::getAnsweredQuestionCount));
		assertEquals(1, (int) onEdt(quiz::getCorrectAnswersCount));
		// The correct question goes to level 1, and every other question is placed at level 0.
		assertEquals(1, (int) onEdt(() -> model.getCardBoxLevel(first)));
		for (Question q : onEdt(quiz::getQuestions))
			if (q != first)
				assertEquals(0, (int) onEdt(() -> model.getTrueCardBoxLevel(q)));
	}

	@Test
	void evaluationJumpsBackMarksIcuAndRepeatsTheIncorrect() throws Exception {
		GaldalioQuiz quiz = startCategoryQuiz(0);
		QuizDialog dialog = quizDialog();
		Question wrong = onEdt(quiz::getCurrentQuestion);
		answer(wrongChoice(wrong));
		onEdt(() -> button(dialog, "QUIZ_BUTTON_NEXT").doClick());
		Question right = onEdt(quiz::getCurrentQuestion);
		answer(correctChoice(right));

		onEdt(() -> click(button(dialog, "QUIZ_BUTTON_EVALUATION")));
		EvaluationDialog evaluation = await(frame, EvaluationDialog.class);
		// Two of the three questions were answered, which the evaluation's label states in its
		// text.
		assertNotNull(onEdt(() -> find(evaluation, javax.swing.JLabel.class, l -> l.getText() != null
				&& l.getText().contains("2 von 3 Fragen beantwortet"))));
		JList<?> list = onEdt(() -> find(evaluation, JList.class, l -> true));
		assertEquals(3, (int) onEdt(() -> list.getModel().getSize()));

		// the list's pop-up puts a question into the ICU; incorrect ones go there by the button
		popUpOn(list, 2);
		// The pop-up's item is found by its text across the showing windows, and clicking it puts
		// the third question into the ICU.
		clickMenuItem(TrainerTextResources.getString("EVALUATION_TEXT_QUESTION_INTO_ICU"));
		Question third = onEdt(() -> quiz.getQuestion(2));
		// Waits rather than asserting at once, in case the ICU change arrives after the click
		// returns.
		await(() -> model.isInIntensiveCare(third));
		// Only the incorrectly answered question is added; the correct one stays out.
		onEdt(() -> button(evaluation, "EVALUATION_BUTTON_INCORRECT_TO_ICU").doClick());
		assertTrue(onEdt(() -> model.isInIntensiveCare(wrong) && !model.isInIntensiveCare(right)));

		// a double click (its second press, release and click) jumps to the question in the quiz, once
		List<Component> shownAgain = new ArrayList<>();
		// Counts components added to the evaluation's parent, which is how showing the quiz again
		// is seen.
		onEdt(() -> {
			evaluation.getParent().addContainerListener(new ContainerAdapter() {
				@Override
				public void componentAdded(ContainerEvent e) {
					shownAgain.add(e.getChild());
				}
			});
			// Each event targets a point 2 pixels inside row 1 and carries click count 2, as the
			// second half of a double click would.
			Rectangle cell = list.getCellBounds(1, 1);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false,
						MouseEvent.BUTTON1));
		});
		// Three events with a click count of 2 must bring the quiz back only once.
		assertEquals(1, (int) onEdt(shownAgain::size), "the quiz is shown again once");
		await(frame, QuizDialog.class);
		// The quiz shows the clicked row's question, at index 1.
		assertEquals(1, (int) onEdt(quiz::getIndex));

		// back to the evaluation and the quiz, then repeat the incorrect
		onEdt(() -> click(button(dialog, "QUIZ_BUTTON_EVALUATION")));
		await(frame, EvaluationDialog.class);
		// BACK_TO_QUIZ returns from the evaluation to the same quiz, which is then evaluated
		// again.
		fire(frame, TrainerFrame.Actions.BACK_TO_QUIZ);
		await(frame, QuizDialog.class);
		onEdt(() -> click(button(dialog, "QUIZ_BUTTON_EVALUATION")));
		await(frame, EvaluationDialog.class);
		fire(frame, TrainerFrame.Actions.REPEAT_INCORRECT);
		clickDialogButton(TrainerTextResources.getString("BUTTON_YES"));
		// Waits for a quiz object other than the old one. The repeat holds only the wrong
		// question, and the history still has a single entry.
		GaldalioQuiz repeat = await(() -> model.getSelectedQuestions() != quiz ? model.getSelectedQuestions() : null);
		assertEquals(Set.of(wrong.getId()), ids(repeat));
		assertEquals(1, onEdt(model::getHistoryItemsMc).size());
	}

	// ------------------------------------------------------------------

	private Question question(int id) {
		return FrameTestSupport.question(model, id);
	}

	private static Set<Integer> ids(GaldalioQuiz quiz) throws Exception {
		// Reads the question list on the event thread and returns its ids as a set, so the order
		// is ignored.
		return onEdt(() -> FrameTestSupport.ids(quiz.getQuestions()));
	}

	/** Waits for the quiz dialog of a new quiz and returns the quiz. */
	private GaldalioQuiz awaitQuiz() throws Exception {
		// Waits for the quiz dialog before it reads the model's current quiz.
		await(frame, QuizDialog.class);
		return onEdt(model::getSelectedQuestions);
	}

	private QuizDialog quizDialog() throws Exception {
		return await(frame, QuizDialog.class);
	}

	private static JTextArea showNotes(QuizDialog dialog) throws Exception {
		// The notes toggle is found by its tooltip, and the first JTextArea that then appears in
		// the dialog is returned.
		String showNotes = TrainerTextResources.getString("QUIZ_SHOW_NOTES_TOOL_TIP");
		onEdt(() -> find(dialog, AbstractButton.class, b -> showNotes.equals(b.getToolTipText())).doClick());
		return await(() -> find(dialog, JTextArea.class, t -> true));
	}

	private GaldalioQuiz startCategoryQuiz(int categoryIndex) throws Exception {
		fire(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY);
		MCCategorySelectionDialog mc = await(frame, MCCategorySelectionDialog.class);
		onEdt(() -> find(mc, JList.class, l -> true).setSelectedIndex(categoryIndex));
		click(onEdt(() -> button(mc, "SELECTION_BUTTON_START")));
		return awaitQuiz();
	}

	private void startCardBoxQuiz(int level) throws Exception {
		Action action = FrameTestSupport.action(frame, TrainerFrame.Actions.START_CARD_BOX_QUIZ);
		// The level is put on the action under ACTION_CARD_BOX_LEVEL_KEY before the action fires,
		// so the action reads it from there.
		action.putValue(TrainerFrame.ACTION_CARD_BOX_LEVEL_KEY, level);
		fire(frame, TrainerFrame.Actions.START_CARD_BOX_QUIZ);
	}

	/** Leaves an unanswered quiz by its button, as no question asks for confirmation. */
	private void backToMain() throws Exception {
		fire(frame, TrainerFrame.Actions.BACK_TO_MAIN_DIALOG);
		// Waits for the main dialog, so the next fire starts from it.
		await(frame, MainDialogFx.class);
	}

	private static int correctChoice(Question q) {
		// The index of the lowest set bit is the first correct choice: bits 0b0100 give 2.
		return Integer.numberOfTrailingZeros(q.getCorrectAnswerBits());
	}

	private static int wrongChoice(Question q) {
		// Picks choice 0, or 1 when 0 is the first correct choice.
		return correctChoice(q) == 0 ? 1 : 0;
	}

	private void choose(int choice) throws Exception {
		QuizDialog dialog = quizDialog();
		onEdt(() -> {
			// Toggle buttons are collected depth-first in component order, and choice indexes that
			// list.
			MultipleChoicesPanel choices = find(dialog, MultipleChoicesPanel.class, p -> true);
			List<JToggleButton> toggles = new ArrayList<>();
			collect(choices, toggles);
			toggles.get(choice).doClick();
			// Returns null so the block runs as a callable.
			return null;
		});
	}

	private void answer(int choice) throws Exception {
		choose(choice);
		QuizDialog dialog = quizDialog();
		// Pressing the answer button after choosing turns the choice into the question's answer.
		onEdt(() -> button(dialog, "QUIZ_BUTTON_ANSWER_QUESTION").doClick());
	}

	private static void collect(Container root, List<JToggleButton> toggles) {
		for (Component c : root.getComponents()) {
			// A JToggleButton is also a Container, but the first branch catches it, so its
			// children are never searched.
			if (c instanceof JToggleButton)
				toggles.add((JToggleButton) c);
			else if (c instanceof Container)
				collect((Container) c, toggles);
		}
	}

	private static void keyAction(JTextArea area, int key, int modifiers) throws Exception {
		onEdt(() -> {
			// Takes the action bound to the keystroke in the area's input map and runs it
			// directly, so keyboard focus is not needed.
			Action action = (Action) area.getInputMap().get(KeyStroke.getKeyStroke(key, modifiers));
			action.actionPerformed(new java.awt.event.ActionEvent(area, java.awt.event.ActionEvent.ACTION_PERFORMED, null));
		});
	}

	private static void popUpOn(JList<?> list, int index) throws Exception {
		onEdt(() -> {
			Rectangle cell = list.getCellBounds(index, index);
			// A right-button press marked as pop-up trigger, 2 pixels inside the row, asks the
			// list for its context menu.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 2,
					cell.y + 2, 1, true, MouseEvent.BUTTON3));
		});
	}

	private static void clickMenuItem(String text) throws Exception {
		JMenuItem item = await(() -> {
			// Every showing window is searched, because the pop-up menu can sit in a window of its
			// own.
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					JMenuItem found = find(window, JMenuItem.class, m -> m.isShowing() && text.equals(m.getText()));
					if (found != null)
						return found;
				}
			}
			return null;
		});
		click(item);
	}
}
