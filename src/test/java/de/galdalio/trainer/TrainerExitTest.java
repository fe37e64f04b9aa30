package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.gone;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.dialogs.history.HistoryItem;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerTextResources;

class TrainerExitTest {

	/**
	 * The trainer as a user runs it, in a process of its own (its exit ends the process): started by
	 * TrainerMain, licence prompt answered with Demo, start-up tip closed, a quiz begun and one
	 * question answered; closing the window is refused at the confirmation; a second quiz begun and
	 * Exit chosen from the File menu.
	 */
	public static final class Child {

		public static void main(String[] args) {
			try {
				TrainerMain.main(new String[0]);
				press(await(TrainerTextResources.getString("LICENCE_DIALOG_TITLE")), TrainerTextResources.getString("LICENCE_BUTTON_DEMO"));
				press(await(TrainerTextResources.getString("TUTORIAL_TITLE")), TrainerTextResources.getString("TUTORIAL_BUTTON_CLOSE"));

				TrainerFrame frame = onEdt(() -> {
					for (Frame f : Frame.getFrames())
						if (f instanceof TrainerFrame && f.isShowing())
							return (TrainerFrame) f;
					return null;
				});
				Field modelField = TrainerFrame.class.getDeclaredField("model");
				modelField.setAccessible(true);
				TrainerModel model = (TrainerModel) modelField.get(frame);
				onEdt(() -> {
					GaldalioQuiz quiz = new GaldalioQuiz(model.getAllMcQuestions(), false);
					model.setSelectedQuestions(quiz);
					quiz.setAnswersForCurrentQuestion(quiz.getQuestion(0).getCorrectAnswerBits());
				});

				String confirm = TrainerTextResources.getString("QUIZ_CONFIRM_EXIT_TITLE");
				SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
				press(dialog(confirm), "OptionPane.noButtonText");
				gone(confirm);
				System.out.println("still running after the refused close");

				// a new quiz, not answered yet: Exit asks nothing
				onEdt(() -> model.setSelectedQuestions(new GaldalioQuiz(model.getAllMcQuestions(), true)));
				click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_EXIT")));
				Thread.sleep(60000);
				System.exit(3);
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(2);
			}
		}

		/** @return the dialog with the title, waiting up to 45 s (the start takes a while) */
		private static JDialog await(String title) throws Exception {
			for (int i = 0;; i++) {
				try {
					return dialog(title);
				} catch (AssertionError e) {
					if (i == 2)
						throw e;
				}
			}
		}
	}

	@Test
	void exitSavesTheRunningQuizAndTheSettingsAndEndsTheProgram() throws Exception {
		File appDir = TrainerTestSupport.freshApplicationDirectory();
		FrameTestSupport.pointServersAtLoopback();
		File log = new File(appDir, "child.log");
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-D" + GaldalioGlobals.APP_DIR_PROPERTY + "=" + appDir.getAbsolutePath(),
				"-Dtrainer.newsFeedUrl=" + System.getProperty("trainer.newsFeedUrl"),
				"-Dtrainer.onlineGameServer=" + System.getProperty("trainer.onlineGameServer"),
				Child.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		if (!child.waitFor(120, TimeUnit.SECONDS)) {
			child.destroyForcibly();
			fail("The trainer did not end:\n" + Files.readString(log.toPath()));
		}
		String output = Files.readString(log.toPath());
		assertEquals(0, child.exitValue(), output);
		assertTrue(output.contains("still running after the refused close"), output);

		// both quizzes are in the history, the first with its answer, the settings of the exit are stored
		System.setProperty(GaldalioGlobals.APP_DIR_PROPERTY, appDir.getAbsolutePath());
		TrainerModel model = new TrainerModel();
		List<HistoryItem> history = model.getHistoryItemsMc();
		assertEquals(2, history.size());
		assertEquals(1, history.get(0).getQuiz().getAnsweredQuestionCount());
		assertTrue(history.get(1).getQuiz().isExamMode());
		assertTrue(model.getSettings().isValueSet("version"));
		assertEquals(System.getProperty("user.dir"), GaldalioGlobals.getInstallDir());
		model.getStorage().closeDb();
	}
}
