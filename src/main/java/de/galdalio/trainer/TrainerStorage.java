/*
 * Everything the trainer keeps on disk. The user database is the SQLite file "trainer.db" in the
 * application data directory, reached through the DataSource created here. The question pool is
 * read from data/data.bin in the working directory (one serialized QuestionPool). The history
 * holds one serialized GaldalioQuiz per file in <appDir>/history/mc and <appDir>/history/text;
 * history items are read back from their files, and the history listeners hear of every write
 * and deletion. A backup is a folder in <appDir>/backups holding a copy of the database, the
 * history folders and backup.properties (title and creation time).
 */
package de.galdalio.trainer;

import com.jquizengine.questions.Question;
import com.jquizengine.questions.collection.ArrayListQuestionPool;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.dialogs.backup.TrainerBackup;
import de.galdalio.trainer.dialogs.history.HistoryItem;
import de.galdalio.trainer.exceptions.TrainerStorageException;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.quiz.QuizModel;
import de.jalmero.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.swing.SwingUtilities;

import org.javalite.activejdbc.Base;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConnection;
import org.sqlite.SQLiteDataSource;

public class TrainerStorage {

	public interface McHistoryChangedListener {
		void historyChanged();
	}

	public interface TextHistoryChangedListener {
		void historyChanged();
	}

	private static final String DB_FILE_NAME = "trainer.db";
	private static final String HISTORY_DIR_NAME = "history";
	private static final String HISTORY_MC_DIR_NAME = "mc";
	private static final String HISTORY_TEXT_DIR_NAME = "text";
	private static final String QUIZ_FILE_PREFIX = "quiz_";
	private static final String QUIZ_FILE_SUFFIX = ".bin";
	private static final String BACKUPS_DIR_NAME = "backups";
	private static final String BACKUP_INFO_FILE_NAME = "backup.properties";
	private static final String BACKUP_KEY_TITLE = "title";
	private static final String BACKUP_KEY_TIME = "time";

	/** Return code of the SQLite backup and restore functions on success. */
	private static final int SQLITE_OK = 0;

	private final File appDir;
	private final SQLiteDataSource dataSource;

	private final List<McHistoryChangedListener> mcHistoryChangedListeners = new ArrayList<>();
	private final List<TextHistoryChangedListener> textHistoryChangedListeners = new ArrayList<>();

	private List<HistoryItem> mcHistoryItems;
	private List<HistoryItem> textHistoryItems;

	/**
	 * The file each quiz that was written or read back belongs to, so that it is always written to
	 * the same file.
	 */
	private final Map<GaldalioQuiz, File> quizFiles = Collections.synchronizedMap(new IdentityHashMap<GaldalioQuiz, File>());

	/** The history file of each history item. */
	private final Map<HistoryItem, File> itemFiles = Collections.synchronizedMap(new IdentityHashMap<HistoryItem, File>());

	/** Plain text of each question (by id) for the search, built on first use. */
	private final Map<Integer, String> searchTexts = new HashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(TrainerStorage.class);

