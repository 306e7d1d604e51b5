package net.garnetix.listener;

/**
 * Callbacks of a time list: a time chosen for the row at position, and the row's add, delete and
 * header taps.
 */
public interface TimeChooseListener {
    /**
     * position is the row of the time list; the other callbacks take the same position.
     */
    void onTimeChoose(String date, String time, int position);

    void onAddClicked(int position);

    void onDeleteClicked(int position);

    void onHeaderClicked(int position);
}
