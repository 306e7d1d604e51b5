/*
 * Describes one chat dialog for display: its name, icon, online state, user count, unread badge
 * and an optional latest Message. It is built from a JSON response, created locally with support
 * defaults, or rebuilt from a Parcel. The JSON path turns second timestamps into milliseconds. It
 * fills concept, role, favorite, notify and creation time only when a concept key is present.
 * Parcel writing and reading follow one fixed field order.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;
import net.garnetix.util.FormatUtils;

public class Dialog implements Parcelable {

    private int id;
    /**
     * Starts as an empty string; the name and JSON constructors replace it through
     * FormatUtils.getShortName with the argument 2.
     */
    private String shortName = "";
    private String icon;
    private String dialogName;
    private String concept, role;
    private Message message;
    private long updated;
    private boolean online;
    private int userCount;
    private int msg;
    private boolean favorite;
    private boolean notifyEnabled;
    private long added;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misaligns every later field.
     */
    protected Dialog(Parcel in) {
        id = in.readInt();
        shortName = in.readString();
        concept = in.readString();
        dialogName = in.readString();
        role = in.readString();
        icon = in.readString();
        updated = in.readLong();
        online = in.readByte() != 0;
        userCount = in.readInt();
        favorite = in.readByte() != 0;
        added = in.readLong();
        msg = in.readInt();
        message = in.readParcelable(Message.class.getClassLoader());
        notifyEnabled = in.readByte() != 0;
    }

    /**
     * Builds a local support dialog with no id: concept support, role user, two participants and a
     * creation time of now.
     */
    public Dialog(String name, boolean online) {
        this.dialogName = name;
        this.online = online;
        concept = "support";
        role = "user";
        userCount = 2;
        added = System.currentTimeMillis();
        shortName = FormatUtils.getShortName(dialogName, 2);
    }

    public Dialog(JSON json) {
        id = json.getInt("id");
        // The date arrives in seconds; multiplying by 1000 gives milliseconds, e.g. 1700 becomes
        // 1700000.
        updated = json.getLong("date") * 1000;
        dialogName = json.getString("name");
        icon = json.getString("icon");
        online = json.getBoolean("online");
        userCount = json.getInt("users_count");
        msg = json.getInt("badge");

        // The latest message is optional; without the msg key, message stays null.
        if (json.contains("msg")) {
            message = new Message(json.getJSONObject("msg"));
        }

        // The concept key is the signal that role, favorite, notify and created are also read.
        // Without it those keep their defaults: null strings, false and 0.
        if (json.contains("concept")) {
            concept = json.getString("concept");
            role = json.getString("role");
            favorite = json.getBoolean("favorite");
            notifyEnabled = json.getBoolean("notify");
            added = json.getLong("created") * 1000;
        }

        shortName = FormatUtils.getShortName(dialogName, 2);
    }

    public boolean isClient() {
        return role.equals("user");
    }

    public boolean isGroup() {
        return concept.equals("group");
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public int getId() {
        return id;
    }

    public String getDialogName() {
        return dialogName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getIcon() {
        return icon;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Long getUpdated() {
        return updated;
    }

    /**
     * Reverses the JSON scaling, e.g. 1700000 ms gives 1700.
     */
    public long getSeconds() {
        return updated / 1000;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Integer getMsg() {
        return msg;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(shortName);
        dest.writeString(concept);
        dest.writeString(dialogName);
        dest.writeString(role);
        dest.writeString(icon);
        dest.writeLong(updated);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeInt(userCount);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeLong(added);
        dest.writeInt(msg);
        // A nested Parcelable; writeParcelable accepts a null message, and it reads back as null.
        dest.writeParcelable(message, 0);
        dest.writeByte((byte) (notifyEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Dialog> CREATOR = new Creator<Dialog>() {
        @Override
        public Dialog createFromParcel(Parcel in) {
            return new Dialog(in);
        }

        @Override
        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    public boolean isOnline() {
        return online;
    }

    public int getUserCount() {
        return userCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Replaces the unread badge count that getMsg returns.
     */
    public void setBadges(int msg) {
        this.msg = msg;
    }
}
