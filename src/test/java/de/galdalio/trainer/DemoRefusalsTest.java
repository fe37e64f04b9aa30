/*
 * Checks in demo mode that the menu items for the update check and for deleting the licence each
 * open a dialog with the not-in-demo title, closing it before the next item is tried.
 */
package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.util.TrainerTextResources;

class DemoRefusalsTest {

	@Test
	void updateCheckAndLicenceDeletionShowTheNotInDemoMessage() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = newFrame(model);
		try {
			// The refusal is expected only in demo mode, so the test first checks that it runs in
			// one.
			assertTrue(GaldalioGlobals.isDemo());
			for (String item : new String[] { "MENU_ITEM_CHECK_FOR_LATEST_VERSION", "MENU_ITEM_DELETE_LICENSE" }) {
				String text = TrainerTextResources.getString(item);
				onEdt(() -> menuItem(frame, text).doClick());
				JDialog refusal = dialog(TrainerTextResources.getString("NOT_IN_DEMO_TITLE"));
				// Disposing the refusal keeps the next item's dialog the only one with that title.
				onEdt(refusal::dispose);
			}
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}
}
