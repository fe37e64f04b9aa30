package de.galdalio.trainer.onlinegame.net;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameLoginResponse;
import de.galdalio.trainer.onlinegame.entities.OnlineGameProfile;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server communication for the online game profiles
 */
public class OnlineGameProfileCommunicator extends OnlineGameCommunicator {

    private final Logger logger = LoggerFactory.getLogger(OnlineGameProfileCommunicator.class);

    public OnlineGameProfileCommunicator(OnlineGameModel model) {
        super(model);
    }

    /**
     * Register a new user
     *
     * @param userInfo    user information
     * @param password    password
     * @param imagePath   optional image path
     * @param userSuccess on success the server hands a {@link OnlineGameUser} which can be used for further interaction
     * @param onFailure   callback for failure
     */
    public void signup(OnlineGameUser userInfo, String password, Path imagePath,
                       ProfileUserDataReceiver userSuccess, ServerFailureCallback onFailure) {
        OnlineGameProfile data = new OnlineGameProfile(userInfo, password, imagePath);
        logger.info("Signing up profile: " + data.toString());

        try {
            userSuccess.run(submitProfileData("/signup", data));
        } catch (OnlineGameCommunicatorException e) {
            onFailure.run(e.getServerMessage());
        } catch (Exception e) {
            logger.error("Error while signing up user!", e);
            onFailure.run("");
        }
    }

    /**
     * Deactivates the given user
     *
     * @param userIdToDelete id of the user to deactivate
     * @param onSuccess      on success
     * @param onFailure      callback for failure
     */
    public void deactivateUser(String userIdToDelete, Runnable onSuccess, ServerFailureCallback onFailure) {
        DeleteUserData data = new DeleteUserData(userIdToDelete);

        logger.info("Deleting profile with ID: " + userIdToDelete);

        try {

            String jsonPayload = new ObjectMapper().writeValueAsString(data);
            submitJsonData("/deactivateUser", jsonPayload, null);

            onSuccess.run();
        } catch (OnlineGameCommunicatorException e) {
            onFailure.run(e.getServerMessage());
        } catch (Exception e) {
            logger.error("Error deleting user!", e);
            onFailure.run("");
        }
    }

    /**
     * Update the user profile
     *
     * @param userInfo    user information
     * @param password    password
     * @param imagePath   optional image path
     * @param userSuccess on success the server hands a {@link OnlineGameUser} which can be used for further interaction
     * @param onFailure   callback for failure
     */
    public void editProfile(OnlineGameUser userInfo, String password, Path imagePath,
                            ProfileUserDataReceiver userSuccess, ServerFailureCallback onFailure) {
        OnlineGameProfile data = new OnlineGameProfile(userInfo, password, imagePath);

        try {
            userSuccess.run(submitProfileData("/editUserProfile", data));
        } catch (OnlineGameCommunicatorException e) {
            onFailure.run(e.getServerMessage());
        } catch (Exception e) {
            onFailure.run("");
        }
    }

    /**
     * Login the user with email and password
     *
     * @param email       Email
     * @param password    Password
     * @param userSuccess on success the server hands a {@link OnlineGameUser} which can be used for further interaction
     * @param onFailure   callback for failure
     */
    public void login(String email, String password, ProfileUserDataReceiver userSuccess, ServerFailureCallback onFailure) {
        LoginData data = new LoginData(email, password, null, null);

        try {
            String jsonPayload = new ObjectMapper().writeValueAsString(data);

            OnlineGameLoginResponse loginResponse = submitJsonData("/login", jsonPayload, OnlineGameLoginResponse.class, false);

            model.setServerSession(loginResponse.getSession());
            logger.debug("-------- loginResponse.toString(): " + loginResponse.toString());

            userSuccess.run(loginResponse.getUserShell());

        } catch (OnlineGameCommunicatorException e) {
            onFailure.run(e.getServerMessage());
        } catch (Exception e) {
            logger.error("Error on login!", e);
            onFailure.run("");
        }
    }

