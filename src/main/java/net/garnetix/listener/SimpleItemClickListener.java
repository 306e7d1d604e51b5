package net.garnetix.listener;

import android.view.View;

/**
 * Callback fired when a list item is clicked, passing the clicked view and its position.
 */
public interface SimpleItemClickListener {
    /**
     * position is the clicked item's position in its list.
     */
    void onItemClick(View view, int position);
}
