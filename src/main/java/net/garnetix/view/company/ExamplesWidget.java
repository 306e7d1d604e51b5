/*
 * Shows example images in a horizontal list in the adapter's big mode. The adapter is created in
 * onCreateView, during the base constructor. setModel appends ImagesURL entries, and onBindView
 * sets the "more" button's visibility and gives the list to the adapter. An image tap and the more
 * button both send onExamplesClick to each ExamplesClickListener in events.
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
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.listener.dashboard.ExamplesClickListener;
import net.garnetix.model.ImagesURL;

public class ExamplesWidget extends DashboardWidget implements View.OnClickListener {

    private final ArrayList<ImagesURL> imagesURLs = new ArrayList<>();
    /**
     * Assigned in onCreateView during the base constructor; it has no initializer, so that value
     * stays.
     */
    private AlbumAdapter adapter;

    public ExamplesWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.view_company_examples, container, true);
        adapter = new AlbumAdapter(createItemClick());
        adapter.setBig();
        RecyclerView examplesList = view.findViewById(R.id.examples);
        examplesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        examplesList.setAdapter(adapter);

        view.findViewById(R.id.more_button).setOnClickListener(this);
        return view;
    }

    private SimpleItemClickListener createItemClick() {
        // The tapped position is not used: any image reports the same event.
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof ExamplesClickListener) {
                    ((ExamplesClickListener) event).onExamplesClick();
                }
            }
        };
    }

    @Override
    public void onBindView() {
        // With 4 images and count 20 the button shows; with count 0 it is hidden.
        getContainerView().findViewById(R.id.more_button).setVisibility(imagesURLs.size() < count ? View.VISIBLE : View.GONE);
        setupCount();

        getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
        adapter.setImagesURLs(imagesURLs);
    }

    @Override
    public void setModel(JSONArray data) {
        // Entries are appended, so repeated calls accumulate until the next bind hands the list
        // over.
        for (int i = 0; i < data.size(); i++) {
            imagesURLs.add(new ImagesURL(data.getJSONObject(i)));
        }
    }

    @Override
    public void onClick(View v) {
        for (DashboardEvent event : events) {
            if (event instanceof ExamplesClickListener) {
                ((ExamplesClickListener) event).onExamplesClick();
            }
        }
    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.examples);
    }

    @Override
    public int getCount() {
        // Returns count, so setupCount hides the badge unless setCount gave a nonzero total.
        return count;
    }

    @Override
    public String getTag() {
        return ExamplesWidget.class.getSimpleName();
    }

    @Override
    public void initCallbacks() {

    }

}
