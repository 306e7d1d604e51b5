/*
 * Shows a single company's discounts as RecyclerView rows inflated from
 * pager_item_company_discount, which carry only discount data: icon, end date, entry and view
 * counts, value and name. setDiscounts replaces the list and addDiscounts appends to it, each
 * followed by a full redraw. onBindViewHolder fills the holder's cached views from the Discount at
 * that position, and clicks go to the listener with the adapter position.
 */
package net.garnetix.adapter.discount;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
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
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Discount;

public class DiscountCompanyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DiscountsAdapter  {

    private final SimpleItemClickListener listener;
    private ArrayList<Discount> discounts = new ArrayList<>();

    public DiscountCompanyListAdapter(SimpleItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public void setDiscounts(ArrayList<Discount> discounts) {
        // The adapter holds the caller's list object, so addDiscounts later modifies that same
        // list; the argument must be non-null because getItemCount and addDiscounts call methods
        // on it.
        this.discounts = discounts;
        notifyDataSetChanged();
    }

    @Override
    public void addDiscounts(ArrayList<Discount> discounts) {
        this.discounts.addAll(discounts);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_company_discount, parent, false);
        return new DiscountHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates DiscountHolder instances.
        DiscountHolder discountHolder = (DiscountHolder) holder;
        Discount discount = discounts.get(position);
        ImageLoader.getInstance().displayImage(discount.getIcon(), discountHolder.discountIcon, createOptions());
        discountHolder.endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));
        // The entry count is formatted into the discount_entry resource and parsed as HTML, rather
        // than set as plain text as DiscountAdapter does.
        discountHolder.recordsCount.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_entry, discount.getEntryCount())));
        discountHolder.viewCount.setText(discount.getViewedCount());
        discountHolder.discountValue.setText(discount.getDiscountValue());
        discountHolder.discountValue.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        discountHolder.discountName.setText(discount.getName());
    }

    class DiscountHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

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
            // The position is RecyclerView.NO_POSITION (-1) if the click lands while a data change
            // awaits layout.
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    private DisplayImageOptions createOptions(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sampling by 4 divides width and height by four, so a 1200x800 icon decodes to 300x200,
        // sixteen times fewer pixels.
        options.inSampleSize = 4;
        options.inJustDecodeBounds = false;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.decodingOptions(options)
               .cacheOnDisk(true)
               .bitmapConfig(Bitmap.Config.RGB_565)
               .resetViewBeforeLoading(true)
               .displayer(new SimpleBitmapDisplayer());
        return builder.build();
    }
}
