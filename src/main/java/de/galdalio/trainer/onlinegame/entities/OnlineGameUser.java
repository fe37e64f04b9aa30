/*
 * Maps the JSON properties of a server user onto the columns of its ActiveJDBC row. The annotated
 * accessors translate the camel-case JSON names into snake_case columns, and because
 * auto-detection is switched off, Jackson reads and writes only through those accessors. The
 * ten-argument constructor fills every column through the same setters, so a user built in code
 * and one parsed from JSON end up in the same attributes. Saving needs the table created by
 * createTableIfNotExists, and both saving and creating need an open Base connection.
 */
package de.galdalio.trainer.onlinegame.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.Table;

/**
 * A player of the online game: the profile user or an opponent. Read from the server's JSON (only the
 * properties marked below; the model's own getters stay hidden from Jackson) and kept as a row of
 * online_game_users, whose id is the server's user id. The friend flag is local only.
 */
@Table(OnlineGameUser.TABLE_NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE,
        setterVisibility = Visibility.NONE, fieldVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class OnlineGameUser extends Model {

    static final String TABLE_NAME = "online_game_users";

    /**
     * Used when an instance is made without arguments, as ActiveJDBC and Jackson both do. Every
     * attribute starts unset, so isOpen and isFriend read false until they are set.
     */
    public OnlineGameUser() {
    }

    /**
     * Routes every value through the setters, so the columns are filled exactly as JSON parsing
     * would fill them, plus the local friend column.
     */
    public OnlineGameUser(String id, String email, String userName, String profileImage, String mobile,
            boolean activated, String deviceType, String deviceToken, boolean open, boolean friend) {
        setId(id);
        setEmail(email);
        setUserName(userName);
        setProfileImage(profileImage);
        setMobile(mobile);
        setActivated(activated);
        setDeviceType(deviceType);
        setDeviceToken(deviceToken);
        setOpen(open);
        setFriend(friend);
    }

    /**
     * The column names must match the strings passed to get, set and getString below (for example
     * userName is stored as user_name). id is TEXT, matching the String ids set through setId.
     */
    public static void createTableIfNotExists() {
        Base.exec("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id TEXT PRIMARY KEY, "
                + "email TEXT, "
                + "user_name TEXT, "
                + "profile_image TEXT, "
                + "mobile TEXT, "
                + "activated BOOLEAN, "
                + "device_type TEXT, "
                + "device_token TEXT, "
                + "open BOOLEAN, "
                + "friend BOOLEAN)");
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        // The model hands the id back as an Object. toString turns it into the String that the
        // JSON property and callers use, and an unset id stays null.
        Object id = super.getId();
        return id == null ? null : id.toString();
    }

    @JsonProperty("id")
    public void setId(String id) {
        // This String overload carries the JSON mapping for "id" and delegates to the model's own
        // setId.
        super.setId(id);
    }

    @JsonProperty("email")
    public String getEmail() {
        // Reads the model's attribute for the column. Null when the attribute was never set or the
        // column is NULL.
        return getString("email");
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        set("email", email);
    }

    @JsonProperty("userName")
    public String getUserName() {
        return getString("user_name");
    }

    @JsonProperty("userName")
    public void setUserName(String userName) {
        set("user_name", userName);
    }

    /**
     * URL of the profile picture, or null when the user has none.
     */
    @JsonProperty("profileImage")
    public String getProfileImage() {
        return getString("profile_image");
    }

    @JsonProperty("profileImage")
    public void setProfileImage(String profileImage) {
        set("profile_image", profileImage);
    }

    @JsonProperty("mobile")
    public String getMobile() {
        return getString("mobile");
    }

    @JsonProperty("mobile")
    public void setMobile(String mobile) {
        set("mobile", mobile);
    }

    /**
     * activated is written from JSON or the constructor and stored in the row. No getter exposes
     * it, so it is never serialised back to JSON.
     */
    @JsonProperty("activated")
    public void setActivated(boolean activated) {
        set("activated", activated);
    }

    @JsonProperty("deviceType")
    public String getDeviceType() {
        return getString("device_type");
    }

    @JsonProperty("deviceType")
    public void setDeviceType(String deviceType) {
        set("device_type", deviceType);
    }

    @JsonProperty("deviceToken")
    public String getDeviceToken() {
        return getString("device_token");
    }

    @JsonProperty("deviceToken")
    public void setDeviceToken(String deviceToken) {
        set("device_token", deviceToken);
    }

    /**
     * Whether the user is open for invitations (status ONLINE).
     */
    @JsonProperty("open")
    public boolean isOpen() {
        // getBoolean yields null for an unset or NULL column. Comparing with Boolean.TRUE turns
        // that into false instead of failing on unboxing.
        return Boolean.TRUE.equals(getBoolean("open"));
    }

    @JsonProperty("open")
    public void setOpen(boolean open) {
        set("open", open);
    }

    public boolean isFriend() {
        return Boolean.TRUE.equals(getBoolean("friend"));
    }

    public void setFriend(boolean friend) {
        set("friend", friend);
    }

}
