/*
 * Lists a company's services in a vertical RecyclerView with a more button. setModel parses the
 * JSON array into CategoryService items and setCurrency stores the currency. onBindView hands both
 * to the adapter and sets the more button's visibility. A tapped service or the more button is
 * forwarded, together with this widget's tag, to each matching registered listener.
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
import net.garnetix.adapter.StickyServicesAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;

public class ServicesWidget extends DashboardWidget implements View.OnClickListener {
  private Currency currency;
  private StickyServicesAdapter adapter;
  private final ArrayList<CategoryService> services = new ArrayList<>();

  public ServicesWidget(@NonNull Context context) {
    super(context);
  }

  @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.view_company_services, container, true);
    RecyclerView pager = (RecyclerView) view.findViewById(R.id.services);
    adapter = new StickyServicesAdapter(createItemClick());
    adapter.setInfoVisible(false);
    adapter.disableSeparator();
    pager.setLayoutManager(new LinearLayoutManager(getContext()));
    pager.setAdapter(adapter);
    return view;
  }

  private SimpleItemClickListener createItemClick() {
    // Looks up the service at the tapped position and passes its ID with the tag, so the receiver
    // can tell which widget the click came from.
    return (v, pos) -> {
      for (DashboardEvent event : events) {
        if (event instanceof ItemClickListener) {
          ((ItemClickListener) event).onItemClicked(services.get(pos).getID(), getTag());
        }
      }
    };
  }

  /**
   * The more button shows only while fewer services are loaded than the inherited count, for
   * example 5 of 12.
   */
  @Override public void onBindView() {
    getContainerView().findViewById(R.id.more_button)
        .setVisibility(services.size() < count ? View.VISIBLE : View.GONE);
    setupCount();
    getContainerView().findViewById(R.id.more_button).setOnClickListener(this);

    // The currency is read at bind time, so setCurrency must be called before onBindView for it to
    // reach the adapter.
    adapter.setCurrency(currency);
    adapter.setAll(services);
  }

  @Override public void onClick(View v) {
    for (DashboardEvent event : events) {
      if (event instanceof MoreClickListener) {
        ((MoreClickListener) event).onMoreClick(getTag());
      }
    }
  }

  @Override public void initCallbacks() {

  }

  @Override public void setModel(JSONArray data) {
    // Repeated calls append to the list rather than replace it.
    for (int i = 0; i < data.size(); i++) {
      services.add(new CategoryService(data.getJSONObject(i), 0, ""));
    }
  }

  @Override public String getTitle() {
    return Garnetix.getStr(R.string.services);
  }

  /**
   * Returns the number of loaded services, not the inherited count that decides whether the more
   * button shows.
   */
  @Override public int getCount() {
    return services.size();
  }

  @Override public String getTag() {
    return ServicesWidget.class.getSimpleName();
  }

  public void setCurrency(Currency currency) {
    this.currency = currency;
  }
}
