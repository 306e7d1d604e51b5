/*
 * Callbacks from the calendar when the shown month changes or a date is picked.
 */
package net.garnetix.pager;

public interface CalendarListener {
    void onChangeMonth(int month, int year);

    void onSelectDate(long date);
}
