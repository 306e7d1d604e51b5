/*
 * Snapshot of one calendar day taken from a Calendar, plus an intensity value set later, parceled
 * for passing between Android components.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class JournalDay implements Parcelable {

    private int dayName;
    private int month;
    private long date;
    private int dayNumber;
    /**
     * Stays -1 until setIntensity is called, which marks a day that has no value yet.
     */
    private float intensity;


    /**
     * Copies the values at construction, so later changes to the Calendar do not reach this
     * object. month follows Calendar and is 0-based (January is 0). dayName holds the
     * Calendar.DAY_OF_WEEK number, from 1 for Sunday to 7 for Saturday.
     */
    public JournalDay(Calendar calendar) {
        dayNumber = calendar.get(Calendar.DAY_OF_MONTH);
        date = calendar.getTimeInMillis();
        dayName = calendar.get(Calendar.DAY_OF_WEEK);
        month = calendar.get(Calendar.MONTH);
        intensity = -1;
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected JournalDay(Parcel in) {
        dayName = in.readInt();
        month = in.readInt();
        date = in.readLong();
        dayNumber = in.readInt();
        intensity = in.readFloat();
    }

    public static final Creator<JournalDay> CREATOR = new Creator<JournalDay>() {
        @Override
        public JournalDay createFromParcel(Parcel in) {
            return new JournalDay(in);
        }

        @Override
        public JournalDay[] newArray(int size) {
            return new JournalDay[size];
        }
    };

    public Long getDate() {
        return date;
    }

    public int getMonth() {

        return month;
    }

    public int getDayOfWeek() {
        return dayName;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dayName);
        dest.writeInt(month);
        dest.writeLong(date);
        dest.writeInt(dayNumber);
        dest.writeFloat(intensity);
    }

    public Float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
