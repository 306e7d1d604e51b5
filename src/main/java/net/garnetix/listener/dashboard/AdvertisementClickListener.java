/*
 * Callback with one no-argument method for an advertisement click, typed as a DashboardEvent.
 */
package net.garnetix.listener.dashboard;

public interface AdvertisementClickListener extends DashboardEvent {
    void onAdvertisementClicked();
}
