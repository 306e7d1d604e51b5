package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * An id with a display value, e.g. a city, a district or a metro station.
 */
public class SimpleItem implements Parcelable {

    private int id;
    private String value;

    /**
     * Unlike the JSON constructor, value is stored as given, null included.
     */
    public SimpleItem(int id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * A city as the city list and search answers carry it: "id" and "city"; "name" is used when
     * "city" is missing, and a missing value reads as "".
     */
    public SimpleItem(JSON json) {
        id = json.getInt("id");
        value = json.getString("city");
        if (value == null)
            value = json.getString("name");
        // Never null after this, so getValue can be shown without a check.
        if (value == null)
            value = "";
    }

    /**
     * Read order must match writeToParcel: id, value.
     */
    protected SimpleItem(Parcel in) {
        // Any mismatch with writeToParcel would read the value's bytes as the id and corrupt every
        // later field.
        id = in.readInt();
        value = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags.
        return 0;
    }

    public static final Creator<SimpleItem> CREATOR = new Creator<SimpleItem>() {
        @Override
        public SimpleItem createFromParcel(Parcel in) {
            return new SimpleItem(in);
        }

        @Override
        public SimpleItem[] newArray(int size) {
            return new SimpleItem[size];
        }
    };
}
