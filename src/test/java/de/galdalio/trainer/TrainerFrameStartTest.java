/*
 * Runs the start of TrainerFrame from start to finish. With no key stored and the tutorial flag
 * on, the test types a key, sees the licence prompt come back for that refused key, chooses demo
 * mode and closes the tutorial tip. It then checks that demo mode shows in the globals and in the
 * title suffix, that the main dialog is present, and that the written-by-category action is
 * enabled. Dialogs are found by their localized titles and button texts through FrameTestSupport.
 * The frame and model are closed in finally, whatever the outcome.
 */
package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.await;
import static de.galdalio.trainer.FrameTestSupport.clickDialogButton;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.find;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.dialogs.MainDialogFx;
import de.galdalio.trainer.license.GaldalioLicenseHandler;
import de.galdalio.trainer.util.TrainerTextResources;

class TrainerFrameStartTest {

	@Test
	void refusesAWrongKeyGoesOnAsDemoAndEndsTheQueueWithTheTutorialTip() throws Exception {
		TrainerModel model = FrameTestSupport.newQuietModel();
		// The flag is set before showFrame, so the tutorial tip is part of the start-up queue this
		// test walks through.
		model.getSettings().setBooleanValue("showTutorialOnStartup", true);
		TrainerFrame frame = FrameTestSupport.showFrame(model);
		try {
			// no key stored yet, so nothing to reset
			String reset = TrainerTextResources.getString("LICENCE_BUTTON_RESET");
			JDialog prompt = dialog(TrainerTextResources.getString("LICENCE_DIALOG_TITLE"));
			// The button text is read once from the resources and compared, so the lookup works in
			// whatever language TrainerTextResources loads.
			assertNull(onEdt(() -> find(prompt, AbstractButton.class, b -> reset.equals(b.getText()))));
			// The key goes into the first formatted field of the prompt, set on the event thread
			// like every other Swing access here.
			onEdt(() -> find(prompt, JFormattedTextField.class, f -> true).setText("ABCD-EF12-3456-7890-ABCD-EF12-3456-7890"));
			clickDialogButton(TrainerTextResources.getString("LICENCE_BUTTON_OK"));

			// asked again, now for the refused key, which can be reset
			await(() -> shown(JDialog.class).stream().anyMatch(d -> find(d, AbstractButton.class, b -> reset.equals(b.getText())) != null));
			// Entering the key did not give a valid licence.
			assertFalse(GaldalioLicenseHandler.getInstance().hasValidLicence());
			clickDialogButton(TrainerTextResources.getString("LICENCE_BUTTON_DEMO"));

			// registration, data, news and update checks pass in demo mode; the tutorial tip ends the queue
			dialog(TrainerTextResources.getString("TUTORIAL_TITLE"));
			clickDialogButton(TrainerTextResources.getString("TUTORIAL_BUTTON_CLOSE"));
			// Waiting for no dialog at all confirms the tip was the last one queued before the
			// frame state is read.
			FrameTestSupport.awaitNoDialog();

			assertTrue(GaldalioGlobals.isDemo());
			assertTrue(frame.getTitle().endsWith(TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_DEMO")));
			assertNotNull(FrameTestSupport.await(frame, MainDialogFx.class));
			assertEquals(true, FrameTestSupport.action(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY).isEnabled());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the frame and the model's
			// database open for later tests.
			FrameTestSupport.close(frame, model);
		}
	}
}
