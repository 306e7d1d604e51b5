/*
 * Lists discounts page by page, either for all companies or for one company given by "bsID". The
 * first page is requested in onActivityCreated when nothing is loaded. Later pages are requested
 * by a scroll listener once the last item is fully visible, using the number already loaded as the
 * offset. isLoading blocks overlapping requests, and isLoadingFinished stops them once a page
 * returns fewer than LIMIT items. Tapping an item opens DiscountFragment for its id through the
 * wrapper.
 */
package net.garnetix.fragment.discount;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.discount.DiscountAdapter;
import net.garnetix.adapter.discount.DiscountCompanyListAdapter;
import net.garnetix.adapter.discount.DiscountsAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Discount;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsFragment extends ChildFragment {

    /**
     * Page size, and also the end-of-list test: a page shorter than this ends paging.
     */
    private static final int LIMIT = 5;
    /**
     * Outlives view recreation. Its size is the offset for the next query, and click positions
     * index into it.
     */
    private final ArrayList<Discount> discounts = new ArrayList<>();
    private boolean isLoadingFinished;
    private int company;
    private DiscountsAdapter adapter;
    private View fragmentView;
    private LinearLayoutManager manager;
    private boolean isLoading = false;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.discounts));
        if (getContext() instanceof GarnetixActivity) {
            // The drawer follows the wrapper's setting, and only a GarnetixActivity has one.
            if (getWrapper().isDrawerEnabled()) ((GarnetixActivity) getContext()).enableDrawer();
            else ((GarnetixActivity) getContext()).disableDrawer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        company = getArguments().getInt("bsID");
        setHasOptionsMenu(true);
        // A "bsID" of 0 selects the all-companies adapter; any other id selects the company list
        // adapter. Both share the same click listener.
        if (company == 0) adapter = new DiscountAdapter(createItemClickListener());
        else adapter = new DiscountCompanyListAdapter(createItemClickListener());
    }

    public RecyclerView.OnScrollListener loadListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // No scroll-triggered load before the first page has arrived or when the list is
                // empty.
                if (discounts.isEmpty()) return;
                int lastEntry = manager.findLastCompletelyVisibleItemPosition();
                // With 5 loaded, a last fully visible position of 4 (size minus one) continues to
                // the load, while position 3 returns here.
                if (lastEntry < discounts.size() - 1) return;
                if (isLoading || isLoadingFinished) return;
                // The flag is set before the request, so further scroll state changes while it is
                // pending do not start a duplicate request.
                isLoading = true;
                query();
            }
        };
    }

    private SimpleItemClickListener createItemClickListener() {
        return (view, position) -> {
            Bundle b = new Bundle();
            // The position indexes the fragment's list, which matches the adapter because both
            // receive the same pages in the same order.
            b.putInt("discount_id", discounts.get(position).getId());
            DiscountsFragment.this.getWrapper()
                    .setFragment(new DiscountFragment(), b, true);
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_discounts, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView rv = fragmentView.findViewById(R.id.discount_list);
        manager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(manager);
        rv.addOnScrollListener(loadListener());
        rv.setAdapter((RecyclerView.Adapter) adapter);
        // On view recreation the kept list is handed to the new adapter as a copy, and no query is
        // made.
        if (discounts.isEmpty()) query();
        else adapter.setDiscounts(new ArrayList<>(discounts));
    }

    private void query() {
        // The offset is the number already loaded. After 10 items this requests 5 starting at
        // offset 10, for the city from preferences.
        new MultiPartQuery(Queries.getCompaigns(LIMIT, discounts.size(), company, Preferences.getInstance().getCity().getId()),
                discountsListener(),
                fragmentView).execute();
    }

    private HttpResponseListener discountsListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // Cleared first so later scrolling can request again; onError clears it as well.
                isLoading = false;
                // An answer that arrives after the end was reached is dropped.
                if (isLoadingFinished) return;
                JSON jData = new JSON(answer.getJSONObject("data"));
                JSONArray jList = jData.getArray("list");
                ArrayList<Discount> discountList = new ArrayList<>();
                for (int i = 0; i < jList.size(); i++)
                    discountList.add(new Discount(jList.getJSONObject(i)));
                DiscountsFragment.this.discounts.addAll(discountList);
                adapter.addDiscounts(discountList);
                // The empty message appears only when no discounts have been loaded in total.
                if (DiscountsFragment.this.discounts.isEmpty())
                    fragmentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
                // A page of 3 ends paging. A page of exactly 5 allows another request, which may
                // return 0 and then end paging.
                if (discountList.size() < LIMIT) isLoadingFinished = true;
            }

            @Override
            public void onError(String msg, int errCode) {
                isLoading = false;
                Garnetix.showToast(msg);
            }
        };
    }
}
