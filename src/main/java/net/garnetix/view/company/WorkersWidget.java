/*
 * Shows a company's workers in a horizontally scrolling two-row grid with a more button. setModel
 * parses the JSON array into Worker items, and onBindView hands them to the adapter and sets the
 * more button's visibility. Taps on a worker or on the more button are forwarded, together with
 * this widget's tag, to each matching registered listener.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.WorkerGridAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Worker;

public class WorkersWidget extends DashboardWidget implements View.OnClickListener {
  private WorkerGridAdapter adapter;
  private final ArrayList<Worker> workers = new ArrayList<>();

  public WorkersWidget(@NonNull Context context) {
    super(context);
  }

  @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.view_company_workers, container, true);
    RecyclerView pager = (RecyclerView) view.findViewById(R.id.workers);
    adapter = new WorkerGridAdapter(createItemClick());
    // With a horizontal GridLayoutManager the span count of 2 is the number of rows, so items fill
    // two rows and the grid scrolls sideways.
    pager.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL,
        false));
    pager.setAdapter(adapter);
    return view;
  }

  private SimpleItemClickListener createItemClick() {
    // Passes the ID of the worker at the tapped position along with the tag.
    return (v, pos) -> {
      for (DashboardEvent event : events) {
        if (event instanceof ItemClickListener) {
          ((ItemClickListener) event).onItemClicked(workers.get(pos).getID(), getTag());
        }
      }
    };
  }

  /**
   * The more button shows only while fewer workers are loaded than the inherited count, for
   * example 4 loaded of 9.
   */
  @Override public void onBindView() {
    getContainerView().findViewById(R.id.more_button)
        .setVisibility(workers.size() < count ? View.VISIBLE : View.GONE);
    setupCount();
    getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
    adapter.setWorkers(workers);
  }

  @Override public void setModel(JSONArray data) {
    // Repeated calls append to the list rather than replace it.
    for (int i = 0; i < data.size(); i++) {
      workers.add(new Worker(data.getJSONObject(i)));
    }
  }

  @Override public void initCallbacks() {

  }

  @Override public void onClick(View v) {
    for (DashboardEvent event : events) {
      if (event instanceof MoreClickListener) {
        ((MoreClickListener) event).onMoreClick(getTag());
      }
    }
  }

  @Override public String getTitle() {
    return Garnetix.getStr(R.string.workers);
  }

  /**
   * Unlike ServicesWidget, reports the inherited count rather than the number of loaded workers.
   */
  @Override public int getCount() {
    return count;
  }

  @Override public String getTag() {
    return WorkersWidget.class.getSimpleName();
  }
}
