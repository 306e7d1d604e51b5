/*
 * Holds calendar display settings and a sorted map of DayCharge entries keyed by string. The put,
 * remove, containsKey and get methods act on that map directly. Only the checked date, the
 * month-area flag, the item height and the six-month flag travel through a Parcel. The day map and
 * pagerID do not, so a restored instance starts with an empty map and pagerID 0.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeMap;

public class CalendarModel implements Parcelable {
    /**
     * The TreeMap keeps keys in ascending string order. It is initialized here, so it is also
     * non-null in the Parcel constructor, because field initializers run before that constructor's
     * body.
     */
    private TreeMap<String, DayCharge> customDayModels = new TreeMap<>();
    private String checkedDate;
    private boolean showMonthArea = true;
    private int itemHeight = 36;
    private boolean sixMonth = true;
    private int pagerID;

    public CalendarModel() {
    }

    public void setCheckedDate(String checkedDate) {
        this.checkedDate = checkedDate;
    }

    /**
     * Merges rather than replaces: entries with matching keys are overwritten and every other
     * entry already in the map is kept.
     */
    public void setCalendarModel(TreeMap<String, DayCharge> charges) {
        customDayModels.putAll(charges);
    }

    public boolean isEmpty() {
        if (customDayModels == null) return true;
        if (customDayModels.isEmpty()) return true;
        return false;
    }

    public void put(String key, DayCharge dayCharge) {
        if (customDayModels != null)
            customDayModels.put(key, dayCharge);
    }

    public boolean containsKey(String key) {
        if (customDayModels != null)
            return customDayModels.containsKey(key);
        return false;
    }

    public void remove(String key) {
        if (customDayModels != null)
            customDayModels.remove(key);
    }

    public String getCheckedDate() {
        return checkedDate;
    }

    /**
     * Returns null when the key has no entry.
     */
    public DayCharge get(String key) {
        return customDayModels.get(key);
    }

    public void setShowMonthArea(boolean value) {
        showMonthArea = value;
    }

    public void setSixMonth(boolean value) {
        sixMonth = value;
    }

    public boolean isSixMonth() {
        return sixMonth;
    }

    public boolean isShowMonthArea() {
        return showMonthArea;
    }

    public void setItemHeight(int dp) {
        itemHeight = dp;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Reads the four parcelled fields in the order writeToParcel writes them; each boolean travels
     * as a byte, and any nonzero byte means true.
     */
    protected CalendarModel(Parcel in) {
        checkedDate = in.readString();
        showMonthArea = in.readByte() != 0;
        itemHeight = in.readInt();
        sixMonth = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CalendarModel> CREATOR = new Creator<CalendarModel>() {
        @Override
        public CalendarModel createFromParcel(Parcel in) {
            return new CalendarModel(in);
        }

        @Override
        public CalendarModel[] newArray(int size) {
            return new CalendarModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only four fields are written; any field added here must be read at the same position in
        // CalendarModel(Parcel), or every later read shifts.
        dest.writeString(checkedDate);
        dest.writeByte((byte) (showMonthArea ? 1 : 0));
        dest.writeInt(itemHeight);
        dest.writeByte((byte) (sixMonth ? 1 : 0));
    }

    public void setPagerID(int pagerID) {
        this.pagerID = pagerID;
    }

    public int getPagerID() {
        return pagerID;
    }
}
