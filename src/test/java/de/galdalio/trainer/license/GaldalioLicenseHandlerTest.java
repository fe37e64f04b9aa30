package de.galdalio.trainer.license;

import static de.galdalio.trainer.FrameTestSupport.button;
import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.TrainerTestSupport;
import de.galdalio.trainer.util.TrainerTextResources;

class GaldalioLicenseHandlerTest {

	@Test
	void startupPromptRefusesAWrongKeyAndGoesOnWithDemo() throws Exception {
		TrainerTestSupport.freshApplicationDirectory();
		GaldalioLicenseHandler handler = GaldalioLicenseHandler.getInstance();
		CountDownLatch goesOn = new CountDownLatch(1);

		handler.askForLicenseKey(null, goesOn::countDown);
		JDialog prompt = waitForWindow(JDialog.class, GaldalioLicenseHandlerTest::isLicencePrompt);
		assertFalse(hasResetButton(prompt));
		onEdt(() -> {
			findAll(prompt.getContentPane(), JFormattedTextField.class).get(0).setText("ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ-ZZZZ");
			button(prompt.getContentPane(), "LICENCE_BUTTON_OK").doClick();
		});

		// refused: asked again, now with the wrong key shown and a reset button
		JDialog again = waitForWindow(JDialog.class, d -> d != prompt && isLicencePrompt(d));
		assertTrue(hasResetButton(again));
		assertEquals(1, goesOn.getCount());
		assertFalse(handler.hasValidLicence());

		onEdt(() -> button(again.getContentPane(), "LICENCE_BUTTON_DEMO").doClick());
		assertTrue(goesOn.await(10, TimeUnit.SECONDS));
		assertFalse(handler.hasValidLicence());
	}

	@Test
	void debugEntryChecksItsDummyKeyAndEnds() throws Exception {
		TrainerTestSupport.freshApplicationDirectory();
		GaldalioLicenseHandler.main(new String[0]);
		assertFalse(GaldalioLicenseHandler.getInstance().hasValidLicence());
	}

	private static boolean hasResetButton(JDialog dialog) {
		String reset = TrainerTextResources.getString("LICENCE_BUTTON_RESET");
		return findAll(dialog.getContentPane(), AbstractButton.class).stream().anyMatch(b -> reset.equals(b.getText()));
	}

	private static boolean isLicencePrompt(JDialog dialog) {
		return TrainerTextResources.getString("LICENCE_DIALOG_TITLE").equals(dialog.getTitle())
				&& !findAll(dialog.getContentPane(), JFormattedTextField.class).isEmpty();
	}
}
