/*
 * Keeps online game settings (login, password, server session, profile user id) as key/value
 * TrainerOnlineGameSetting rows. The profile user itself is stored and loaded through the
 * TrainerOnlineGamePersistence passed in.
 */
package de.galdalio.trainer.db;

import de.galdalio.trainer.onlinegame.OnlineGameSettings;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import javax.sql.DataSource;

public class TrainerOnlineGameSettings extends DbAccessModel implements OnlineGameSettings {
	private static final String KEY_SERVER_SESSION = "server_session";
	private static final String KEY_PROFILE_USER_ID = "profile_user_id";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_LOGIN = "login";
	private final TrainerOnlineGamePersistence persistence;

	public TrainerOnlineGameSettings(TrainerOnlineGamePersistence persistence,
			DataSource dataSource) {
		super(dataSource);
		this.persistence = persistence;
		runWithDbConn(() -> TrainerOnlineGameSetting.createTableIfNotExists());
	}

	@Override
	public String getLogin() {
		return getValue(KEY_LOGIN);
	}

	@Override
	public void setLogin(String login) {
		setValue(KEY_LOGIN, login);
	}

	@Override
	public String getPassword() {
		return getValue(KEY_PASSWORD);
	}

	@Override
	public void setPassword(String password) {
		setValue(KEY_PASSWORD, password);
	}

	@Override
	public OnlineGameUser getProfileUser() {
		String userId = getValue(KEY_PROFILE_USER_ID);
		if(userId == null) {
			return null;
		}
		// No stored id returns null; otherwise the user is looked up by that id, which also yields
		// null if no such user row exists.
		return persistence.getUser(userId);
	}

	@Override
	public void updateProfileUser(OnlineGameUser user) {
		persistence.updateOrInsertUser(user);
		// The id is recorded only after updateOrInsertUser returns, so an exception there leaves
		// the old profile id in place.
		setValue(KEY_PROFILE_USER_ID, user.getId());
	}

	@Override
	public String getServerSession() {
		return getValue(KEY_SERVER_SESSION);
	}

	@Override
	public void setServerSession(String serverSession) {
		setValue(KEY_SERVER_SESSION, serverSession);
	}

	private void setValue(String key, String value) {
		runWithDbConn(() -> {
			// Upsert: findOrInit either loads the row for the key or creates a new one that saveIt
			// inserts.
			TrainerOnlineGameSetting setting = TrainerOnlineGameSetting.findOrInit("key", key);
			setting.setValue(value);
			setting.saveIt();
		});
	}

	private String getValue(String key) {
		return callWithDbConn(() -> {
			TrainerOnlineGameSetting setting = TrainerOnlineGameSetting
					.findFirst("key=?", key);
			return setting == null ? null : setting.getValue();
		});
	}

}
