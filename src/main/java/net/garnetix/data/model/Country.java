package net.garnetix.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Country of a mobile code entry: {"iso": "RU", "value": "Россия"}. Parcel order is iso then
 * value.
 */
public class Country implements Parcelable {

    /**
     * Two-letter country code, compared with the checked country of the preferences.
     */
    @SerializedName("iso")
    private String iso;
    /**
     * Country name shown in the code list.
     */
    @SerializedName("value")
    private String value;

    /**
     * Reads in the write order, iso then value; a null string is written and read back as null.
     */
    protected Country(Parcel in) {
        iso = in.readString();
        value = in.readString();
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    public String getIso() {
        return iso;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the constructor above.
        dest.writeString(iso);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
