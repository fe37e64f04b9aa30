package de.galdalio.trainer;

import static de.galdalio.trainer.TrainerFrameTestSupport.await;
import static de.galdalio.trainer.TrainerFrameTestSupport.clickDialogButton;
import static de.galdalio.trainer.TrainerFrameTestSupport.find;
import static de.galdalio.trainer.TrainerFrameTestSupport.onEdt;
import static de.galdalio.trainer.TrainerFrameTestSupport.shownDialogs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.dialogs.MainDialogFx;
import de.galdalio.trainer.util.TrainerTextResources;

class TrainerFrameStartTest {

	@Test
	void refusesAWrongKeyGoesOnAsDemoAndEndsTheQueueWithTheTutorialTip() throws Exception {
		TrainerModel model = TrainerFrameTestSupport.newQuietModel();
		model.getSettings().setBooleanValue("showTutorialOnStartup", true);
		TrainerFrame frame = TrainerFrameTestSupport.showFrame(model);
		try {
			JFormattedTextField keyField = await(() -> shownDialogs().isEmpty() ? null
					: find(shownDialogs().get(0), JFormattedTextField.class, f -> true));
			onEdt(() -> keyField.setText("ABCD-EF12-3456-7890-ABCD-EF12-3456-7890"));
			clickDialogButton(TrainerTextResources.getString("LICENCE_BUTTON_OK"));

			// asked again, now for the refused key, which can be reset
			String reset = TrainerTextResources.getString("LICENCE_BUTTON_RESET");
			await(() -> shownDialogs().stream().anyMatch(d -> find(d, AbstractButton.class, b -> reset.equals(b.getText())) != null));
			clickDialogButton(TrainerTextResources.getString("LICENCE_BUTTON_DEMO"));

			// registration, data, news and update checks pass in demo mode; the tutorial tip ends the queue
			String tutorial = TrainerTextResources.getString("TUTORIAL_TITLE");
			JDialog tip = await(() -> shownDialogs().stream().filter(d -> tutorial.equals(d.getTitle())).findFirst().orElse(null));
			assertNotNull(tip);
			clickDialogButton(TrainerTextResources.getString("TUTORIAL_BUTTON_CLOSE"));
			TrainerFrameTestSupport.awaitNoDialog();

			assertTrue(GaldalioGlobals.isDemo());
			assertTrue(frame.getTitle().endsWith(TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_DEMO")));
			assertNotNull(TrainerFrameTestSupport.find(frame, MainDialogFx.class));
			assertEquals(true, TrainerFrameTestSupport.action(frame, TrainerFrame.Actions.WRITTEN_BY_CATEGORY).isEnabled());
		} finally {
			TrainerFrameTestSupport.close(frame, model);
		}
	}
}
