/*
 * Holds one day's entry count and an intensity fraction, built from JSON, from plain values or
 * from a Parcel. The JSON constructor and the int constructor both divide the incoming intensity
 * by 100. The Parcel path restores the value that was already scaled, so it must not divide again.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class DayCharge implements Parcelable {

    private final float intensity;
    private final int entryCount;

    public DayCharge(int entryCount, float intensity) {
        this.entryCount = entryCount;
        // Scales the caller's percentage to a fraction, e.g. 75 becomes 0.75.
        this.intensity = intensity / 100;
    }

    public DayCharge() {
        entryCount = 0;
        intensity = 0;
    }

    public DayCharge(JSON json) {
        // Casting to float before dividing keeps the fraction; integer division would turn 75 /
        // 100 into 0.
        intensity = (float) json.getInt("intensity") / 100;
        entryCount = json.getInt("count");
    }

    public float getIntensity() {
        return intensity;
    }

    public int getEntryCount() {
        return entryCount;
    }

    protected DayCharge(Parcel in) {
        intensity = in.readFloat();
        entryCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(intensity);
        dest.writeInt(entryCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DayCharge> CREATOR = new Creator<DayCharge>() {
        @Override
        public DayCharge createFromParcel(Parcel in) {
            return new DayCharge(in);
        }

        @Override
        public DayCharge[] newArray(int size) {
            return new DayCharge[size];
        }
    };
}
