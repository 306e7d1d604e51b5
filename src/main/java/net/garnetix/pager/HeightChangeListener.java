/*
 * Callback that receives the calendar's current and maximum heights.
 */
package net.garnetix.pager;

public interface HeightChangeListener {
    void onHeightChange(int height, int maxHeight);
}
