package net.garnetix.listener;

import android.view.View;

/**
 * Callbacks of a company row: the row itself, its map button and its popup menu button.
 */
public interface OnBSClickListener {
    /**
     * position is the row's position in the list, the same for all three callbacks.
     */
    void onItemClick(View view, int position);

    void onMapClick(View view, int position);

    void onPopupClick(View view, int position);
}
