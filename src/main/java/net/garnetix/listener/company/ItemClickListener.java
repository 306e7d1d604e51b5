package net.garnetix.listener.company;

import net.garnetix.listener.dashboard.DashboardEvent;

/**
 * Callback fired when an item of a company widget is clicked, passing the item's id and the
 * widget's class simple name.
 */
public interface ItemClickListener extends DashboardEvent {
    /**
     * widgetName is the widget's class simple name, so renaming that class changes the value.
     */
    void onItemClicked(int id, String widgetName);
}
