/*
 * Holds a user profile that the constructor reads once from a JSON object and that is then exposed
 * only through getters, with no setters. Flat keys are read first. Nested "icon" and "email"
 * objects, when present, then override the flat icon, icon id and email values, so callers see one
 * consistent value.
 */
package net.garnetix.model;

import net.garnetix.Garnetix;
import net.garnetix.http.json.JSON;

public class AppUser {
    private int id;
    private String name, phone, email, icon, iconId, token, server, number;
    private String avatarLink, avatarId, userEmailValue;

    private JSON avatar, userEmail;

    public AppUser(JSON json) {
        id = json.getInt("id");
        name = json.getString("name");
        // Both phone and number read "number" first and fall back to "phone", so the two fields
        // always hold the same value.
        phone = json.getString("number");
        if (phone == null)
            phone = json.getString("phone");
        iconId = json.getString("ico_id");
        email = json.getString("email");
        icon = json.getString("ico");

        token = json.getString("token");
        server = json.getString("fileServer");
        // With no "fileServer" key, the default address is passed through Garnetix.serverUrl and
        // its result becomes the server.
        if (server == null) {
            server = Garnetix.serverUrl("https://f1.garnetix.net/");
        }
        number = json.getString("number");
        if (number == null)
            number = json.getString("phone");

        avatar = json.getJSONObject("icon");
        // A nested icon object wins over the flat "ico" and "ico_id" values, even when its own
        // link or id is null.
        if (avatar != null) {
            avatarLink = avatar.getString("link");
            avatarId = avatar.getString("id");
            iconId = avatarId;
            icon = avatarLink;
        }
        userEmail = json.getJSONObject("email");
        if (userEmail != null) {
            userEmailValue = userEmail.getString("value");
            email = userEmailValue;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Prefers the nested email value. Otherwise it returns email, which the constructor already
     * overwrote from the nested object whenever that object existed.
     */
    public String getEmail() {
        if (userEmailValue != null)
            return userEmailValue;
        return email;
    }

    public String getIcon() {
        if (avatarLink != null)
            return avatarLink;
        return icon;
    }

    public String getIconId() {
        return iconId;
    }

    public String getToken() {
        return token;
    }

    public String getServer() {
        return server;
    }

    public String getNumber() {
        return number;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public JSON getAvatar() {
        return avatar;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public JSON getUserEmail() {
        return userEmail;
    }

    public String getUserEmailValue() {
        return userEmailValue;
    }
}
