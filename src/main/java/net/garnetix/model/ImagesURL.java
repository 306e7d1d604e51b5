/*
 * Holds the URLs of one image in several sizes, built either from a server JSON object or from a
 * single file path. It is parceled for passing between Android components. Only the fields a
 * constructor sets are filled; the rest stay null or 0 until a setter runs.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class ImagesURL implements Parcelable {
    private int id;
    private String small;
    private String medium;
    private String big;
    private String zoom;
    private String file;

    /**
     * Reads the four size URLs; id and file are not read from the JSON and stay at their defaults.
     */
    public ImagesURL(JSON json) {
        this.small = json.getString("small");
        this.medium = json.getString("medium");
        this.big = json.getString("big");
        this.zoom = json.getString("zoom");
    }

    /**
     * Field order here must match writeToParcel (id, medium, big, zoom, file, small), because
     * Parcel values are read by position.
     */
    protected ImagesURL(Parcel in) {
        id = in.readInt();
        medium = in.readString();
        big = in.readString();
        zoom = in.readString();
        file = in.readString();
        small = in.readString();
    }

    public static final Creator<ImagesURL> CREATOR = new Creator<ImagesURL>() {
        @Override
        public ImagesURL createFromParcel(Parcel in) {
            return new ImagesURL(in);
        }

        @Override
        public ImagesURL[] newArray(int size) {
            return new ImagesURL[size];
        }
    };

    /**
     * Sets only file, so the size getters return null for an object built this way.
     */
    public ImagesURL(String file) {
        this.file = file;
    }

    public int getId() {
        return id;
    }

    public String getSmall() {
        return small;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getBig() {
        return big;
    }

    public void setBig(String big) {
        this.big = big;
    }

    public String getZoom() {
        return zoom;
    }

    public void setZoom(String zoom) {
        this.zoom = zoom;
    }

    public String getFile() {
        return file;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(medium);
        dest.writeString(big);
        dest.writeString(zoom);
        dest.writeString(file);
        dest.writeString(small);
    }
}
