package net.garnetix.listener;

import android.view.View;

/**
 * Callback fired when a drawer row is clicked, passing its adapter position and partition id.
 */
public interface DrawerClickListener {
    /**
     * id is the row's Partition id, not its position in the adapter.
     */
    void onDrawerItemClicked(View view, int position, int id);
}
