package de.galdalio.trainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The intensive care unit is kept in the user database: it survives a restart without taking the
 * note or card box level of a question along, and it enables only the ICU quiz of its own kind.
 */
class IcuPersistenceTest {

	@Test
	void icuSurvivesARestartApartFromNotesAndLevelsAndEnablesOnlyItsKindOfQuiz() throws Exception {
		TrainerModel model = FrameTestSupport.newQuietModel();
		File appDir = GaldalioGlobals.getApplicationDirectory();
		model.addQuestionToIcu(FrameTestSupport.question(model, 2001));
		model.addQuestionToIcu(FrameTestSupport.question(model, 1004));
		model.putNote(FrameTestSupport.question(model, 1004), "Metoprolol");
		model.setCardBoxLevel(FrameTestSupport.question(model, 1004), 2);
		model.removeQuestionFromIcu(FrameTestSupport.question(model, 1004));
		model.getStorage().closeDb();

		System.setProperty(GaldalioGlobals.APP_DIR_PROPERTY, appDir.getAbsolutePath());
		TrainerModel restarted = new TrainerModel();
		TrainerFrame frame = FrameTestSupport.startFrame(restarted);
		try {
			assertTrue(restarted.isInIntensiveCare(FrameTestSupport.question(restarted, 2001)));
			assertFalse(restarted.isInIntensiveCare(FrameTestSupport.question(restarted, 1004)));
			assertEquals("Metoprolol", restarted.getNote(FrameTestSupport.question(restarted, 1004)));
			assertEquals(2, restarted.getTrueCardBoxLevel(FrameTestSupport.question(restarted, 1004)));

			assertFalse(FrameTestSupport.onEdt(
					() -> FrameTestSupport.action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled()));
			assertTrue(FrameTestSupport.onEdt(
					() -> FrameTestSupport.action(frame, TrainerFrame.Actions.TEXT_INTENSIVE_CARE).isEnabled()));
		} finally {
			FrameTestSupport.close(frame, restarted);
		}
	}
}
