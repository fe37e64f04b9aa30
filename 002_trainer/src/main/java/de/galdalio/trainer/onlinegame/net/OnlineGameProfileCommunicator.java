package de.galdalio.trainer.onlinegame.net;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.galdalio.trainer.onlinegame.OnlineGameModel;
import de.galdalio.trainer.onlinegame.entities.OnlineGameLoginResponse;
import de.galdalio.trainer.onlinegame.entities.OnlineGameProfile;
import de.galdalio.trainer.onlinegame.entities.OnlineGameUser;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineGameProfileCommunicator extends OnlineGameCommunicator {
    private final Logger logger = LoggerFactory.getLogger(OnlineGameProfileCommunicator.class);

    public OnlineGameProfileCommunicator(OnlineGameModel onlineGameModel) {
        super(onlineGameModel);
    }

    public void signup(OnlineGameUser userShell, String password, Path filePath, ProfileUserDataReceiver runnable, ServerFailureCallback failureCallback) {
        OnlineGameProfile signupData = new OnlineGameProfile(userShell, password, filePath);

        logger.info("Signing up profile: " + signupData.toString());

        try {
            OnlineGameUser newUserShell = this.submitProfileData("/signup", signupData);
            runnable.run(newUserShell);
        } catch (OnlineGameCommunicatorException onlineGameCommunicatorException) {
            failureCallback.run(onlineGameCommunicatorException.getServerMessage());
        } catch (Exception e) {
            logger.error("Error while signing up user!", e);
            failureCallback.run("");
        }
    }

    public void deactivateUser(String userId, Runnable runnable, ServerFailureCallback failureCallback) {
        logger.info("Deleting profile with ID: " + userId);
        try {
            DeleteUserData deleteUserData = new DeleteUserData(userId);
            this.submitJsonData("/deactivateUser", new ObjectMapper().writeValueAsString(deleteUserData), null);
            runnable.run();
        } catch (OnlineGameCommunicatorException onlineGameCommunicatorException) {
            failureCallback.run(onlineGameCommunicatorException.getServerMessage());
        } catch (Exception e) {
            logger.error("Error deleting user!", e);
            failureCallback.run("");
        }
    }

    public void editProfile(OnlineGameUser userShell, String password, Path filePath, ProfileUserDataReceiver runnable, ServerFailureCallback failureCallback) {
        OnlineGameProfile editProfileData = new OnlineGameProfile(userShell, password, filePath);
        try {
            OnlineGameUser newUserShell = this.submitProfileData("/editUserProfile", editProfileData);
            runnable.run(newUserShell);
        } catch (OnlineGameCommunicatorException onlineGameCommunicatorException) {
            failureCallback.run(onlineGameCommunicatorException.getServerMessage());
        } catch (Exception e) {
            failureCallback.run("");
        }
    }

    public void login(String email, String password, ProfileUserDataReceiver runnable, ServerFailureCallback failureCallback) {
        LoginData loginData = new LoginData(
                email,
                password,
                null,
                null
        );
        try {
            OnlineGameLoginResponse loginResponse = this.submitJsonData("/login", new ObjectMapper().writeValueAsString(loginData), OnlineGameLoginResponse.class, false);
            this.model.setServerSession(loginResponse.getSession());
            logger.debug("-------- loginResponse.toString(): " + loginResponse.toString());
            runnable.run(loginResponse.getUserShell());
        } catch (OnlineGameCommunicatorException onlineGameCommunicatorException) {
            failureCallback.run(onlineGameCommunicatorException.getServerMessage());
        } catch (Exception e) {
            logger.error("Error on login!", e);
            failureCallback.run("");
        }
    }

    public void logout(OnlineGameUser userShell, Runnable runnableOnSuccess, Runnable runnableOnFailure) {
        LogoutData logoutData = new LogoutData(
                userShell.getId(),
                userShell.getDeviceToken()
        );
        try {
            this.submitJsonData("/logout", new ObjectMapper().writeValueAsString(logoutData), null);
            runnableOnSuccess.run();
        } catch (Exception e) {
            logger.error("Error on logout!", e);
            runnableOnFailure.run();
        }
    }

    public void removeFriend(OnlineGameUser userShell, OnlineGameUser userToRemove, Runnable runnableOnSuccess, Runnable runnableOnFailure) {
        RemoveFriendData removeFriendData = new RemoveFriendData(
                userShell.getId(),
                userToRemove.getId()
        );
        try {
            this.submitJsonData("/removeFriend", new ObjectMapper().writeValueAsString(removeFriendData), null);
            runnableOnSuccess.run();
        } catch (Exception e) {
            logger.error("Error on removing friend!", e);
            runnableOnFailure.run();
        }
    }

    public void changeStatus(ChangeStatusData changeStatusData, Runnable runnableOnSuccess, Runnable runnableOnFailure) {
        try {
            this.submitJsonData("/changeOpenList", new ObjectMapper().writeValueAsString(changeStatusData), null);
            runnableOnSuccess.run();
        } catch (Exception e) {
            logger.error("Error on changing online status!", e);
            runnableOnFailure.run();
        }
    }

    public interface ProfileUserDataReceiver {
        void run(OnlineGameUser userShell);
    }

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

    public class DeleteUserData {
        private String[] userIds;

        public DeleteUserData(String userId) {
            this.userIds = new String[]{userId};
        }

        public String[] getUserIds() {
            return userIds;
        }

        public void setUserIds(String[] userIds) {
            this.userIds = userIds;
        }
    }
}
