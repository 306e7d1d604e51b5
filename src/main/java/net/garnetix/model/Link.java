/*
 * Represents one external link parsed from server JSON, with a drawable picked from its code,
 * parceled between Android components.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.R;
import net.garnetix.http.json.JSON;

public class Link implements Parcelable {

    private int imageID;
    private String key;
    private String label;
    private String value;

    /**
     * True when the link has no target, whether the value is null or empty; for example "" gives
     * true.
     */
    public boolean isEmpty() {
        if (value == null) return true;
        if (value.isEmpty()) return true;
        return false;
    }

    /**
     * Order here must match writeToParcel: key, label, imageID, value.
     */
    protected Link(Parcel in) {
        key = in.readString();
        label = in.readString();
        imageID = in.readInt();
        value = in.readString();
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * JSON fields map by name: "code" goes to key, "value" to the shown label and "link" to the
     * target. The codes fb, vk, web and ig each get their own icon. Any other code, for example
     * "tw", falls back to the generic ic_link.
     */
    public Link(JSON jsonObject) {
        key = jsonObject.getString("code");
        label = jsonObject.getString("value");
        value = jsonObject.getString("link");

        if (key.equals("fb")) {
            imageID = R.drawable.ic_link_fb;
        } else if (key.equals("vk")) {
            imageID = R.drawable.ic_link_vk;
        } else if (key.equals("web")) {
            imageID = R.drawable.ic_link_web;
        } else if (key.equals("ig")) {
            imageID = R.drawable.ic_link_insta;
        } else {
            imageID = R.drawable.ic_link;
        }
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getImageID() {
        return imageID;
    }


    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(label);
        dest.writeInt(imageID);
        dest.writeString(value);
    }
}
