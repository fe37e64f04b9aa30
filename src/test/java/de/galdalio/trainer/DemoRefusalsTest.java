package de.galdalio.trainer;

import static de.galdalio.trainer.GuiTestSupport.findAll;
import static de.galdalio.trainer.GuiTestSupport.fromEdt;
import static de.galdalio.trainer.GuiTestSupport.onEdt;
import static de.galdalio.trainer.GuiTestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.util.TrainerTextResources;

class DemoRefusalsTest {

	@Test
	void updateCheckAndLicenceDeletionShowTheNotInDemoMessage() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		TrainerFrame frame = fromEdt(() -> new TrainerFrame(null, model));
		onEdt(frame::buildInterface);
		try {
			assertTrue(GaldalioGlobals.isDemo());
			for (String item : new String[] { "MENU_ITEM_CHECK_FOR_LATEST_VERSION", "MENU_ITEM_DELETE_LICENSE" }) {
				String text = TrainerTextResources.getString(item);
				onEdt(() -> menuItem(frame, text).doClick());
				JDialog refusal = waitForWindow(JDialog.class,
						d -> TrainerTextResources.getString("NOT_IN_DEMO_TITLE").equals(d.getTitle()));
				onEdt(refusal::dispose);
			}
		} finally {
			onEdt(frame::dispose);
			model.getStorage().closeDb();
		}
	}

	private static JMenuItem menuItem(TrainerFrame frame, String text) {
		for (JMenu menu : findAll(frame.getJMenuBar(), JMenu.class))
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
					return menu.getItem(i);
		throw new AssertionError("No menu item '" + text + "'");
	}
}
