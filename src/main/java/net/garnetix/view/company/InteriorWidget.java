/*
 * Shows interior photos in a horizontal list. setModel appends ImagesURL entries, and onBindView
 * gives the list to the adapter that was created in onCreateView during the base constructor. A
 * tap sends the tapped position and the photo list to each CollectionClickListener in events.
 * getCount returns 0, so the badge appears only after setCount.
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
import net.garnetix.adapter.AlbumAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.ImagesURL;

public class InteriorWidget extends DashboardWidget {

    private final ArrayList<ImagesURL> imagesURLs = new ArrayList<>();
    /**
     * Assigned in onCreateView during the base constructor; it has no initializer, so that value
     * stays.
     */
    private AlbumAdapter adapter;

    public InteriorWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.view_company_interior, container, true);
        adapter = new AlbumAdapter(createItemClick());
        RecyclerView interiorList = view.findViewById(R.id.interior);
        interiorList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        interiorList.setAdapter(adapter);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        // events must be set before a tap arrives, because it is iterated with no null check.
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof CollectionClickListener) {
                    ((CollectionClickListener) event).onCollectionClicked(position, imagesURLs);
                }
            }
        };
    }

    @Override
    public void onBindView() {
        // Here count comes only from setCount, since getCount is 0.
        setupCount();
        adapter.setImagesURLs(imagesURLs);
    }

    @Override
    public void setModel(JSONArray data) {
        // Entries are appended, so repeated calls add to earlier ones.
        for (int i = 0; i < data.size(); i++) {
            imagesURLs.add(new ImagesURL(data.getJSONObject(i)));
        }
    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.interior);
    }

    @Override
    public int getCount() {
        // Returns 0 so the badge depends on setCount alone.
        return 0;
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTag() {
        return InteriorWidget.class.getSimpleName();
    }

}