    /**
     * Logout and invalidate the current session on the server
     *
     * @param userinfo  user information for the logout
     * @param onSuccess callback for success
     * @param onFailure callback for failure
     */
    public void logout(OnlineGameUser userinfo, Runnable onSuccess, Runnable onFailure) {

        LogoutData data = new LogoutData(userinfo.getId(), userinfo.getDeviceToken());

        try {
            String jsonPayload = new ObjectMapper().writeValueAsString(data);
            submitJsonData("/logout", jsonPayload, null);

            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error on logout!", e);
            onFailure.run();
        }
    }

    /**
     * Removes a friend
     *
     * @param userinfo  user information for the friend removal
     * @param friend    friend to remove
     * @param onSuccess callback for success
     * @param onFailure callback for failure
     */
    public void removeFriend(OnlineGameUser userinfo, OnlineGameUser friend, Runnable onSuccess, Runnable onFailure) {
        RemoveFriendData data = new RemoveFriendData(userinfo.getId(), friend.getId());

        try {
            String jsonPayload = new ObjectMapper().writeValueAsString(data);
            submitJsonData("/removeFriend", jsonPayload, null);

            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error on removing friend!", e);
            onFailure.run();
        }
    }

    /**
     * Changes the online status.
     *
     * @param changeStatusData user id and the new open state
     * @param onSuccess        callback for success
     * @param onFailure        callback for failure
     */
    public void changeStatus(ChangeStatusData changeStatusData, Runnable onSuccess, Runnable onFailure) {
        try {
            String jsonPayload = new ObjectMapper().writeValueAsString(changeStatusData);
            submitJsonData("/changeOpenList", jsonPayload, null);

            onSuccess.run();
        } catch (Exception e) {
            logger.error("Error on changing online status!", e);
            onFailure.run();
        }
    }

    /**
     * User object receiver
     */
    public interface ProfileUserDataReceiver {
        void run(OnlineGameUser shellUser);
    }

    /**
     * Data necessary for changing the online status
     *
     */
    public static class ChangeStatusData {
        private String userId;
        private boolean open;

        public ChangeStatusData(String userId, boolean open) {
            this.userId = userId;
            this.open = open;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }
    }

    /**
     * Data necessary for removing a friend
     *
     */
    public static class RemoveFriendData {
        private String userId;
        private String friendId;

        public RemoveFriendData(String userId, String friendId) {
            this.setUserId(userId);
            this.setFriendId(friendId);
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getFriendId() {
            return friendId;
        }

        public void setFriendId(String friendId) {
            this.friendId = friendId;
        }
    }

    /**
     * Logout data
     *
     */
    public static class LogoutData {
        private String userId;
        private String deviceToken;

        public LogoutData(String userId, String deviceToken) {
            this.userId = userId;
            this.deviceToken = deviceToken;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getDeviceToken() {
            return deviceToken;
        }

        public void setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
        }
    }

    /**
     * Login data
     *
     */
    public class LoginData {
        private String email;
        private String password;
        private String appRecordId;
        private String appName;

        public LoginData(String email, String password, String appRecordId, String appName) {
            this.email = email;
            this.password = password;
            this.appRecordId = appRecordId;
            this.appName = appName;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getAppRecordId() {
            return appRecordId;
        }

        public void setAppRecordId(String appRecordId) {
            this.appRecordId = appRecordId;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }
    }

    /**
     * User data for deletion
     *
     */
    public class DeleteUserData {
        /**
         * List of users to remove.
         */
        private String[] userIds;

        public DeleteUserData(String userId) {
            this.userIds = new String[1];
            this.userIds[0] = userId;
        }

        public String[] getUserIds() {
            return userIds;
        }

        public void setUserIds(String[] userIds) {
            this.userIds = userIds;
        }
    }
}
