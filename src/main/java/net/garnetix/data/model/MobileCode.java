/*
 * Describes one dialling code entry as Gson reads it: the numeric code, two length values from
 * length_max and length_used, and a nested Country. It is Parcelable, and the constructor and
 * writeToParcel must list the same four fields in the same order. The creator rebuilds the object
 * from a parcel, and the setters let callers change the object after it is built.
 */
package net.garnetix.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MobileCode implements Parcelable {

    @SerializedName("code")
    private int code;
    @SerializedName("length_max")
    private int lengthMax;
    @SerializedName("length_used")
    private int lengthUsed;
    @SerializedName("country")
    private Country country;

    /**
     * The order is int code, int lengthMax, int lengthUsed, then the country parcelable. Any
     * change must be made here and in writeToParcel together.
     */
    protected MobileCode(Parcel in) {
        code = in.readInt();
        lengthMax = in.readInt();
        lengthUsed = in.readInt();
        // Country's own class loader is passed so the nested parcelable can be found when the
        // parcel is unmarshalled.
        country = in.readParcelable(Country.class.getClassLoader());
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays from a parcel.
     */
    public static final Parcelable.Creator<MobileCode> CREATOR = new Parcelable.Creator<MobileCode>() {
        @Override
        public MobileCode createFromParcel(Parcel in) {
            return new MobileCode(in);
        }

        @Override
        public MobileCode[] newArray(int size) {
            return new MobileCode[size];
        }
    };

    @Override
    public int describeContents() {
    return 0;
    }

    /**
     * The flags value is passed through to the nested Country so it writes itself under the same
     * conditions.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(lengthMax);
        dest.writeInt(lengthUsed);
        dest.writeParcelable(country, flags);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getLengthMax() {
        return lengthMax;
    }

    public void setLengthMax(int lengthMax) {
        this.lengthMax = lengthMax;
    }

    public int getLengthUsed() {
        return lengthUsed;
    }

    public void setLengthUsed(int lengthUsed) {
        this.lengthUsed = lengthUsed;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }
}
