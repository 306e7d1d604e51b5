/*
 * Pairs a sort key with its display name and passes the pair between Android components as a
 * Parcelable.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SortType implements Parcelable {

    private String key, name;

    public SortType(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * key is written before name, which is the order SortType(Parcel) reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.name);
    }

    protected SortType(Parcel in) {
        this.key = in.readString();
        this.name = in.readString();
    }

    public static final Creator<SortType> CREATOR = new Creator<SortType>() {
        @Override
        public SortType createFromParcel(Parcel source) {
            return new SortType(source);
        }

        @Override
        public SortType[] newArray(int size) {
            return new SortType[size];
        }
    };

}
