/*
 * Implements OnlineGamePersistence on ActiveJDBC, storing quizzes and users as OnlineGameQuiz and
 * OnlineGameUser rows. Settings are delegated to a TrainerOnlineGameSettings built on the same
 * DataSource. Each operation runs in its own connection scope, and write failures for quizzes are
 * logged instead of thrown.
 */
package de.galdalio.trainer.db;

import de.galdalio.trainer.onlinegame.OnlineGamePersistence;
import de.galdalio.trainer.onlinegame.OnlineGameSettings;
import de.galdalio.trainer.onlinegame.entities.OnlineGameQuiz;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.javalite.activejdbc.validation.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainerOnlineGamePersistence extends DbAccessModel implements OnlineGamePersistence {
	private final OnlineGameSettings settings;
	private final Logger logger = LoggerFactory.getLogger(TrainerOnlineGamePersistence.class);

	public TrainerOnlineGamePersistence(DataSource source) {
		super(source);
		runWithDbConn(() -> {
			OnlineGameUser.createTableIfNotExists();
			OnlineGameQuiz.createTableIfNotExists();
		});
		
		// Built after the tables exist; it receives this instance so it can look up and store the
		// profile user.
		settings = new TrainerOnlineGameSettings(this, source);
	}

	@Override
	public OnlineGameSettings getSettings() {
		return settings;
	}

	@Override
	public void addNewQuiz(OnlineGameQuiz quiz) {
		insertQuiz(quiz);
		// The quiz is inserted first; getOpponent is then called with a connection open, and its
		// result is not kept.
		runWithDbConn(() -> quiz.getOpponent());
	}

	private void insertQuiz(OnlineGameQuiz quiz) {
		runWithDbConn(() -> {
			// insert returns false rather than throwing when the row is not written; the
			// validation errors, if any, are appended to the logged message.
			if(!quiz.insert()) {
				String message = "Quiz konnte nicht angelegt werden!";
				message += quiz.hasErrors() ? "(Fehler: " + quiz.errors().toString() + ")" : "";
				logger.error(message);
			}
		});
	}

	@Override
	public void updateQuiz(OnlineGameQuiz quiz) {
		runWithDbConn(() -> {
			try {
				quiz.saveIt();
			} catch (ValidationException e) {
				String message = "Quiz konnte nicht gespeichert werden!";
				logger.error(message, e);
			}	
		});
	}


	@Override
	public void removeQuiz(OnlineGameQuiz quiz) {
		runWithDbConn(() -> quiz.delete());
	}

	@Override
	public List<OnlineGameQuiz> getCurrentQuizzes() {
		// load() fetches the rows, with their users included, before the connection closes, since
		// ActiveJDBC's lazy lists otherwise query on first access.
		return callWithDbConn(() -> OnlineGameQuiz
				.where("status NOT IN (" + getFinishedStatus() + ")")
				.orderBy("created_at DESC")
				.include(OnlineGameUser.class)
				.load());
	}

	@Override
	public List<OnlineGameQuiz> getFinishedQuizzes() {
		return callWithDbConn(() -> OnlineGameQuiz
				.where("status IN (" + getFinishedStatus() + ")")
				.orderBy("created_at DESC")
				.include(OnlineGameUser.class)
				.load());
	}

	private String getFinishedStatus() {
		StringBuffer statement = new StringBuffer();
		// Builds a quoted list for the IN clause, e.g. statuses A and B give 'A', 'B'; an empty
		// set gives ''.
		statement.append("'");
		statement.append(OnlineGameQuiz.getFinishedStatus().stream()
				            .map(Object::toString)
				            .collect(Collectors.joining("', '")));
		statement.append("'");
		return statement.toString();
	}

	@Override
	public OnlineGameUser getUser(String userId) {
		return callWithDbConn(() -> OnlineGameUser.findById(userId));
	}

	private void insertUser(OnlineGameUser user) {
		runWithDbConn(() -> user.insert());
	}

	private void updateUser(OnlineGameUser user) {
		runWithDbConn(() -> user.saveIt());
	}

	@Override
	public void updateOrInsertUser(OnlineGameUser user) {
		// The existence check and the write run in separate connection scopes; a missing id leads
		// to insert, an existing one to saveIt.
		Boolean onlineGamerInDbByIdIsNull = callWithDbConn(() -> OnlineGameUser.findById(user.getId()) == null);
		if (onlineGamerInDbByIdIsNull) { 
			insertUser(user);
		} else {
			updateUser(user);
		}
	}

	@Override
	public void resetAllData() {
		runWithDbConn(() -> {
			TrainerOnlineGameSetting.deleteAll();
			OnlineGameQuiz.deleteAll();
			OnlineGameUser.deleteAll();
		});
	}
}
