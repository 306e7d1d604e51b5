package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;
import net.garnetix.util.FormatUtils;

/**
 * A member of a chat dialog, as the dialog answer lists it under users.list: id, name, icon,
 * online.
 */
public class User implements Parcelable {

    private int id;
    private String name;
    /**
     * Starts as "" and stays so when name is null, so the avatar text is never null.
     */
    private String shortName = "";
    private String icon;
    private boolean online;

    /**
     * Placeholder user with id 0 and no name, e.g. for a typing mark whose author is unknown.
     */
    public User() {
    }

    public User(JSON json) {
        id = json.getInt("id");
        name = json.getString("name");
        icon = json.getString("icon");
        online = json.getBoolean("online");
        // Two initials for the avatar shown when there is no icon.
        if (name != null)
            shortName = FormatUtils.getShortName(name, 2);
    }

    /**
     * Read order must match writeToParcel: id, name, shortName, icon, online.
     */
    protected User(Parcel in) {
        id = in.readInt();
        name = in.readString();
        shortName = in.readString();
        icon = in.readString();
        // Parcel has no boolean write before API 29, so it travels as a byte; any nonzero byte
        // reads as true.
        online = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(icon);
        // Must stay the last field written, matching the read order in User(Parcel).
        dest.writeByte((byte) (online ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags.
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
