/*
 * The trainer's model, built once at start-up off the Swing thread. It owns the config (defaults
 * from the resource de/galdalio/trainer/resources/trainer.config, user copy "trainer.config" in the
 * application data directory), the storage with the user database, the settings, the help
 * registry, the question pools, the per-question attributes (card box, intensive care unit,
 * notes), the online game, the news read states, the selected quiz and the history and backups.
 *
 * A question counts as answered once it has a card box level: every answer given in a quiz sets
 * one, and resetting the card box makes all questions unanswered again.
 */
package de.galdalio.trainer;

import com.jquizengine.questions.Question;
import com.jquizengine.questions.TitledQuestionGroup;
import com.jquizengine.questions.collection.QuestionPool;

import de.galdalio.trainer.db.GaldalioNewsReadStatesModel;
import de.galdalio.trainer.db.QuestionAttributesModel;
import de.galdalio.trainer.db.SettingProperties;
import de.galdalio.trainer.db.TrainerOnlineGamePersistence;
import de.galdalio.trainer.db.TrainerSettingsModel;
import de.galdalio.trainer.dialogs.backup.TrainerBackup;
import de.galdalio.trainer.dialogs.history.HistoryItem;
import de.galdalio.trainer.exceptions.TrainerStorageException;
import de.galdalio.trainer.onlinegame.OnlineGameMain;
import de.galdalio.trainer.quiz.GaldalioQuiz;
import de.galdalio.trainer.util.TrainerTextResources;
import de.jalmero.help.HelpRegistry;
import de.jalmero.util.config.Config;
import de.jalmero.util.config.ConfigFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainerModel {

	public interface NewQuizPreparedListener {
		void newQuizPrepared(GaldalioQuiz quiz);
	}

	private static final String CONFIG_FILE_NAME = "trainer.config";
	private static final String CONFIG_DEFAULTS_PATH = "de/galdalio/trainer/resources/trainer.config";

	private final Config config;
	private final TrainerStorage storage;
	private final TrainerSettingsModel settings;
	private final QuestionAttributesModel questionAttributes;
	private final GaldalioNewsReadStatesModel galdalioNewsReadStates;
	private final OnlineGameMain onlineGame;
	private final HelpRegistry helpRegistry;

	private final QuestionPool allQuestions;
	private final QuestionPool allMcQuestions;
	private final QuestionPool allTextQuestions;
	private final QuestionPool mcQuestionsByCategories;
	private final QuestionPool mcQuestionsByExams;
	private final QuestionPool textQuestionsByCategories;
	private final QuestionPool textQuestionsByExams;
	private final Map<Integer, Question> questionsById = new HashMap<>();

	private GaldalioQuiz selectedQuestions;
	private final List<NewQuizPreparedListener> newQuizPreparedListeners = new ArrayList<>();

	private static final Logger logger = LoggerFactory.getLogger(TrainerModel.class);

	public TrainerModel() {
		config = new ConfigFile(CONFIG_FILE_NAME, CONFIG_DEFAULTS_PATH, GaldalioGlobals.getApplicationDirectory());

		storage = new TrainerStorage();
		DataSource dataSource = storage.getDataSource();

		// All tables are created before the first query, as ActiveJDBC reads the table
		// structure on its first query.
		settings = new TrainerSettingsModel(dataSource);
		questionAttributes = new QuestionAttributesModel(dataSource);
		galdalioNewsReadStates = new GaldalioNewsReadStatesModel(dataSource);
		TrainerOnlineGamePersistence onlineGamePersistence = new TrainerOnlineGamePersistence(dataSource);

		onlineGame = new OnlineGameMain(onlineGamePersistence);

		// The help registry reads the "don't show again" flags from these properties and writes
		// them through to the settings; changes made elsewhere are copied in.
		final SettingProperties helpSettings = (SettingProperties) settings.getSettingProperties();
		settings.addSettingChangedListener(key -> {
			String value = settings.getValue(key);
			if (value != null)
				helpSettings.setPropertyWithoutDb(key, value);
		});
		helpRegistry = new HelpRegistry(TrainerTextResources.BUNDLE_NAME, new Config(helpSettings));

		allQuestions = storage.loadQuestionPool();
		List<Question> mcQuestions = new ArrayList<>();
		List<Question> textQuestions = new ArrayList<>();
		for (Question question : allQuestions.getQuestions()) {
			questionsById.put(question.getId(), question);
			if (question.getType() == Question.Type.TEXT)
				textQuestions.add(question);
			else
				mcQuestions.add(question);
		}
		allMcQuestions = createPool(mcQuestions);
		allTextQuestions = createPool(textQuestions);

		mcQuestionsByCategories = allMcQuestions.getQuestionPoolForGroups(new HashSet<TitledQuestionGroup>(allMcQuestions.getCategories()));
		mcQuestionsByExams = allMcQuestions.getQuestionPoolForGroups(new HashSet<TitledQuestionGroup>(allMcQuestions.getExams()));
		textQuestionsByCategories = allTextQuestions.getQuestionPoolForGroups(new HashSet<TitledQuestionGroup>(allTextQuestions.getCategories()));
		textQuestionsByExams = allTextQuestions.getQuestionPoolForGroups(new HashSet<TitledQuestionGroup>(allTextQuestions.getExams()));

		logger.info("Questions: " + allQuestions.getQuestionCount() + " (multiple choice: " + allMcQuestions.getQuestionCount()
				+ ", text: " + allTextQuestions.getQuestionCount() + ")");
	}

	private QuestionPool createPool(Collection<Question> questions) {
		QuestionPool pool = allQuestions.getEmptyQuestionPool();
		pool.addAllQuestions(new ArrayList<>(questions));
		return pool;
	}

	/**
	 * @return a new pool of those of all questions whose id is in the given collection
	 */
	private QuestionPool createPoolForIds(Collection<Integer> ids) {
		List<Question> questions = new ArrayList<>();
		for (Integer id : new HashSet<>(ids)) {
			Question question = questionsById.get(id);
			if (question != null)
				questions.add(question);
		}
		return createPool(questions);
	}

	// ------------------------------------------------------------------
	// Parts of the model

	public Config getConfig() {
		return config;
	}

	public TrainerStorage getStorage() {
		return storage;
	}

	public TrainerSettingsModel getSettings() {
		return settings;
	}

	public HelpRegistry getHelpRegistry() {
		return helpRegistry;
	}

	public QuestionAttributesModel getQuestionAttributes() {
		return questionAttributes;
	}

	public GaldalioNewsReadStatesModel getGaldalioNewsReadStates() {
		return galdalioNewsReadStates;
	}

	public OnlineGameMain getOnlineGame() {
		return onlineGame;
	}

	// ------------------------------------------------------------------
	// Question pools

	public QuestionPool getAllQuestions() {
		return allQuestions;
	}

	public QuestionPool getAllMcQuestions() {
		return allMcQuestions;
	}

	public QuestionPool getAllTextQuestions() {
		return allTextQuestions;
	}

	public QuestionPool getMcQuestionsByCategories() {
		return mcQuestionsByCategories;
	}

	public QuestionPool getMcQuestionsByExams() {
		return mcQuestionsByExams;
	}

	public QuestionPool getTextQuestionsByCategories() {
		return textQuestionsByCategories;
	}

	public QuestionPool getTextQuestionsByExams() {
		return textQuestionsByExams;
	}

	/**
	 * @return a new pool of all questions in the intensive care unit
	 */
	public QuestionPool getIcuQuestions() {
		return createPoolForIds(questionAttributes.getIntensiveCareUnit());
	}

	public QuestionPool getIcuQuestionsMc() {
		return allMcQuestions.getIntersection(getIcuQuestions());
	}

	public QuestionPool getIcuQuestionsText() {
		return allTextQuestions.getIntersection(getIcuQuestions());
	}

	/**
	 * @return a new pool of all questions that were never answered, i.e. have no card box level
	 */
	public QuestionPool getUnansweredQuestions() {
		Set<Integer> answeredIds = new HashSet<>(questionAttributes.getQuestionIdsWithDefinedCardBoxLevel());

		List<Question> unanswered = new ArrayList<>();
		for (Question question : allQuestions.getQuestions()) {
			if (!answeredIds.contains(question.getId()))
				unanswered.add(question);
		}
		return createPool(unanswered);
	}

	/**
	 * @return a new pool of the multiple-choice questions in the given card box compartment; the
	 *         last compartment (the archive) also holds questions of higher levels, and the
	 *         compartment of the default level holds the unanswered questions when the setting
	 *         useUnansweredQuestionsForCardBox is on
	 */
	public QuestionPool getQuestionsForCardBoxLevel(int level) {
		int maxCardBoxLevel = settings.getIntValue("maxCardBoxLevel");

		Set<Integer> ids;
		if (level >= maxCardBoxLevel) {
			ids = new HashSet<>(questionAttributes.getQuestionIdsWithDefinedCardBoxLevel());
			for (int lowerLevel = 0; lowerLevel < maxCardBoxLevel; lowerLevel++)
				ids.removeAll(questionAttributes.getQuestionIdsForCardBoxLevel(lowerLevel));
		} else {
			ids = new HashSet<>(questionAttributes.getQuestionIdsForCardBoxLevel(level));
		}

		QuestionPool pool = createPoolForIds(ids);

		if (settings.getBooleanValue("useUnansweredQuestionsForCardBox") && level == getDefaultCardBoxLevel(maxCardBoxLevel))
			pool.addAllQuestions(getUnansweredQuestions().getQuestions());

		return allMcQuestions.getIntersection(pool);
	}

	private int getDefaultCardBoxLevel(int maxCardBoxLevel) {
		return Math.min(settings.getIntValue("defaultCardBoxLevel"), maxCardBoxLevel);
	}

	/**
	 * @return true if a card box compartment below the archive holds at least as many questions as
	 *         its warning limit
	 */
	public boolean existsFullCardBox() {
		int maxCardBoxLevel = settings.getIntValue("maxCardBoxLevel");
		for (int level = 0; level < maxCardBoxLevel; level++) {
			if (getQuestionsForCardBoxLevel(level).getQuestionCount() >= GaldalioGlobals.getCardBoxWarnLimit(level))
				return true;
		}
		return false;
	}

	/**
	 * @return a new pool of the questions whose title, text, answers or comment contain every word
	 *         of the search string
	 */
	public QuestionPool searchQuestions(String searchString) throws TrainerStorageException {
		return storage.searchQuestions(allQuestions, searchString);
	}

	// ------------------------------------------------------------------
	// Card box

	/**
	 * @return the stored card box level, or QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED if the
	 *         question is in no compartment
	 */
	public int getTrueCardBoxLevel(Question question) {
		return questionAttributes.getCardBoxLevel(question.getId());
	}

	/**
	 * @return the compartment the question is in: its stored level up to the archive, or the default
	 *         level for a question in no compartment
	 */
	public int getCardBoxLevel(Question question) {
		int maxCardBoxLevel = settings.getIntValue("maxCardBoxLevel");
		int level = getTrueCardBoxLevel(question);
		if (level == QuestionAttributesModel.CARD_BOX_LEVEL_UNDEFINED)
			return getDefaultCardBoxLevel(maxCardBoxLevel);

		return Math.min(level, maxCardBoxLevel);
	}

	public void setCardBoxLevel(Question question, int level) {
		questionAttributes.setCardBoxLevel(question.getId(), level);
	}

	/**
	 * Moves the question into the next compartment; questions in the archive stay there.
	 */
	public void increaseCardBoxLevel(Question question) {
		int maxCardBoxLevel = settings.getIntValue("maxCardBoxLevel");
		setCardBoxLevel(question, Math.min(getCardBoxLevel(question) + 1, maxCardBoxLevel));
	}

	public long getCardBoxTimestamp(Question question) {
		return questionAttributes.getCardBoxTimestamp(question.getId());
	}

	public void resetCardBox() {
		questionAttributes.resetCardBox();
	}

	// ------------------------------------------------------------------
	// Intensive care unit

	public boolean isInIntensiveCare(Question question) {
		return questionAttributes.isInIcu(question.getId());
	}

	public void addQuestionToIcu(Question question) {
		questionAttributes.setIcu(question.getId(), true);
	}

	public void removeQuestionFromIcu(Question question) {
		questionAttributes.setIcu(question.getId(), false);
	}

	public void addAllQuestionsToIcu(QuestionPool pool) {
		for (Question question : pool.getQuestions())
			addQuestionToIcu(question);
	}

	public void resetIcu() {
		questionAttributes.resetIcu();
	}

	// ------------------------------------------------------------------
	// Notes

	public String getNote(Question question) {
		return questionAttributes.getNote(question.getId());
	}

	public void putNote(Question question, String note) {
		questionAttributes.setNote(question.getId(), note);
	}

	public void eraseNote(Question question) {
		questionAttributes.setNote(question.getId(), null);
	}

	public void resetNotes() {
		questionAttributes.resetNotes();
	}

	// ------------------------------------------------------------------
	// Selected quiz

	public GaldalioQuiz getSelectedQuestions() {
		return selectedQuestions;
	}

	/**
	 * Makes the quiz the selected one and tells the listeners; null clears the selection without
	 * telling anyone.
	 */
	public void setSelectedQuestions(GaldalioQuiz quiz) {
		selectedQuestions = quiz;

		if (quiz != null) {
			for (NewQuizPreparedListener listener : new ArrayList<>(newQuizPreparedListeners))
				listener.newQuizPrepared(quiz);
		}
	}

	public void addNewQuizPreparedListener(NewQuizPreparedListener listener) {
		newQuizPreparedListeners.add(listener);
	}

	// ------------------------------------------------------------------
	// History

	public void writeQuizToDisk(GaldalioQuiz quiz) throws TrainerStorageException {
		storage.writeQuiz(quiz, allQuestions);
	}

	public List<HistoryItem> getHistoryItemsMc() {
		return storage.getHistoryItemsMc(allQuestions);
	}

	public List<HistoryItem> getHistoryItemsText() {
		return storage.getHistoryItemsText(allQuestions);
	}

	// ------------------------------------------------------------------
	// Backups

	public void backupUserData(String title) throws TrainerStorageException {
		storage.backupUserData(title);
	}

	public TrainerBackup[] readBackups() throws TrainerStorageException {
		return storage.readBackups();
	}

	/**
	 * Restores the user data of the backup and tells the listeners of settings and question
	 * attributes, as all of them may have changed.
	 */
	public void restoreBackup(TrainerBackup backup) throws TrainerStorageException {
		storage.restoreBackup(backup, allQuestions);

		SwingUtilities.invokeLater(() -> {
			settings.notifyAllSettingsChangedListeners();
			questionAttributes.notifyCardBoxChangedListeners();
			questionAttributes.notifyIcuChangedListeners();
			questionAttributes.notifyNoteChangedListeners();
		});
	}
}
