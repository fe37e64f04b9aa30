package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.gone;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.message;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.press;
import static de.galdalio.trainer.FrameTestSupport.shows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import de.galdalio.trainer.util.TrainerTextResources;

class InfoMenuTest {

	@Test
	void tutorialAboutSupportAndLogFolderFromTheHelpMenu() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		// the log folder's menu item is there in the -dev and -beta modes only
		GaldalioGlobals.setDevMode(true);
		TrainerFrame frame;
		try {
			frame = newFrame(model);
		} finally {
			GaldalioGlobals.setDevMode(false);
		}
		try {
			// the tutorial's page, and no more tips at start-up
			click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_TUTORIAL")));
			JDialog tutorial = dialog(TrainerTextResources.getString("TUTORIAL_TITLE"));
			assertTrue(onEdt(() -> shows(tutorial, "Erste Schritte")));
			onEdt(() -> findAll(tutorial, JCheckBox.class).get(0).setSelected(false));
			press(tutorial, TrainerTextResources.getString("TUTORIAL_BUTTON_CLOSE"));
			gone(TrainerTextResources.getString("TUTORIAL_TITLE"));
			assertFalse(model.getSettings().getBooleanValue("showTutorialOnStartup"));

			// About names the demo
			click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_ABOUT")));
			JDialog about = dialog(TrainerTextResources.getString("ABOUT_DIALOG_TITLE"));
			assertTrue(onEdt(() -> shows(about, TrainerTextResources.getString("APPLICATION_TITLE_SUFFIX_DEMO"))));
			press(about, "OptionPane.okButtonText");
			gone(TrainerTextResources.getString("ABOUT_DIALOG_TITLE"));

			// Support: with no browser on the machine the program names the address itself
			String support = TrainerTextResources.getString("TECHNICAL_SUPPORT_TITLE");
			click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_TECHNICAL_SUPPORT")));
			press(dialog(support), "OptionPane.yesButtonText");
			String address = TrainerTextResources.getString("TECHNICAL_SUPPORT_URL");
			press(message(TrainerTextResources.getString("TECHNICAL_SUPPORT_FAILED_TITLE"), address), "OptionPane.okButtonText");
			gone(support);

			// the log folder in the application directory goes to the desktop, which may have no
			// program for it (a message the closing disposes)
			onEdt(() -> menuItem(frame, TrainerTextResources.getString("MENU_ITEM_OPEN_LOG_DIR")).doClick());
			assertTrue(new File(GaldalioGlobals.getApplicationDirectory(), "logs").isDirectory());
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}
}
