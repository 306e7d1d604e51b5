/*
 * Extends JournalDay with four flags that tell which parts of a calendar day are marked. The flags
 * are read from a JSON object under the keys night, morning, day and evening. They are exposed
 * through the has methods and carried across Parcel boundaries after the JournalDay fields.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import net.garnetix.http.json.JSON;

public class OverviewDay extends JournalDay implements Parcelable {

    private boolean night = false, morning = false, day = false, evening = false;

    /**
     * The calendar goes to JournalDay, and the four flags come only from the JSON object.
     */
    public OverviewDay(Calendar calendar, JSON object) {
        super(calendar);

        night = object.getBoolean("night");
        morning = object.getBoolean("morning");
        day = object.getBoolean("day");
        evening = object.getBoolean("evening");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields must be written first, because OverviewDay(Parcel) calls super(in)
        // before it reads the four flag bytes in this same order.
        super.writeToParcel(dest, flags);
        dest.writeByte(this.night ? (byte) 1 : (byte) 0);
        dest.writeByte(this.morning ? (byte) 1 : (byte) 0);
        dest.writeByte(this.day ? (byte) 1 : (byte) 0);
        dest.writeByte(this.evening ? (byte) 1 : (byte) 0);
    }

    protected OverviewDay(Parcel in) {
        super(in);
        this.night = in.readByte() != 0;
        this.morning = in.readByte() != 0;
        this.day = in.readByte() != 0;
        this.evening = in.readByte() != 0;
    }

    public static final Creator<OverviewDay> CREATOR = new Creator<OverviewDay>() {
        @Override
        public OverviewDay createFromParcel(Parcel source) {
            return new OverviewDay(source);
        }

        @Override
        public OverviewDay[] newArray(int size) {
            return new OverviewDay[size];
        }
    };

    public boolean hasEvening() {
        return evening;
    }

    public boolean hasDay() {
        return day;
    }

    public boolean hasMoring() {
        return morning;
    }

    public boolean hasNight() {
        return night;
    }
}
