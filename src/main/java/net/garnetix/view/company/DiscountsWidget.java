/*
 * Shows a card with a swipeable pager of discounts. setModel appends a Discount for each JSON
 * item. onBindView builds the pager adapter, sizes the pager, sets the "more" button's visibility
 * and gives the list to the adapter. Taps on items and on the more button are forwarded to each
 * event in events that implements the matching listener, with getTag naming the source. setGlobal
 * must come before onBindView, because the adapter type is chosen there.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.discount.DiscountCompanyPagerAdapter;
import net.garnetix.adapter.discount.DiscountPagerAdapter;
import net.garnetix.adapter.discount.DiscountsAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.ItemClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Discount;

public class DiscountsWidget extends DashboardWidget implements View.OnClickListener {
    private final ArrayList<Discount> discounts = new ArrayList<>();
    /**
     * When set, the card uses the general discount adapter and always shows the more button.
     */
    private boolean global = false;
    private PagerAdapter discountAdapter;

    public DiscountsWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.view_company_discounts, container, true);
    }

    private void setupViewPager(View container) {
        ViewPager viewPager = container.findViewById(R.id.discounts_pager);
        // A new adapter is built on each bind and replaces the old one.
        discountAdapter = global ? new DiscountPagerAdapter(createItemCLick()) : new DiscountCompanyPagerAdapter(createItemCLick());
        // The height is 180 dips plus the toolbar height plus two small margins: at density 2,
        // with dimens of 112 and 16, it is 360 + 112 + 32 = 504.
        int height = (int) (Garnetix.getDensity() * 180f +
                Garnetix.getDimen(R.dimen.toolbar_height) + Garnetix.getDimen(R.dimen.small_margin) * 2);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        viewPager.setAdapter(discountAdapter);
    }

    private SimpleItemClickListener createItemCLick() {
        // position indexes discounts, so the adapter's order must match this list.
        return (view, position) -> {
            for (DashboardEvent event : events) {
                if (event instanceof ItemClickListener) {
                    ((ItemClickListener) event).onItemClicked(discounts.get(position).getId(), getTag());
                }
            }
        };
    }

    @Override
    public void onBindView() {
        View container = getContainerView();
        setupViewPager(container);

        // Visible when fewer discounts are loaded than the total: with 5 loaded and count 12 it
        // shows; with count 0 it stays hidden.
        container.findViewById(R.id.more_button).setVisibility(discounts.size() < count ? View.VISIBLE : View.GONE);
        setupCount();

        // Global mode overrides the check above.
        if (global)
            container.findViewById(R.id.more_button).setVisibility(View.VISIBLE);

        container.findViewById(R.id.more_button).setOnClickListener(this);

        ((DiscountsAdapter) discountAdapter).setDiscounts(discounts);
    }

    @Override
    public void onClick(View v) {
        // events must be set before a click arrives, because it is iterated with no null check.
        for (DashboardEvent event : events) {
            if (event instanceof MoreClickListener) {
                ((MoreClickListener) event).onMoreClick(getTag());
            }
        }
    }

    @Override
    public void setModel(JSONArray data) {
        // Items are appended, so repeated calls accumulate; the adapter sees them only at the next
        // onBindView.
        for (int i = 0; i < data.size(); i++) {
            discounts.add(new Discount(data.getJSONObject(i)));
        }

        invalidate();
    }

    @Override
    public String getTitle() {
        return Garnetix.getStr(R.string.discounts);
    }

    @Override
    public int getCount() {
        // With no count set, setupCount shows the number of loaded discounts.
        return discounts.size();
    }

    @Override
    public void initCallbacks() {

    }

    @Override
    public String getTag() {
        return DiscountsWidget.class.getSimpleName();
    }

    public void setGlobal() {
        global = true;
    }

}
