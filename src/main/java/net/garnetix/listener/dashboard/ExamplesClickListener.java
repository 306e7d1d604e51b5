/*
 * Callback with one no-argument method for a click on examples, typed as a DashboardEvent.
 */
package net.garnetix.listener.dashboard;

public interface ExamplesClickListener extends DashboardEvent {
    void onExamplesClick();
}
