/*
 * Base class for dashboard cards that the subclasses fill in. The constructor asks the subclass to
 * inflate its layout into this frame, then puts getTitle into the title view. Callers pass data
 * through setModel and listeners through setEvents, then call onBindView to render; most
 * subclasses call setupCount there to show or hide a count badge. onCreateView runs inside this
 * constructor, before subclass field initializers, so fields assigned there must have no
 * initializer.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.dashboard.DashboardEvent;

public abstract class DashboardWidget extends FrameLayout {
    private final View containerView;

    /**
     * Total set through setCount; 0 means none was given.
     */
    protected int count;
    /**
     * Listeners that subclasses pick from by instanceof when forwarding clicks.
     */
    protected ArrayList<DashboardEvent> events;

    public DashboardWidget(@NonNull Context context) {
        super(context);
        containerView = onCreateView(LayoutInflater.from(context), this);
        // A null view leaves containerView null and skips the title.
        if (containerView == null)
            return;

        TextView title = containerView.findViewById(R.id.title);
        title.setText(getTitle());
    }

    public void onActivityResult(int requestCode, Intent data) {

    }

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    public abstract void onBindView();

    @Override
    public abstract String getTag();

    /**
     * A nonzero value from setCount wins over getCount: with setCount(12) the badge shows 12; with
     * count 0 and getCount 5 it shows 5; if both are 0 the badge is hidden.
     */
    protected void setupCount() {
        int count;
        if (this.count == 0)
            count = getCount();
        else
            count = this.count;

        TextView countText = containerView.findViewById(R.id.count);
        if (count == 0)
            countText.setVisibility(GONE);
        else
            countText.setText(String.valueOf(count));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public View getContainerView() {
        return containerView;
    }

    public abstract String getTitle();

    public abstract int getCount();

    public abstract void setModel(JSONArray data);

    public abstract void initCallbacks();

    /**
     * initCallbacks runs after the list is stored, so subclasses can read events there.
     */
    public void setEvents(ArrayList<DashboardEvent> events) {
        this.events = events;
        initCallbacks();
    }
}
