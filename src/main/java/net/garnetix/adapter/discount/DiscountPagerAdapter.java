/*
 * Presents discounts from any company as RecyclerPagerAdapter pages built from list_item_discount,
 * with the same layout and bindings DiscountAdapter uses for a plain list. setDiscounts swaps in
 * the caller's list and addDiscounts appends to it, each redrawing all pages. onCreateViewHolder
 * caches a page's views in DiscountViewHolder, and onBindViewHolder fills them from the Discount
 * at that position. A click passes the page view and its adapter position to the listener.
 */
package net.garnetix.adapter.discount;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerPagerAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Discount;

public class DiscountPagerAdapter extends RecyclerPagerAdapter<DiscountPagerAdapter.DiscountViewHolder> implements DiscountsAdapter{


    private final SimpleItemClickListener listener;
    /**
     * Empty until data is set, so getItemCount starts at 0 and addDiscounts can append before any
     * setDiscounts call.
     */
    private ArrayList<Discount> discounts = new ArrayList<>();

    public DiscountPagerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onNotifyItemChanged(ViewHolder viewHolder) {

    }

    @Override
    public DiscountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_discount, parent, false);
        return new DiscountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiscountViewHolder holder, int position) {
        Discount discount = discounts.get(position);
        // Discount icons use the reduced-size options; company icons use the shared round options
        // from Garnetix.
        ImageLoader.getInstance().displayImage(discount.getIcon(), holder.discountIcon, createOptions());
        ImageLoader.getInstance().displayImage(discount.getCompanyIcon(), holder.companyIcon, Garnetix.getRoundOptions());
        holder.companyName.setText(discount.getCompanyName());
        holder.companyAddress.setText(discount.getAddress());
        holder.viewedCount.setText(discount.getViewedCount());
        holder.recordsCount.setText(discount.getEntryCount());
        // The end date is placed into the discount_date resource and parsed as HTML, so markup in
        // that resource renders as styling.
        holder.endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));
        holder.discountValue.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        holder.discountValue.setText(discount.getDiscountValue());
        holder.discountName.setText(discount.getName());
    }

    private DisplayImageOptions createOptions(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sampling by 4 turns a 1000x1000 icon into 250x250, which at 2 bytes per RGB_565 pixel is
        // 125,000 bytes instead of 4,000,000 at full size in ARGB_8888.
        options.inSampleSize = 4;
        options.inJustDecodeBounds = false;
        // Icons are cached on disk, but the view is not reset before loading, so a reused page
        // shows its old icon until the new one is displayed.
        return new DisplayImageOptions.Builder()
                .decodingOptions(options)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    @Override
    public void setDiscounts(ArrayList<Discount> discounts) {
        // The caller's list object is kept as is, so addDiscounts later appends into it; it must
        // be non-null because getItemCount calls size on it.
        this.discounts = discounts;
        notifyDataSetChanged();
    }

    @Override
    public void addDiscounts(ArrayList<Discount> discounts) {
        // Appends to the current list, then redraws every page instead of only the new positions.
        this.discounts.addAll(discounts);
        notifyDataSetChanged();
    }


    /**
     * Caches the nine views a page binds, so onBindViewHolder needs no lookups; the whole page
     * view receives clicks.
     */
    class DiscountViewHolder extends RecyclerPagerAdapter.ViewHolder implements View.OnClickListener{

        private final TextView discountValue;
        private final ImageView discountIcon;
        private final ImageView companyIcon;
        private final TextView companyName;
        private final TextView companyAddress;
        private final TextView viewedCount;
        private final TextView recordsCount;
        private final TextView endDate;
        private final TextView discountName;

        DiscountViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            discountValue = (TextView) itemView.findViewById(R.id.discount_value);
            discountIcon = (ImageView) itemView.findViewById(R.id.icon);
            companyIcon = (ImageView) itemView.findViewById(R.id.company_icon);
            companyName = (TextView)itemView.findViewById(R.id.company_name);
            companyAddress = (TextView)itemView.findViewById(R.id.company_address);
            viewedCount = (TextView)itemView.findViewById(R.id.viewed_count);
            recordsCount = (TextView)itemView.findViewById(R.id.records_count);
            endDate = (TextView)itemView.findViewById(R.id.date);
            discountName = (TextView)itemView.findViewById(R.id.discount_name);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
