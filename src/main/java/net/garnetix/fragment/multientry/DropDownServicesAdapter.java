/*
 * Lists services with name, duration, price and optional discount, followed by one summary row
 * that adds up cost, full price and duration. The position equal to the list size is the summary
 * row, and the layout resource id doubles as the view type. Each service row's delete button
 * reports its adapter position to the listener given in the constructor; removeItem then removes
 * that service and refreshes the summary. setCurrency must be called before any row is bound,
 * since every price string appends the currency abbreviation.
 */
package net.garnetix.fragment.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Service;
import net.garnetix.util.DateUtil;
import net.garnetix.util.FormatUtils;

public class DropDownServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SimpleItemClickListener clickListener;
    /**
     * Starts empty, so getItemCount is 0 and no summary row shows until a list is set.
     */
    private ArrayList<CategoryService> serviceList = new ArrayList<>();
    private Currency currency;

    public DropDownServicesAdapter(SimpleItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Keeps the caller's list itself, so later changes by the caller show up here. No notify call
     * is made, so the view refreshes only when the caller triggers it.
     */
    public void setServiceList(ArrayList<CategoryService> serviceList) {
        this.serviceList = serviceList;
    }

    // The view type is the layout resource id
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // i is the view type from getItemViewType, which is a layout id, so it can be inflated
        // directly.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);
        if (i == R.layout.list_item_total_services) {
            return new ViewHolderTotal(v);
        }
        return new ViewHolderService(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The position after the last service is the summary row. With 3 services, positions 0 to
        // 2 are services and 3 is the summary.
        if (i == serviceList.size()) {
            setupTotalView((ViewHolderTotal) viewHolder);
        } else {
            Service item = serviceList.get(i);
            setupItem((ViewHolderService) viewHolder, item);
        }
    }

    private void setupTotalView(ViewHolderTotal viewHolder) {
        boolean floating = false;
        float cost = 0;
        float oldPrice = 0;
        int time = 0;
        // cost takes each service's discount cost when it has one, while oldPrice always takes the
        // full cost. Example: services costing 100 (discounted to 80) and 50 give cost 130 and
        // oldPrice 150, so the old price is shown.
        for (Service s : serviceList) {
            cost += s.hasDiscount() ? s.getDiscountCost() : s.getCost();
            time += s.getTime();
            oldPrice += s.getCost();
            // The flag becomes true if any service is floating, which puts the from_ot prefix on
            // both totals.
            if (s.isFloating()) {
                if (!floating) {
                    floating = true;
                }
            }
        }
        setupTotalView(floating, cost, oldPrice, time, viewHolder);
    }

    private void setupTotalView(boolean floating, float cost, float oldPrice, int time, ViewHolderTotal viewHolder) {
        // currency must already be set; its abbreviation follows each amount.
        viewHolder.sumService.setText(makeFloatingPrefix(floating) + FormatUtils.getMoneyValue(cost) + " " + currency.getAbbr());

        // Exact float comparison: with no discounts, both sums add the same costs in the same
        // order, so they are equal and the old price is hidden.
        if (oldPrice == cost) {
            viewHolder.oldPriceArea.setVisibility(View.GONE);
        } else {
            viewHolder.oldPriceArea.setVisibility(View.VISIBLE);
            viewHolder.oldPriceText.setText(makeFloatingPrefix(floating) + FormatUtils.getMoneyValue(oldPrice) + " " + currency.getAbbr());
        }

        viewHolder.time.setText(DateUtil.getUiTime(time, true));
    }

    private String makeFloatingPrefix(boolean floating) {
        // A space separates the prefix from the amount; a non-floating price gets no prefix.
        return floating ? Garnetix.getStr(R.string.from_ot) + " " : "";
    }

    private void setupItem(ViewHolderService viewHolder, Service item) {
        if (item.hasDiscount()) {
            setupDiscountService(viewHolder, item);
        } else {
            setupService(viewHolder, item);
        }
    }

    private void setupDiscountService(ViewHolderService viewHolder, Service item) {
        // The discount text is coloured with the service's own colour through getClr.
        viewHolder.discount.setTextColor(Garnetix.getClr(item.getColor()));
        viewHolder.name.setText(item.getName());
        viewHolder.time.setText(DateUtil.getUiTime(item.getTime(), true));
        // Service rows show getDiscountPrice and getPrice as returned, while the summary sums
        // getDiscountCost and getCost and formats them with getMoneyValue.
        viewHolder.cost.setText(makeFloatingPrefix(item.isFloating()) + item.getDiscountPrice() + " " + currency.getAbbr());
        viewHolder.oldPriceText.setText(makeFloatingPrefix(item.isFloating()) + item.getPrice() + " " + currency.getAbbr());
        viewHolder.discount.setText(item.getDiscount() + "%");
        viewHolder.oldPriceArea.setVisibility(View.VISIBLE);
        viewHolder.discount.setVisibility(View.VISIBLE);
    }

    private void setupService(ViewHolderService viewHolder, Service item) {
        viewHolder.name.setText(item.getName());
        viewHolder.cost.setText(makeFloatingPrefix(item.isFloating()) + item.getPrice() + " " + currency.getAbbr());
        viewHolder.time.setText(DateUtil.getUiTime(item.getTime(), true));
        // Both discount views are hidden here and shown in setupDiscountService, because a
        // recycled holder may still carry the other state.
        viewHolder.oldPriceArea.setVisibility(View.GONE);
        viewHolder.discount.setVisibility(View.GONE);
    }

    public void removeItem(int position) {
        removeService(position);
        notifyItemRemoved(position);
        // After removal the total row sits at the new list size, so it is refreshed to show the
        // new sums. Removing the last service leaves getItemCount at 0, so the total row is removed
        // as well.
        if (serviceList.isEmpty()) {
            notifyItemRemoved(0);
        } else {
            notifyItemChanged(serviceList.size());
        }
    }


    public void removeService(int position) {
        // An index outside the list throws from get before anything is removed; a null entry is
        // left in place.
        if (serviceList.get(position) != null) {
            serviceList.remove(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Same rule as onBindViewHolder: the position equal to the list size gets the summary
        // layout.
        return position == serviceList.size() ? R.layout.list_item_total_services : R.layout.list_item_action_service;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    // One extra row at the end for the totals
    @Override
    public int getItemCount() {
        // An empty list shows nothing at all, not even a zero summary.
        return serviceList.isEmpty() ? 0 : serviceList.size() + 1;
    }

    /**
     * Holds the summary row's views; the old-price area is shown only when discounts make the two
     * sums differ.
     */
    class ViewHolderTotal extends RecyclerView.ViewHolder {
        private final RelativeLayout oldPriceArea;
        private final TextView oldPriceText;
        private final TextView sumService;
        private final TextView time;

        ViewHolderTotal(View v) {
            super(v);
            oldPriceArea = v.findViewById(R.id.old_cost_area);
            oldPriceText = v.findViewById(R.id.old_cost);
            sumService = v.findViewById(R.id.overall_cost);
            time = v.findViewById(R.id.time);
        }
    }

    class ViewHolderService extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView cost;
        private final TextView time;
        private final ImageView deleteButton;
        private final RelativeLayout oldPriceArea;
        private final TextView oldPriceText;
        private final TextView discount;

        ViewHolderService(View v) {
            super(v);
            name = v.findViewById(R.id.service_name);
            cost = v.findViewById(R.id.service_cost);
            time = v.findViewById(R.id.service_time);

            deleteButton = v.findViewById(R.id.delete_button);
            oldPriceArea = v.findViewById(R.id.old_cost_area);
            oldPriceText = v.findViewById(R.id.old_cost);
            discount = v.findViewById(R.id.discount_text);

            // Only the delete button reports clicks; the row itself gets no click listener here.
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the service's current index, and can be
            // RecyclerView.NO_POSITION (-1) while a change is still waiting for layout.
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
