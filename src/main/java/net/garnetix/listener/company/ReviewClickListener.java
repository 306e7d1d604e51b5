package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Review;

/**
 * Callbacks of the reviews widget: add a review, delete one's own review, open the review at a
 * position.
 */
public interface ReviewClickListener extends DashboardEvent {
    void addReview();

    /**
     * Receives the Review itself rather than a position; meant only for one's own review.
     */
    void onDeleteClicked(Review review);

    void onItemClicked(int position);
}
