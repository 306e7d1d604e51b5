/*
 * Shows one row per Balance: a circular image, the name, and the amount with its currency symbol,
 * coloured by whether the amount is positive. setItems replaces the adapter's own list and redraws
 * everything. Binding is handed to ViewHolder.onBind through BaseViewHolder. A tap sends the row
 * view and its current adapter position to the listener.
 */
package net.garnetix.ui.balance;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.Balance;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.ui.base.BaseViewHolder;
import net.garnetix.util.StringUtils;

import timber.log.Timber;

public class BalanceAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private SimpleItemClickListener mSimpleItemClickListener;
    /**
     * The adapter's own list, filled by copying in setItems, so later changes to the caller's list
     * are not seen until setItems is called again.
     */
    private List<Balance> mItems = new ArrayList<>();

    public BalanceAdapter(SimpleItemClickListener listener) {
        mSimpleItemClickListener = listener;
    }

    /**
     * Replaces all rows; an empty list leaves the adapter with zero items.
     */
    public void setItems(List<Balance> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_balance, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The holder reads the Balance from mItems itself, using the position.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends BaseViewHolder {

        ImageView imageView;
        TextView nameTextView;
        AppCompatTextView priceTextView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            // The views are looked up explicitly after ButterKnife.bind, so these fields are set
            // either way.
            imageView = view.findViewById(R.id.iv_image);
            nameTextView = view.findViewById(R.id.tv_name);
            priceTextView = view.findViewById(R.id.tv_price);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            Balance balance = mItems.get(position);

            // set image
            Glide.with(itemView.getContext())
                    .load(balance.getImage())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView);

            // set name
            nameTextView.setText(balance.getName());

            // Only a strictly positive balance gets the marker colour; 0 and negative amounts use
            // the disabled colour.
            if (balance.getBalance() > 0) {
                priceTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.marker_0));
            } else {
                priceTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.process_disabled_color));
            }

            // set price label
            Currency currency = null;
            try {
                // An unknown ISO code throws IllegalArgumentException, which is logged; currency
                // then stays null and the label shows only the amount.
                currency = Currency.getInstance(balance.getCurrency().getIso());
            } catch (IllegalArgumentException e) {
                Timber.e(e);
            }

            // The label is the formatted amount, a space, then the symbol if there is one, so a
            // missing symbol leaves a trailing space.
            StringBuilder priceLabel = new StringBuilder();
            priceLabel.append(StringUtils.getDecimalFormat(balance.getBalance()));
            priceLabel.append(" ");

            if (currency != null && !TextUtils.isEmpty(currency.getSymbol())) {
                priceLabel.append(currency.getSymbol());
            }

            priceTextView.setText(priceLabel.toString());

            //click
            itemView.setOnClickListener(v -> mSimpleItemClickListener.onItemClick(itemView, getAdapterPosition()));
        }
    }
}
