/*
 * Shows services as rows grouped under sticky category headers, over the item list kept by the
 * base RecyclerArrayAdapter. Binding a row first fills its name, duration and price text, adding
 * an old price and a percentage badge when the service has a discount. It then applies either the
 * selected or the normal colour scheme, chosen by isSelected on the item's ID. Header views show
 * the category name of the item at the given position. Row and header taps both go to one
 * SimpleItemClickListener along with the adapter position. setCurrency must be called before rows
 * are bound, because every price string appends the currency abbreviation.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.util.DateUtil;

public class StickyServicesAdapter extends RecyclerArrayAdapter<CategoryService, RecyclerView.ViewHolder> {

    private final SimpleItemClickListener listener;

    private Currency currency;

    /**
     * Defaults to true; when false, each row's info icon is set to GONE, so it also takes no space
     * in the layout.
     */
    private boolean infoVisible = true;

    /**
     * Applies to every row at once, and no method here turns it back on after disableSeparator has
     * run.
     */
    private boolean separatorVisible = true;

    public StickyServicesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_service, parent, false);
        return new ViewHolderService(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderService h = (ViewHolderService)holder;
        CategoryService item = getItem(position);
        setupItem(h, item);
        // This is set on every bind because holders are recycled and may still carry another row's
        // visibility.
        h.infoButton.setVisibility(infoVisible ? View.VISIBLE : View.GONE);
        // Colouring runs after setupItem, so for a selected row it overrides the badge colour that
        // setupDiscountService just set.
        if (isSelected(item.getID())) {
            colorSelectableItems(h);
        } else {
            returnColor(h, item);
        }
    }

    /**
     * Takes effect only on rows as they are next bound; rows already on screen keep their
     * separator until rebound.
     */
    public void disableSeparator() {
        separatorVisible = false;
    }

    public void setInfoVisible(boolean infoVisible) {
        this.infoVisible = infoVisible;
    }

    /**
     * Both branches set the visibility of the old-price area and of the badge, so a recycled
     * holder never keeps the other branch's layout.
     */
    private void setupItem(ViewHolderService holder, CategoryService service) {
        if (service.hasDiscount())
            setupDiscountService(holder, service);
        else
            setupService(holder, service);
        holder.separator.setVisibility(separatorVisible ? View.VISIBLE : View.GONE);
    }

    private void setupDiscountService(ViewHolderService holder, CategoryService service) {
        holder.discount.setTextColor((int)Garnetix.getClr(service.getColor()));
        holder.name.setText(service.getName());
        holder.time.setText(DateUtil.getUiTime(service.getTime(), true));
        // Example: a floating service with discount price 400, price 500 and discount 20 shows the
        // from_ot string then 400 and the abbreviation as its cost, the same prefix with 500 as
        // the old price, and a badge of "20%". A fixed-price service shows the bare numbers.
        String newPrice = service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getDiscountPrice() : String.valueOf(service.getDiscountPrice());
        holder.cost.setText(newPrice + " " + currency.getAbbr());
        String price = service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getPrice() : String.valueOf(service.getPrice());
        holder.oldPriceText.setText(price + " " + currency.getAbbr());
        holder.discount.setText(service.getDiscount() + "%");
        holder.oldPriceArea.setVisibility(View.VISIBLE);
        holder.discount.setVisibility(View.VISIBLE);
    }

    private void setupService(ViewHolderService holder, CategoryService service) {
        holder.name.setText(service.getName());
        String price = service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getPrice() : String.valueOf(service.getPrice());
        holder.cost.setText(price + " " + currency.getAbbr());
        holder.time.setText(DateUtil.getUiTime(service.getTime(), true));
        holder.oldPriceArea.setVisibility(View.GONE);
        holder.discount.setVisibility(View.GONE);
    }

    /**
     * Selected scheme: accent background, white texts, translucent white for the old price and its
     * cross line, and the checked info icon.
     */
    private void colorSelectableItems(ViewHolderService holder) {
        holder.itemView.setBackgroundColor(Garnetix.getClr(R.color.theme_accent_2));
        holder.name.setTextColor((int)Garnetix.getClr(R.color.white));
        holder.cost.setTextColor((int)Garnetix.getClr(R.color.white));
        holder.time.setTextColor((int)Garnetix.getClr(R.color.white));
        holder.discount.setTextColor((int)Garnetix.getClr(R.color.white));
        holder.oldPriceText.setTextColor((int)Garnetix.getClr(R.color.white_30));
        holder.crossLine.setBackgroundColor(Garnetix.getClr(R.color.white_30));
        holder.infoButton.setImageResource(R.drawable.discount_info_checked);
    }

    /**
     * Restores every property that colorSelectableItems changes, including the badge's per-service
     * colour, so a holder recycled from a selected row looks normal again.
     */
    private void returnColor(ViewHolderService holder, CategoryService service) {
        holder.itemView.setBackgroundColor(Garnetix.getClr(R.color.white));
        holder.name.setTextColor((int)Garnetix.getClr(R.color.body_text_1));
        holder.cost.setTextColor((int)Garnetix.getClr(R.color.body_text_2));
        holder.time.setTextColor((int)Garnetix.getClr(R.color.body_text_2));
        holder.discount.setTextColor((int)Garnetix.getClr(service.getColor()));
        holder.oldPriceText.setTextColor((int)Garnetix.getClr(R.color.body_text_3));
        holder.crossLine.setBackgroundColor(Garnetix.getClr(R.color.body_text_3));
        holder.infoButton.setImageResource(R.drawable.discount_info);
    }

    /**
     * Items that share a category ID share a header ID; a null item maps to header ID 0.
     */
    @Override
    public long getHeaderId(int position) {
        if (getItem(position) == null)
            return 0;
        return getItem(position).getCategoryID();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_category_service, parent, false);
        return new ViewHolderHour(itemView);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null item returns early, so the header keeps whatever text it showed last.
        CategoryService c = getItem(position);
        if (c == null)
            return;
        ViewHolderHour h = (ViewHolderHour)holder;
        h.category.setText(c.getCategoryName());
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Both the whole row and its info icon report taps, so the listener must tell them apart by
     * the ID of the view it is passed.
     */
    class ViewHolderService extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View separator;

        private final TextView discount;

        private final TextView name;

        private final TextView cost;

        private final TextView time;

        private final RelativeLayout oldPriceArea;

        private final TextView oldPriceText;

        private final ImageView infoButton;

        private final View crossLine;

        ViewHolderService(View v) {
            super(v);
            v.setOnClickListener(this);
            separator = v.findViewById(R.id.separator);
            crossLine = v.findViewById(R.id.cross_line);
            infoButton = (ImageView)v.findViewById(R.id.info_icon);
            infoButton.setOnClickListener(this);
            discount = (TextView)v.findViewById(R.id.discount_text);
            name = (TextView)v.findViewById(R.id.service_name);
            cost = (TextView)v.findViewById(R.id.service_cost);
            oldPriceArea = (RelativeLayout)v.findViewById(R.id.old_cost_area);
            oldPriceText = (TextView)v.findViewById(R.id.old_cost);
            time = (TextView)v.findViewById(R.id.service_time);
        }

        @Override
        public void onClick(View v) {
            // The listener must handle RecyclerView.NO_POSITION, which getAdapterPosition returns
            // while the data is changing.
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * Header taps reach the same listener as row taps; only the view that is passed tells them
     * apart.
     */
    class ViewHolderHour extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView category;

        ViewHolderHour(View v) {
            super(v);
            v.setOnClickListener(this);
            category = (TextView)v.findViewById(R.id.category);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
