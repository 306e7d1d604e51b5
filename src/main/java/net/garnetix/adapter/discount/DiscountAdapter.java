/*
 * Binds a list of discounts to RecyclerView rows built from list_item_discount, each row showing
 * the discount and company icons, company name and address, view and entry counts, end date and
 * value. setDiscounts or addDiscounts fills the list and redraws every row. onCreateViewHolder
 * inflates a row and caches its views in the holder, and onBindViewHolder copies one Discount into
 * them. Row clicks reach the listener given at construction, with the row's adapter position.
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

public class DiscountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DiscountsAdapter {


    private final SimpleItemClickListener listener;
    /**
     * Starts empty, so getItemCount returns 0 before any data arrives; after setDiscounts it is
     * the caller's own list object, not a copy.
     */
    private ArrayList<Discount> discounts = new ArrayList<>();

    public DiscountAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_discount, parent, false);
        return new DiscountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DiscountViewHolder
        // instances.
        DiscountViewHolder discountHolder = (DiscountViewHolder) holder;
        Discount discount = discounts.get(position);
        // Fresh decoding options are built on every bind; the company icon instead uses the shared
        // round options.
        ImageLoader.getInstance().displayImage(discount.getIcon(), discountHolder.discountIcon, createOptions());
        ImageLoader.getInstance().displayImage(discount.getCompanyIcon(), discountHolder.companyIcon, Garnetix.getRoundOptions());
        discountHolder.companyName.setText(discount.getCompanyName());
        discountHolder.companyAddress.setText(discount.getAddress());
        discountHolder.viewedCount.setText(discount.getViewedCount());
        discountHolder.recordsCount.setText(discount.getEntryCount());
        // The end date is inserted into the discount_date string resource and parsed as HTML, so
        // markup in that resource shows as styled text.
        discountHolder.endDate.setText(Html.fromHtml(Garnetix.getStr(R.string.discount_date, discount.getEndDate())));
        discountHolder.discountValue.setBackground(Garnetix.getImage(discount.getBackgroundRes()));
        discountHolder.discountValue.setText(discount.getDiscountValue());
        discountHolder.discountName.setText(discount.getName());

    }

    // Icons are decoded at a quarter of their size in RGB_565 to keep memory use low
    private DisplayImageOptions createOptions(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 shrinks each side fourfold: an 800x600 image decodes to 200x150,
        // which at 2 bytes per RGB_565 pixel is 60,000 bytes instead of 1,920,000 for the full
        // image in ARGB_8888.
        options.inSampleSize = 4;
        options.inJustDecodeBounds = false;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Clearing the view before loading keeps a recycled row from showing the previous
        // discount's icon until the new one arrives, and disk caching avoids downloading an icon
        // again.
        builder.decodingOptions(options)
               .cacheOnDisk(true)
               .bitmapConfig(Bitmap.Config.RGB_565)
               .displayer(new SimpleBitmapDisplayer())
               .resetViewBeforeLoading(true);
        return builder.build();
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    @Override
    public void setDiscounts(ArrayList<Discount> discounts) {
        // Keeps the passed list itself, so later addDiscounts calls append into the caller's list;
        // the argument must be non-null because getItemCount calls size on it.
        this.discounts = discounts;
        notifyDataSetChanged();
    }

    @Override
    public void addDiscounts(ArrayList<Discount> discounts) {
        // Appends to the current list and redraws all rows rather than notifying only the inserted
        // range.
        this.discounts.addAll(discounts);
        notifyDataSetChanged();
    }


    class DiscountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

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
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a data change awaits
            // layout, so the listener can receive -1.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
