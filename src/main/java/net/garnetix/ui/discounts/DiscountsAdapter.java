/*
 * A RecyclerView adapter that lists discounts. Each row shows a circle-cropped image loaded with
 * Glide, a name and the discount with a percent sign. Binding goes through BaseViewHolder.onBind,
 * and the inner ViewHolder reads the adapter's list by position. Taps go to the listener passed to
 * the constructor, together with the row view and its current adapter position.
 */
package net.garnetix.ui.discounts;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Discount;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.ui.base.BaseViewHolder;

public class DiscountsAdapter  extends RecyclerView.Adapter<BaseViewHolder>{

    /**
     * The adapter owns this list. setItems copies into it, so later changes to the caller's list
     * do not alter the rows.
     */
    private List<Discount> mItems = new ArrayList<>();

    private SimpleItemClickListener mSimpleItemClickListener;

    public DiscountsAdapter(SimpleItemClickListener simpleItemClickListener) {
        mSimpleItemClickListener = simpleItemClickListener;
    }

    public void setItems(List<Discount> items) {
        // Clearing first makes this a replace, not an append. An empty input leaves zero rows.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_discounts, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Binding is delegated to the holder, which decides what to draw for the position.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends BaseViewHolder {

        ImageView imageView;

        TextView nameTextView;

        TextView discountTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            nameTextView = (TextView) itemView.findViewById(R.id.tv_name);
            discountTextView = (TextView) itemView.findViewById(R.id.tv_discount);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            Discount discount = mItems.get(position);

            Glide.with(itemView.getContext()).load(discount.getImage())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView);

            nameTextView.setText(discount.getName());

            // "%s%%" appends a literal percent sign, so a discount of 15 shows as "15%".
            discountTextView.setText(String.format("%s%%", discount.getDiscount()));

            // getAdapterPosition is read at click time, so the listener gets the row's current
            // place rather than the position it was bound at. Setting the listener on every bind
            // means a recycled view never keeps an older row's handler.
            itemView.setOnClickListener(v ->
                    mSimpleItemClickListener.onItemClick(itemView, getAdapterPosition()));
        }
    }

}
