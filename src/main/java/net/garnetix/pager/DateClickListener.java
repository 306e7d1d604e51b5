/*
 * Callback that adapters fire with a clicked cell's timestamp.
 */
package net.garnetix.pager;

public interface DateClickListener {

    void onDateClicked(long date);
}
