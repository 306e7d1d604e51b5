package net.garnetix.listener.company;

import java.util.ArrayList;

import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.ImagesURL;

/**
 * Callback fired when a picture of a collection is clicked, passing its position and the whole
 * collection.
 */
public interface CollectionClickListener extends DashboardEvent {
    /**
     * position is an index into images, which holds the whole collection.
     */
    void onCollectionClicked(int position, ArrayList<ImagesURL> images);
}
