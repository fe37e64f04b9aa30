package de.galdalio.trainer.onlinegame.entities;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The profile data sent on sign-up and on profile changes: the user's fields and password as form
 * parameters, and an optional picture file.
 */
public class OnlineGameProfile {

    private final OnlineGameUser user;
    private final String password;
    private final Path profileImage;

    public OnlineGameProfile(OnlineGameUser user, String password, Path profileImage) {
        this.user = user;
        this.password = password;
        this.profileImage = profileImage;
    }

    /**
     * Form parameters by name; a value is null where the user has none.
     */
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("id", user.getId());
        parameters.put("email", user.getEmail());
        parameters.put("userName", user.getUserName());
        parameters.put("password", password);
        parameters.put("mobile", user.getMobile());
        parameters.put("deviceType", user.getDeviceType());
        parameters.put("deviceToken", user.getDeviceToken());
        return parameters;
    }

    public Path getProfileImage() {
        return profileImage;
    }

    /**
     * Leaves the password out.
     */
    @Override
    public String toString() {
        return "OnlineGameProfile [id=" + user.getId() + ", email=" + user.getEmail() + ", userName="
                + user.getUserName() + ", mobile=" + user.getMobile() + ", deviceType=" + user.getDeviceType()
                + ", profileImage=" + profileImage + "]";
    }

}
