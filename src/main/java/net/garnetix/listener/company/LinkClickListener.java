package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;

/**
 * Callback fired when a company link is clicked, passing its address.
 */
public interface LinkClickListener extends DashboardEvent {
    /**
     * Receives the address as given; opening it is left to the listener.
     */
    void onLinkClicked(String link);
}