	public TrainerStorage() {
		appDir = GaldalioGlobals.getApplicationDirectory();

		dataSource = new SQLiteDataSource();
		dataSource.setUrl("jdbc:sqlite:" + getDbFile().getAbsolutePath());

		logger.info("User database: " + getDbFile().getAbsolutePath());
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	private File getDbFile() {
		return new File(appDir, DB_FILE_NAME);
	}

	/**
	 * Closes the database connection of the calling thread, if one is open. All other access opens
	 * its connection for the time of one call only.
	 */
	public void closeDb() {
		if (Base.hasConnection())
			Base.close();

		logger.info("Database closed.");
	}

	// ------------------------------------------------------------------
	// Questions

	/**
	 * Reads the question pool from data/data.bin in the working directory. Without that file, or
	 * if it can't be read, the pool is empty.
	 */
	public QuestionPool loadQuestionPool() {
		File dataFile = new File(new File(System.getProperty("user.dir"), "data"), "data.bin");

		if (dataFile.exists()) {
			try {
				QuestionPool pool = (QuestionPool) Util.readObjectFromFile(dataFile);
				logger.info("Loaded " + pool.getQuestionCount() + " questions from " + dataFile.getAbsolutePath());
				return pool;

			} catch (IOException | ClassNotFoundException | ClassCastException ex) {
				logger.error("Could not read question data from " + dataFile.getAbsolutePath() + "!", ex);
			}
		} else {
			logger.info("No question data found at " + dataFile.getAbsolutePath());
		}

		return new ArrayListQuestionPool(new ArrayList<Question>());
	}

	/**
	 * @return a new pool with the questions of the given pool whose title, text, answers or
	 *         comment contain every word of the search string, ignoring case and HTML markup
	 */
	public synchronized QuestionPool searchQuestions(QuestionPool questions, String searchString) throws TrainerStorageException {
		String[] words = (searchString == null ? "" : searchString).toLowerCase(Locale.GERMAN).trim().split("\\s+");

		List<Question> found = new ArrayList<>();
		try {
			for (Question question : questions.getQuestions()) {
				String text = getSearchText(question);

				boolean matches = true;
				for (String word : words) {
					if (!text.contains(word)) {
						matches = false;
						break;
					}
				}
				if (matches)
					found.add(question);
			}
		} catch (RuntimeException ex) {
			logger.error("Error while searching for '" + searchString + "'!", ex);
			throw new TrainerStorageException();
		}

		QuestionPool result = questions.getEmptyQuestionPool();
		result.addAllQuestions(found);
		return result;
	}

	private String getSearchText(Question question) {
		String text = searchTexts.get(question.getId());
		if (text == null) {
			StringBuilder sb = new StringBuilder();
			appendPlainText(sb, question.getTitle());
			appendPlainText(sb, question.getText());
			if (question.getAnswers() != null) {
				for (String answer : question.getAnswers())
					appendPlainText(sb, answer);
			}
			if (question.getCombiAnswers() != null) {
				for (String answer : question.getCombiAnswers())
					appendPlainText(sb, answer);
			}
			appendPlainText(sb, question.getComment());

			text = sb.toString().toLowerCase(Locale.GERMAN);
			searchTexts.put(question.getId(), text);
		}
		return text;
	}

	private static void appendPlainText(StringBuilder sb, String html) {
		if (html == null)
			return;

		sb.append(Jsoup.parse(html).text()).append('\n');
	}

	// ------------------------------------------------------------------
	// History

	public void addMcHistoryChangedListener(McHistoryChangedListener listener) {
		mcHistoryChangedListeners.add(listener);
	}

	public void addTextHistoryChangedListener(TextHistoryChangedListener listener) {
		textHistoryChangedListeners.add(listener);
	}

	private File getHistoryDir(boolean text) {
		return new File(new File(appDir, HISTORY_DIR_NAME), text ? HISTORY_TEXT_DIR_NAME : HISTORY_MC_DIR_NAME);
	}

	/**
	 * Writes the quiz into its history file (a new one for a quiz not written or read before),
	 * reads it back into the history and tells the history listeners.
	 */
	public synchronized void writeQuiz(GaldalioQuiz quiz, QuestionPool questions) throws TrainerStorageException {
		boolean text = quiz.containsOnlyTextQuestions();

		File file = quizFiles.get(quiz);
		if (file == null) {
			File dir = getHistoryDir(text);
			if (!dir.exists() && !dir.mkdirs()) {
				logger.error("Could not create history directory " + dir.getAbsolutePath());
				throw new TrainerStorageException();
			}

			long name = System.currentTimeMillis();
			do {
				file = new File(dir, QUIZ_FILE_PREFIX + name++ + QUIZ_FILE_SUFFIX);
			} while (file.exists());

			quizFiles.put(quiz, file);
		}

		try {
			Util.writeObjectToFile(quiz, file);

		} catch (IOException ex) {
			logger.error("Could not write quiz to " + file.getAbsolutePath() + "!", ex);
			throw new TrainerStorageException();
		}

		List<HistoryItem> items = getHistoryItems(text, questions);
		for (int i = 0; i < items.size(); i++) {
			if (file.equals(itemFiles.get(items.get(i)))) {
				itemFiles.remove(items.remove(i));
				break;
			}
		}

		HistoryItem item = readHistoryItem(file, text, questions);
		if (item != null)
			items.add(item);

		fireHistoryChanged(text);
	}

	/**
	 * @return the multiple choice quizzes in the history, read from their files on the first call
	 */
	public synchronized List<HistoryItem> getHistoryItemsMc(QuestionPool questions) {
		return getHistoryItems(false, questions);
	}

	/**
	 * @return the text quizzes in the history, read from their files on the first call
	 */
	public synchronized List<HistoryItem> getHistoryItemsText(QuestionPool questions) {
		return getHistoryItems(true, questions);
	}

	private List<HistoryItem> getHistoryItems(boolean text, QuestionPool questions) {
		if (text) {
			if (textHistoryItems == null)
				textHistoryItems = readHistoryItems(true, questions);
			return textHistoryItems;
		} else {
			if (mcHistoryItems == null)
				mcHistoryItems = readHistoryItems(false, questions);
			return mcHistoryItems;
		}
	}

	private List<HistoryItem> readHistoryItems(boolean text, QuestionPool questions) {
		List<HistoryItem> items = new ArrayList<>();

		File[] files = getHistoryDir(text).listFiles((dir, name) -> name.startsWith(QUIZ_FILE_PREFIX) && name.endsWith(QUIZ_FILE_SUFFIX));
		if (files == null)
			return items;

		Arrays.sort(files);
		for (File file : files) {
			HistoryItem item = readHistoryItem(file, text, questions);
			if (item != null)
				items.add(item);
		}

		logger.info("Read " + items.size() + (text ? " text" : " multiple choice") + " quizzes from the history.");
		return items;
	}

	private HistoryItem readHistoryItem(final File file, final boolean text, QuestionPool questions) {
		final GaldalioQuiz quiz;
		try {
			quiz = QuizModel.loadQuizFromFile(file, questions);

		} catch (IOException | ClassNotFoundException | ClassCastException | CloneNotSupportedException ex) {
			logger.error("Could not read quiz from " + file.getAbsolutePath() + "!", ex);
			return null;
		}

		quizFiles.put(quiz, file);

		final HistoryItem item = new HistoryItem(quiz);
		item.setDeleteAction(() -> deleteHistoryItem(item, file, text));
		itemFiles.put(item, file);
		return item;
	}

	private synchronized void deleteHistoryItem(HistoryItem item, File file, boolean text) {
		if (file.exists() && !file.delete()) {
			logger.error("Could not delete quiz file " + file.getAbsolutePath());
			return;
		}

		quizFiles.values().removeAll(Collections.singleton(file));
		itemFiles.remove(item);

		List<HistoryItem> items = text ? textHistoryItems : mcHistoryItems;
		if (items != null)
			items.remove(item);

		fireHistoryChanged(text);
	}

	private void fireHistoryChanged(final boolean text) {
		Runnable notification = () -> {
			if (text) {
				for (TextHistoryChangedListener listener : new ArrayList<>(textHistoryChangedListeners))
					listener.historyChanged();
			} else {
				for (McHistoryChangedListener listener : new ArrayList<>(mcHistoryChangedListeners))
					listener.historyChanged();
			}
		};

		// The listeners update Swing tables.
		if (SwingUtilities.isEventDispatchThread())
			notification.run();
		else
			SwingUtilities.invokeLater(notification);
	}

	// ------------------------------------------------------------------
	// Backups

	private File getBackupsDir() {
		return new File(appDir, BACKUPS_DIR_NAME);
	}

	/**
	 * Creates a backup folder with a copy of the database and the history.
	 */
	public synchronized void backupUserData(String title) throws TrainerStorageException {
		long time = System.currentTimeMillis();

		File backupDir;
		long name = time;
		do {
			backupDir = new File(getBackupsDir(), Long.toString(name++));
		} while (backupDir.exists());

		if (!backupDir.mkdirs()) {
			logger.error("Could not create backup directory " + backupDir.getAbsolutePath());
			throw new TrainerStorageException();
		}

		try {
			logger.info("Creating backup in " + backupDir.getAbsolutePath());

			try (Connection connection = dataSource.getConnection()) {
				int rc = connection.unwrap(SQLiteConnection.class).getDatabase()
						.backup("main", new File(backupDir, DB_FILE_NAME).getAbsolutePath(), null);
				if (rc != SQLITE_OK)
					throw new SQLException("Database backup failed with code " + rc);
			}

			copyHistoryDir(getHistoryDir(false), new File(new File(backupDir, HISTORY_DIR_NAME), HISTORY_MC_DIR_NAME));
			copyHistoryDir(getHistoryDir(true), new File(new File(backupDir, HISTORY_DIR_NAME), HISTORY_TEXT_DIR_NAME));

			Properties info = new Properties();
			info.setProperty(BACKUP_KEY_TITLE, title == null ? "" : title);
			info.setProperty(BACKUP_KEY_TIME, Long.toString(time));
			try (FileOutputStream out = new FileOutputStream(new File(backupDir, BACKUP_INFO_FILE_NAME))) {
				info.store(out, null);
			}

		} catch (IOException | SQLException ex) {
			logger.error("Could not create backup in " + backupDir.getAbsolutePath() + "!", ex);
			throw new TrainerStorageException();
		}
	}

	/**
	 * @return the backups in the backups folder, newest first
	 */
	public TrainerBackup[] readBackups() throws TrainerStorageException {
		List<TrainerBackup> backups = new ArrayList<>();

		File[] dirs = getBackupsDir().listFiles(File::isDirectory);
		if (dirs != null) {
			for (File dir : dirs) {
				File infoFile = new File(dir, BACKUP_INFO_FILE_NAME);
				if (!infoFile.exists())
					continue;

				Properties info = new Properties();
				try (FileInputStream in = new FileInputStream(infoFile)) {
					info.load(in);
					long time = Long.parseLong(info.getProperty(BACKUP_KEY_TIME));
					boolean dbBackup = new File(dir, DB_FILE_NAME).exists();

					backups.add(new TrainerBackup(info.getProperty(BACKUP_KEY_TITLE), time, dir, dbBackup, false));

				} catch (IOException | NumberFormatException ex) {
					logger.error("Could not read backup information " + infoFile.getAbsolutePath() + "!", ex);
					throw new TrainerStorageException();
				}
			}
		}

		backups.sort((one, two) -> Long.compare(two.getTime(), one.getTime()));
		return backups.toArray(new TrainerBackup[0]);
	}

	/**
	 * Replaces the database content and the history with those of the backup and tells the history
	 * listeners.
	 */
	public synchronized void restoreBackup(TrainerBackup backup, QuestionPool questions) throws TrainerStorageException {
		File backupDir = backup.getBackupDir();
		logger.info("Restoring backup from " + backupDir.getAbsolutePath());

		try {
			if (backup.isDbBackup()) {
				try (Connection connection = dataSource.getConnection()) {
					int rc = connection.unwrap(SQLiteConnection.class).getDatabase()
							.restore("main", new File(backupDir, DB_FILE_NAME).getAbsolutePath(), null);
					if (rc != SQLITE_OK)
						throw new SQLException("Database restore failed with code " + rc);
				}
			}

			replaceHistoryDir(new File(new File(backupDir, HISTORY_DIR_NAME), HISTORY_MC_DIR_NAME), getHistoryDir(false));
			replaceHistoryDir(new File(new File(backupDir, HISTORY_DIR_NAME), HISTORY_TEXT_DIR_NAME), getHistoryDir(true));

		} catch (IOException | SQLException ex) {
			logger.error("Could not restore backup from " + backupDir.getAbsolutePath() + "!", ex);
			throw new TrainerStorageException();

		} finally {
			quizFiles.clear();
			itemFiles.clear();
			mcHistoryItems = readHistoryItems(false, questions);
			textHistoryItems = readHistoryItems(true, questions);

			fireHistoryChanged(false);
			fireHistoryChanged(true);
		}
	}

	private static void copyHistoryDir(File source, File target) throws IOException {
		if (!target.exists() && !target.mkdirs())
			throw new IOException("Could not create directory " + target.getAbsolutePath());

		if (source.isDirectory())
			Util.copyAllFiles(source, target, false);
	}

	private static void replaceHistoryDir(File source, File target) throws IOException {
		if (target.isDirectory())
			Util.deleteAllFiles(target, false);

		copyHistoryDir(source, target);
	}

	// ------------------------------------------------------------------
	// Settings

	/**
	 * @return the default values of all settings that are read as a Config (preferences dialog,
	 *         tutorial, card box warnings, help messages)
	 */
	public static Properties loadOldPropertiesDefaults() {
		Properties defaults = new Properties();
		defaults.setProperty("justifyText", "true");
		defaults.setProperty("startMaximized", "false");
		defaults.setProperty("update", "false");
		defaults.setProperty("questionCommentFontSize", "-1");
		defaults.setProperty("answersFontSize", "-1");
		defaults.setProperty("evaluationFontSize", "-1");
		defaults.setProperty("maxCardBoxLevel", "4");
		defaults.setProperty("cardBoxActive", "true");
		defaults.setProperty("defaultCardBoxLevel", "0");
		defaults.setProperty("useUnansweredQuestionsForCardBox", "false");
		defaults.setProperty("useExternalImageViewer", "false");
		defaults.setProperty("useExternalAudioPlayer", "false");
		defaults.setProperty("showCategorySelectionMCExplanationMessage", "true");
		defaults.setProperty("showCategorySelectionTextExplanationMessage", "true");
		defaults.setProperty("showExamSelectionExplanationMessage", "true");
		defaults.setProperty("showICUSelectionExplanationMessage", "true");
		defaults.setProperty("showICUExplanationMessage", "true");
		defaults.setProperty("showNotesExplanationMessage", "true");
		defaults.setProperty("showExamModeExplanationMessage", "true");
		defaults.setProperty("showICUFilterExplanationMessage", "true");
		defaults.setProperty("showUnansweredFilterExplanationMessage", "true");
		defaults.setProperty("showCardBoxFilterExplanationMessage", "true");
		defaults.setProperty("showTextSearchExplanationMessage", "true");
		defaults.setProperty("showHistoryExplanationMessage", "true");
		defaults.setProperty("showOnlineGameSignupExplanationMessage", "true");
		defaults.setProperty("showTutorialOnStartup", "true");
		defaults.setProperty("showGaldalioNewsOnStartup", "true");
		return defaults;
	}
}
