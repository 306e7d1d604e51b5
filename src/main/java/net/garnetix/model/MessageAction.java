/*
 * Records one action on a message with its time and a label, plus the acting user when parsed from
 * server JSON. It is parceled for passing between Android components.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.Garnetix;
import net.garnetix.http.json.JSON;

public class MessageAction implements Parcelable {
    private long date;
    private String label;
    private int id;
    private String who;

    /**
     * Local form: sets only the date and a label looked up from a string resource id, so id, who
     * and icon stay at their defaults.
     */
    public MessageAction(long millis, int resReadingMessage) {
        this.date = millis;
        this.label = Garnetix.getStr(resReadingMessage);
    }

    /**
     * Reads id, icon and name from the nested "user" object. The date arrives in seconds and is
     * scaled to milliseconds, e.g. 60 becomes 60000. The label is always the same fixed text.
     */
    public MessageAction(JSON jsonObject) {
        this.id = jsonObject.getJSONObject("user").getInt("id");
        this.date = jsonObject.getLong("date") * 1000L;
        this.icon = jsonObject.getJSONObject("user").getString("icon");
        this.who = jsonObject.getJSONObject("user").getString("name");
        this.label = "Прочитано";
    }

    /**
     * Order must match writeToParcel: id, date, who, icon, label.
     */
    private MessageAction(Parcel in) {
        id = in.readInt();
        date = in.readLong();
        who = in.readString();
        icon = in.readString();
        label = in.readString();
    }

    public static final Creator<MessageAction> CREATOR = new Creator<MessageAction>() {
        @Override
        public MessageAction createFromParcel(Parcel in) {
            return new MessageAction(in);
        }

        @Override
        public MessageAction[] newArray(int size) {
            return new MessageAction[size];
        }
    };

    public int getId() {
        return id;
    }

    public Long getDate() {
        return date;
    }

    public String getWho() {
        return who;
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    private String icon;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(date);
        dest.writeString(who);
        dest.writeString(icon);
        dest.writeString(label);
    }
}
