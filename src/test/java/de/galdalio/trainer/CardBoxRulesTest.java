package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.await;
import static de.galdalio.trainer.FrameTestSupport.button;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.dialogs.quiz.QuizDialog;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerTextResources;

/**
 * The card box (Leitner) rules the quiz and the compartments rest on: where an unanswered
 * question is, how an answer moves a question, and what the last compartment (the archive) holds.
 */
class CardBoxRulesTest {

	@Test
	void questionsClimbOneCompartmentAtATimeAndStayInTheArchive() throws Exception {
		TrainerModel model = FrameTestSupport.newQuietModel();
		try {
			int archive = model.getSettings().getIntValue("maxCardBoxLevel");
			Question q = FrameTestSupport.question(model, 1001);

			// unanswered: in the default compartment, but counted there only when the setting says so
			assertEquals(0, model.getCardBoxLevel(q));
			assertEquals(0, model.getQuestionsForCardBoxLevel(0).getQuestionCount());
			model.getSettings().setBooleanValue("useUnansweredQuestionsForCardBox", true);
			assertEquals(model.getAllMcQuestions().getQuestions(), model.getQuestionsForCardBoxLevel(0).getQuestions());
			model.getSettings().setBooleanValue("useUnansweredQuestionsForCardBox", false);
			model.getSettings().setIntValue("defaultCardBoxLevel", 2);
			assertEquals(2, model.getCardBoxLevel(q));
			model.increaseCardBoxLevel(q);
			assertEquals(3, model.getTrueCardBoxLevel(q));

			model.increaseCardBoxLevel(q);
			model.increaseCardBoxLevel(q);
			assertEquals(archive, model.getTrueCardBoxLevel(q));
			assertTrue(model.getQuestionsForCardBoxLevel(archive).getQuestions().contains(q));

			// a level beyond the archive (from a box with more compartments) counts as the archive
			Question beyond = FrameTestSupport.question(model, 1002);
			model.setCardBoxLevel(beyond, archive + 2);
			assertEquals(archive, model.getCardBoxLevel(beyond));
			assertEquals(2, model.getQuestionsForCardBoxLevel(archive).getQuestionCount());
			assertEquals(0, model.getQuestionsForCardBoxLevel(archive - 1).getQuestionCount());
		} finally {
			model.getStorage().closeDb();
		}
	}

	@Test
	void aSolvedTextQuestionClimbsLikeACorrectAnswer() throws Exception {
		TrainerModel model = FrameTestSupport.newQuietModel();
		TrainerFrame frame = FrameTestSupport.startFrame(model);
		try {
			FrameTestSupport.fire(frame, TrainerFrame.Actions.TEXT_RANDOM_QUIZ);
			FrameTestSupport.clickDialogButton(TrainerTextResources.getString("BUTTON_OK"));
			QuizDialog dialog = await(frame, QuizDialog.class);
			GaldalioQuiz quiz = onEdt(model::getSelectedQuestions);
			onEdt(() -> button(dialog, "QUIZ_BUTTON_SOLVE_QUESTION").doClick());
			assertEquals(1, (int) onEdt(() -> model.getTrueCardBoxLevel(quiz.getCurrentQuestion())));
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}
}
