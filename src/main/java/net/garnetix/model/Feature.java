/*
 * Bundles a string key with four Android resource ids, for the image, checked state, name and
 * view, so a feature can be shown and passed along in a Parcel.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Feature implements Parcelable {

    private int imageResId;
    private int nameResId;
    private int viewResID;
    private int checkedResID;
    private String key;

    /**
     * The arguments run key, image, checked, name, view, the same order that the Parcel uses.
     */
    public Feature(String key, int imageResId, int checkedId, int nameResId, int viewID) {
        this.imageResId = imageResId;
        this.key = key;
        this.checkedResID = checkedId;
        this.nameResId = nameResId;
        this.viewResID = viewID;
    }

    /**
     * Reads the key, then the four ids in writeToParcel's order. All four are plain ints, so
     * swapping two reads would silently exchange resources.
     */
    protected Feature(Parcel in) {
        key = in.readString();
        imageResId = in.readInt();
        checkedResID = in.readInt();
        nameResId = in.readInt();
        viewResID = in.readInt();
    }

    public String getKey() {
        return key;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getViewResID() {
        return viewResID;
    }

    public int getCheckedResID() {
        return this.checkedResID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(imageResId);
        dest.writeInt(checkedResID);
        dest.writeInt(nameResId);
        dest.writeInt(viewResID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
