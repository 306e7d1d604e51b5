/*
 * Feeds company discounts to a RecyclerPagerAdapter, one page per Discount, using the same
 * pager_item_company_discount layout and fields as DiscountCompanyListAdapter. Data enters only
 * through setDiscounts, which swaps in the caller's list and redraws. addDiscounts and
 * onNotifyItemChanged take no action. Each page's click goes to the listener with the holder's
 * adapter position.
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

public class DiscountCompanyPagerAdapter  extends RecyclerPagerAdapter<DiscountCompanyPagerAdapter.DiscountHolder> implements DiscountsAdapter{

    private final SimpleItemClickListener listener;
    /**
     * Empty until setDiscounts is called, so getItemCount is 0 and no pages are created.
     */
    private ArrayList<Discount> discounts = new ArrayList<>();

    public DiscountCompanyPagerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDiscounts(ArrayList<Discount> discounts) {
        this.discounts = discounts;
        notifyDataSetChanged();
    }

    // The list is only ever replaced through setDiscounts
    @Override
    public void addDiscounts(ArrayList<Discount> discounts) {

    }

    @Override
    protected void onNotifyItemChanged(ViewHolder viewHolder) {

    }

    @Override
    public DiscountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_company_discount, parent, false);
        return new DiscountHolder(view);
    }

    @Override
    public void onBindViewHolder(DiscountHolder holder, int position) {
        // position indexes the list directly and must lie between 0 and getItemCount() - 1.
        Discount discount = discounts.get(position);
        ImageLoader.getInstance().displayImage(discount.getIcon(), holder.discountIcon, createOptions());
        holder.endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));
        // The entry count goes through the discount_entry string resource and HTML parsing, so the
        // resource's markup styles it.
        holder.recordsCount.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_entry, discount.getEntryCount())));
        holder.viewCount.setText(discount.getViewedCount());
        holder.discountValue.setText(discount.getDiscountValue());
        holder.discountValue.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        holder.discountName.setText(discount.getName());
    }

    private DisplayImageOptions createOptions(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding keeps one sixteenth of the pixels: a 640x480 icon becomes 160x120, stored at 2
        // bytes per pixel in RGB_565.
        options.inSampleSize = 4;
        options.inJustDecodeBounds = false;
        // resetViewBeforeLoading is not set here, unlike in the list adapters, so a reused page
        // keeps its previous icon until the new one is displayed.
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

    /**
     * Holds one page's six views so binding skips repeated findViewById lookups; the whole page
     * view receives clicks.
     */
    class DiscountHolder extends RecyclerPagerAdapter.ViewHolder implements View.OnClickListener{

        private final ImageView discountIcon;
        private final TextView endDate;
        private final TextView recordsCount;
        private final TextView viewCount;
        private final TextView discountValue;
        private final TextView discountName;

        DiscountHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            discountIcon = (ImageView) itemView.findViewById(R.id.discount_icon);
            endDate = (TextView) itemView.findViewById(R.id.end_date);
            recordsCount = (TextView) itemView.findViewById(R.id.records_count);
            viewCount = (TextView)itemView.findViewById(R.id.view_count);
            discountValue = (TextView)itemView.findViewById(R.id.discount_value);
            discountName = (TextView) itemView.findViewById(R.id.discount_name);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }

}
