/*
 * Tests GaldalioQuiz on the sample question data from TrainerTestSupport.newModel(). They cover
 * tentative and handed-in responses in exam and practice mode, moving between open questions, the
 * time limits with the countdown clock, and writing quizzes to disk and reading them back into the
 * history. The expected counts come from that data: three questions in "Examen Herbst 2020", four
 * in "Pharmakologie" and four text questions. Each test closes its model's database when it is
 * done.
 */
package de.galdalio.trainer.quiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Category;
import com.jquizengine.questions.Exam;
import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.GaldalioGlobals;
import de.galdalio.trainer.TrainerModel;
import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.dialogs.history.HistoryItem;
import de.galdalio.trainer.dialogs.quiz.QuizTitleClock;
import de.galdalio.trainer.util.TrainerTextResources;

class GaldalioQuizTest {

	/**
	 * Returns answer bits that differ from the correct ones. It gives bit 2 (choice 1) when the
	 * correct mask is exactly 1 and bit 1 (choice 0) otherwise. For example, correct bits 4 give
	 * 1, and correct bits 1 give 2.
	 */
	private static int wrong(Question q) {
		return q.getCorrectAnswerBits() == 1 ? 2 : 1;
	}

	@Test
	void examChoicesStayTentativeUntilTheHandIn() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		QuestionPool pool = model.getMcQuestionsByExams().getQuestionPoolForExam(new Exam("Examen Herbst 2020"));
		GaldalioQuiz quiz = new GaldalioQuiz(pool, true);
		int[] changes = { 0 };
		// The count is kept in a one-element array because a lambda can only capture effectively
		// final locals.
		quiz.addObserver((o, arg) -> changes[0]++);
		Question first = quiz.getQuestion(0), second = quiz.getQuestion(1), third = quiz.getQuestion(2);

		// The true flag makes the choice tentative, so in exam mode it counts neither as answered
		// nor as correct until it is handed in.
		quiz.setResponse(first, first.getCorrectAnswerBits(), true);
		quiz.setResponse(second, wrong(second), true);
		assertEquals(0, quiz.getAnsweredQuestionCount());
		assertEquals(0, quiz.getCorrectAnswersCount());
		assertTrue(quiz.hasUnanswered(false));
		// While nothing is handed in, the share of correct answers is null rather than 0.
		assertNull(GaldalioQuizHelper.getCorrect(quiz));
		// in exam mode a question with a tentative choice is not open
		assertEquals(third, quiz.nextUnanswered());

		// Handing in counts the untouched third question as answered and incorrect too, which
		// gives 3 answered, 1 correct, 2 incorrect and a share of 1/3.
		quiz.commitAllTentativeResponses();
		assertEquals(3, quiz.getAnsweredQuestionCount());
		assertEquals(1, quiz.getCorrectAnswersCount());
		assertEquals(2, quiz.getIncorrectAnswersCount());
		assertEquals(Arrays.asList(second, third), quiz.getIncorrectAnsweredQuestions());
		assertFalse(quiz.hasUnanswered(false));
		assertEquals(1.0 / 3, GaldalioQuizHelper.getCorrect(quiz), 1e-9);
		assertEquals(1.0, GaldalioQuizHelper.getProgress(quiz), 1e-9);
		assertEquals("Examen Herbst 2020", GaldalioQuizHelper.getTitle(quiz));

