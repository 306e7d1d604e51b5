package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;

/**
 * Callback fired when the "more" link of a company widget is clicked, passing the widget's class
 * simple name.
 */
public interface MoreClickListener extends DashboardEvent {
    /**
     * Renaming the widget class changes widgetName, since it is the class simple name.
     */
    void onMoreClick(String widgetName);
}
