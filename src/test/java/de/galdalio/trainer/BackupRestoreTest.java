/*
 * Checks backing up and restoring user data, both through the File menu dialogs and through the
 * model directly. The first test makes an untitled and a titled backup from the frame, empties the
 * ICU and the MC history between them, restores the older one and checks the model and the frame's
 * ICU action. The second test deletes the database file from a backup, so that only the history is
 * restored. It also checks that a folder without backup information is skipped, while unreadable
 * backup information makes reading the backups throw.
 */
package de.galdalio.trainer;

import static de.galdalio.trainer.FrameTestSupport.action;
import static de.galdalio.trainer.FrameTestSupport.click;
import static de.galdalio.trainer.FrameTestSupport.dialog;
import static de.galdalio.trainer.FrameTestSupport.findAll;
import static de.galdalio.trainer.FrameTestSupport.flushEdt;
import static de.galdalio.trainer.FrameTestSupport.gone;
import static de.galdalio.trainer.FrameTestSupport.menuItem;
import static de.galdalio.trainer.FrameTestSupport.message;
import static de.galdalio.trainer.FrameTestSupport.newFrame;
import static de.galdalio.trainer.FrameTestSupport.onEdt;
import static de.galdalio.trainer.FrameTestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.jquizengine.questions.Question;

import de.galdalio.trainer.dialogs.backup.TrainerBackup;
import de.galdalio.trainer.exceptions.TrainerStorageException;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerTextResources;

class BackupRestoreTest {

	/**
	 * Dialog titles that the waits below match on, looked up once when the class loads.
	 */
	private static final String BACKUP = TrainerTextResources.getString("BACKUP_USER_DATA_TITLE");
	private static final String RESTORE = TrainerTextResources.getString("RESTORE_USER_DATA_TITLE");

	/** Makes a backup from the File menu with the given title (empty: none typed in). */
	private static void backup(TrainerFrame frame, String title) throws Exception {
		click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_BACKUP_USER_DATA")));
		JDialog ask = dialog(BACKUP);
		// The title goes into the dialog's first text field; the empty string leaves the backup
		// untitled, and the restore list then shows it under the default title.
		onEdt(() -> findAll(ask, JTextField.class).get(0).setText(title));
		press(ask, "OptionPane.okButtonText");
		// The success message has to be confirmed before the dialog goes away; waiting until it is
		// gone keeps a second backup's dialog apart from this one.
		press(message(BACKUP, TrainerTextResources.getString("BACKUP_USER_DATA_SUCCESS")), "OptionPane.okButtonText");
		gone(BACKUP);
	}

	@Test
	void backupsWithAndWithoutTitleAreListedNewestFirstAndTheChosenOneIsRestored() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		Question question = model.getAllMcQuestions().getQuestions().get(0);
		// With the question in intensive care and one MC quiz written to disk, the MC history has
		// one item, so the first backup holds both.
		model.addQuestionToIcu(question);
		model.writeQuizToDisk(new GaldalioQuiz(model.getAllMcQuestions(), false));
		TrainerFrame frame = newFrame(model);
		try {
			// The untitled backup is taken first; the ICU and the history are emptied before the
			// titled one, so the two backups differ.
			backup(frame, "");
			model.removeQuestionFromIcu(question);
			model.getHistoryItemsMc().get(0).delete();
			backup(frame, "Nach dem Leeren");

			click(menuItem(frame, TrainerTextResources.getString("MENU_ITEM_RESTORE_USER_DATA")));
			JDialog choose = dialog(RESTORE);
			JComboBox<?> backups = onEdt(() -> findAll(choose, JComboBox.class).get(0));
			// Two backups are listed, the later titled one first, so the list is newest first.
			assertEquals(2, (int) onEdt(backups::getItemCount));
			assertTrue(onEdt(() -> backups.getItemAt(0).toString()).startsWith("Nach dem Leeren ("));
			// The default title with an empty substitution gives the prefix of an untitled entry.
			String untitled = TrainerTextResources.getStringWithSubstitution("RESTORE_USER_DATA_DEFAULT_TITLE", "");
			assertTrue(onEdt(() -> backups.getItemAt(1).toString()).startsWith(untitled));
			// Index 1 is the older backup, made while the question was in the ICU and the history
			// had its item.
			onEdt(() -> backups.setSelectedIndex(1));
			press(choose, "OptionPane.okButtonText");
			press(message(RESTORE, "wiederhergestellt"), "OptionPane.okButtonText");

			assertTrue(model.isInIntensiveCare(question));
			assertEquals(1, model.getHistoryItemsMc().size());
			// Lets the updates queued by the restore run before the action's enabled state is
			// read.
			flushEdt();
			assertTrue(action(frame, TrainerFrame.Actions.MC_INTENSIVE_CARE).isEnabled());
		} finally {
			FrameTestSupport.close(frame, model);
		}
	}

	@Test
	void aBackupWithoutDatabaseRestoresTheHistoryOnlyAndBrokenBackupInformationIsRefused() throws Exception {
		TrainerModel model = TrainerTestSupport.newModel();
		Question question = model.getAllMcQuestions().getQuestions().get(0);
		model.writeQuizToDisk(new GaldalioQuiz(model.getAllMcQuestions(), false));
		// This is the only backup, so readBackups()[0] below is this one.
		model.backupUserData("Verlauf");
		File backupDir = model.readBackups()[0].getBackupDir();
		// Without its database file the backup no longer counts as a database backup.
		assertTrue(new File(backupDir, "trainer.db").delete());
		// a folder without backup information is no backup
		assertTrue(new File(GaldalioGlobals.getApplicationDirectory(), "backups/fremd").mkdirs());

		model.addQuestionToIcu(question);
		model.getHistoryItemsMc().get(0).delete();
		// The extra folder has no backup information, so still only one backup is read.
		TrainerBackup[] backups = model.readBackups();
		assertEquals(1, backups.length);
		assertFalse(backups[0].isDbBackup());
		// The ICU entry added after the backup survives the restore, while the deleted history
		// item comes back.
		model.restoreBackup(backups[0]);
		assertEquals(1, model.getHistoryItemsMc().size());
		assertTrue(model.isInIntensiveCare(question));

		// Backup information whose time can't be read makes readBackups throw instead of skipping
		// the backup.
		Files.writeString(new File(backupDir, "backup.properties").toPath(), "title=kaputt\ntime=gestern\n");
		assertThrows(TrainerStorageException.class, model::readBackups);
		// No frame was opened in this test, so only the database is closed.
		model.getStorage().closeDb();
	}
}