		// a handed-in answer can't be changed
		quiz.setResponse(second, second.getCorrectAnswerBits(), false);
		// The final response to an already handed-in question leaves the correct count at 1. Only
		// a lower bound on observer notifications is checked, not an exact number.
		assertEquals(1, quiz.getCorrectAnswersCount());
		assertTrue(changes[0] >= 4);
		model.getStorage().closeDb();
	}

	@Test
	void practiceAnswersCountAtOnceAndNavigationFindsOpenQuestions() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		QuestionPool pool = model.getMcQuestionsByCategories().getQuestionPoolForCategory(new Category("Pharmakologie"));
		// false selects practice mode.
		GaldalioQuiz quiz = new GaldalioQuiz(pool, false);
		assertEquals(4, quiz.getQuestionCount());
		List<Question> q = quiz.getQuestions();

		// a tentative choice leaves the question open outside exam mode
		quiz.setResponse(q.get(0), q.get(0).getCorrectAnswerBits(), true);
		assertEquals(q.get(1), quiz.nextUnanswered());
		// The second call, with a wrong answer, changes nothing, so the first answer is kept. That
		// gives 1 answered and 1 correct, and with the tentative q0 not counted, a share of 1 of 4
		// = 0.25.
		quiz.setAnswersForCurrentQuestion(q.get(1).getCorrectAnswerBits());
		quiz.setAnswersForCurrentQuestion(wrong(q.get(1)));
		assertEquals(1, quiz.getAnsweredQuestionCount());
		assertEquals(1, quiz.getCorrectAnswersCount());
		assertEquals(0.25, GaldalioQuizHelper.getCorrect(quiz), 1e-9);

		// At the last question hasNext is false, and next() stays on q3 instead of wrapping.
		assertEquals(q.get(3), quiz.last());
		assertFalse(quiz.hasNext());
		assertEquals(q.get(3), quiz.next());
		assertEquals(q.get(2), quiz.previous());
		quiz.setAnswersForCurrentQuestion(wrong(q.get(2)));
		assertEquals(Arrays.asList(q.get(2)), quiz.getIncorrectAnsweredQuestions());

		// From q2 the search finds q3. From q3 it wraps to q0, which is still open because its
		// choice was tentative. previousUnanswered from q0 wraps back to q3.
		assertEquals(q.get(3), quiz.nextUnanswered());
		assertEquals(q.get(0), quiz.nextUnanswered());
		assertEquals(q.get(3), quiz.previousUnanswered());
		quiz.setAnswersForCurrentQuestion(q.get(3).getCorrectAnswerBits());
		quiz.first();
		quiz.setAnswersForCurrentQuestion(q.get(0).getCorrectAnswerBits());
		// With all four answered, nextUnanswered returns the current question q0 rather than null.
		// q0, q1 and q3 are correct and q2 is incorrect, giving 3 and 1.
		assertFalse(quiz.hasUnanswered());
		assertEquals(q.get(0), quiz.nextUnanswered());
		assertEquals(3, quiz.getCorrectAnswersCount());
		assertEquals(1, quiz.getIncorrectAnswersCount());
		model.getStorage().closeDb();
	}

	@Test
	void timeLimitIsThePerQuestionLimitTimesTheQuestionCount() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		GaldalioQuiz quiz = new GaldalioQuiz(model.getMcQuestionsByExams().getQuestionPoolForExam(new Exam("Examen Herbst 2020")), true);
		long limit = model.getConfig().getLong("questionTimeLimit");
		// The exam has three questions, so the quiz limit is three times the per-question limit
		// read from the config.
		assertEquals(3 * limit, quiz.getQuizTimeLimit(limit));

		// the countdown clock of the exam, as QuizDialog sets it up
		JLabel label = new JLabel();
		// Invoking the first action listener directly updates the label at once, without waiting
		// for the clock to fire.
		QuizTitleClock clock = new QuizTitleClock(500, quiz, label, "Zeit ", "", limit, true);
		quiz.getStopwatch().startQuestionTimeTracking();
		Thread.sleep(30);
		clock.getActionListeners()[0].actionPerformed(null);
		// After about 30 ms the display still reads the full 06:00 for the three questions.
		assertEquals("Zeit 06:00", label.getText());
		assertFalse(quiz.isQuizTimeLimitExceeded(limit));
		assertFalse(quiz.isQuestionsTimeLimitExceeded(limit, true));

		// past a limit of 1 ms a question the clock blinks
		assertTrue(quiz.isQuizTimeLimitExceeded(1));
		assertTrue(quiz.isQuestionsTimeLimitExceeded(1, true));
		QuizTitleClock blinking = new QuizTitleClock(500, quiz, label, "Zeit ", "", 1, true);
		blinking.getActionListeners()[0].actionPerformed(null);
		// Past the limit, this tick blanks the time and leaves only the prefix "Zeit ".
		assertEquals("Zeit ", label.getText());

		// the time taken is booked to the answered question
		quiz.setAnswersForCurrentQuestion(1);
		// Answering books the elapsed time, at least the 30 ms slept, to question 0 and stops the
		// stopwatch.
		assertTrue(quiz.getResponse(quiz.getQuestion(0)).getTimeTaken() >= 30);
		assertFalse(quiz.getStopwatch().isRunning());
		model.getStorage().closeDb();
	}

	@Test
	void savedQuizzesAreReadBackIntoTheHistoryAfterARestart() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		// The third argument is the card box level, which is read back as 2 with
		// isCardBoxSelection true.
		GaldalioQuiz cardBoxQuiz = new GaldalioQuiz(model.getMcQuestionsByExams().getQuestionPoolForExam(new Exam("Examen Herbst 2020")), false, 2);
		cardBoxQuiz.setAnswersForCurrentQuestion(cardBoxQuiz.getQuestion(0).getCorrectAnswerBits());
		cardBoxQuiz.next();
		cardBoxQuiz.setAnswersForCurrentQuestion(wrong(cardBoxQuiz.getQuestion(1)));
		model.writeQuizToDisk(cardBoxQuiz);
		// A quiz of all text questions goes to the text history, not the mc one.
		model.writeQuizToDisk(new GaldalioQuiz(model.getAllTextQuestions(), false));

		// a file that can't be read is left out of the history
		Files.write(new File(GaldalioGlobals.getApplicationDirectory(), "history/mc/quiz_0.bin").toPath(), new byte[] { 1, 2, 3 });
		// After the restart the mc history holds just one item, so the three-byte file that can't
		// be read is skipped instead of failing the load.
		TrainerModel restarted = TrainerTestSupport.restart(model);
		List<HistoryItem> items = restarted.getHistoryItemsMc();
		assertEquals(1, items.size());
		GaldalioQuiz read = items.get(0).getQuiz();
		assertEquals(cardBoxQuiz.getQuestions(), read.getQuestions());
		assertEquals(1, read.getIndex());
		assertTrue(read.isCardBoxSelection());
		assertEquals(2, read.cardBoxLevel());
		assertEquals(2, read.getAnsweredQuestionCount());
		assertEquals(Arrays.asList(read.getQuestion(1)), read.getIncorrectAnsweredQuestions());
		// The card box title shows the level plus one: level 2 becomes "… 3".
		assertEquals(TrainerTextResources.getString("QUIZ_TITLE_CARD_BOX") + " 3", GaldalioQuizHelper.getTitle(read));
		// a resumed quiz is written back to its own file
		restarted.writeQuizToDisk(read);
		assertEquals(1, restarted.getHistoryItemsMc().size());
		GaldalioQuiz text = restarted.getHistoryItemsText().get(0).getQuiz();
		assertTrue(text.containsOnlyTextQuestions());
		assertEquals(4, text.getQuestionCount());
		restarted.getStorage().closeDb();
	}
}
