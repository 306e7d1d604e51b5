package net.garnetix.listener;

/**
 * Callback fired when a date is chosen, passing it in milliseconds.
 */
public interface SelectDateListener {
    /**
     * Milliseconds, the unit of Date and Calendar.setTimeInMillis.
     */
    void onSelectDate(long date);
}
