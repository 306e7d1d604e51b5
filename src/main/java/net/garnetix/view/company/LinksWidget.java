/*
 * Shows the company's links in a horizontal list. setModel appends a Link for each JSON item, and
 * onBindView gives the list to the adapter that was created in onCreateView. A tap looks up the
 * link at the tapped position and sends its value to each LinkClickListener in events. getCount
 * returns 0, so the badge shows only after setCount.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.LinksAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.LinkClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Link;

public class LinksWidget extends DashboardWidget {

    private final ArrayList<Link> links = new ArrayList<>();
    /**
     * Assigned in onCreateView during the base constructor; it has no initializer, so that value
     * stays.
     */
    private LinksAdapter adapter;

    public LinksWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.view_company_links, container, true);
        adapter = new LinksAdapter(createItemClick());
        RecyclerView linksList = view.findViewById(R.id.links);
        linksList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        linksList.setAdapter(adapter);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        // position indexes links, so the adapter must show them in list order.
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof LinkClickListener) {
                    ((LinkClickListener) event).onLinkClicked(links.get(position).getValue());
                }
            }
        };
    }

    @Override
    public void onBindView() {
        setupCount();
        adapter.setLinks(links);
    }

    @Override
    public void setModel(JSONArray data) {
        // Links are appended, so repeated calls accumulate.
        for (int i = 0; i < data.size(); i++) {
            links.add(new Link(data.getJSONObject(i)));
        }
    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.links);
    }

    @Override
    public int getCount() {
        // Returns 0 so the badge appears only after setCount.
        return 0;
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTag() {
        return LinksWidget.class.getSimpleName();
    }
}
