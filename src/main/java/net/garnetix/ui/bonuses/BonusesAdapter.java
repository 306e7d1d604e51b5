/*
 * Shows the user's bonuses in a RecyclerView, each row with a round image, name, balance with
 * currency symbol, cashback text and an optional background color. The adapter keeps its own list,
 * replaced wholesale by setItems, and each ViewHolder reads from that list by position in onBind.
 * Row taps and entry-button taps are forwarded to the click listener passed in at construction,
 * which the fragment routes to its presenter.
 */
package net.garnetix.ui.bonuses;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.ui.base.BaseViewHolder;
import net.garnetix.util.StringUtils;

import timber.log.Timber;

public class BonusesAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Owned list; setItems copies elements into it, so later changes to the caller's list are not
     * seen.
     */
    private List<UserBonusesResponse.Bonuses> mItems;
    private BonusesFragment.BonusesClickListener bonusesClickListener;

    public BonusesAdapter(BonusesFragment.BonusesClickListener bonusesClickListener) {
        mItems = new ArrayList<>();
        this.bonusesClickListener = bonusesClickListener;
    }

    public void setItems(List<UserBonusesResponse.Bonuses> items) {
        mItems.clear();
        // An empty list clears all rows; a null argument throws here.
        mItems.addAll(items);
        // Full refresh because the whole list is replaced at once.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bonuses, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Binding is delegated to the holder, which reads mItems itself.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends BaseViewHolder {

        TextView name;
        TextView cashback;
        ImageView imageView;
        TextView price;
        TextView entry;
        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            name = itemView.findViewById(R.id.tv_name);
            cashback = itemView.findViewById(R.id.tv_cashback);
            price = itemView.findViewById(R.id.tv_price);
            entry = itemView.findViewById(R.id.tv_entry);
            cardView = itemView.findViewById(R.id.cv_root);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            UserBonusesResponse.Bonuses bonuses = mItems.get(position);

            Glide.with(itemView.getContext())
                    .load(bonuses.getImage())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView);

            name.setText(bonuses.getName());

            // Stays null when the ISO code is not a known currency, and the price is then shown
            // without a symbol.
            Currency currency = null;
            try {
                currency = Currency.getInstance(bonuses.getCurrency().getIso());
            } catch (IllegalArgumentException e) {
                Timber.e(e);
            }
            StringBuilder price = new StringBuilder();
            // Builds the formatted balance, a space, then the currency symbol if there is one; the
            // trailing space stays even when no symbol follows.
            price.append(StringUtils.getDecimalFormat(bonuses.getBonus().getBalance()));
            price.append(" ");

            if (currency != null && !TextUtils.isEmpty(currency.getSymbol())) {
                price.append(currency.getSymbol());
            }

            this.price.setText(price.toString());

            cashback.setText(itemView.getContext().getString(R.string.bonuses_cashback, bonuses.getBonus().getCashback()));

            // The stored color lacks the leading '#' that parseColor needs, so "FF8800" becomes
            // "#FF8800"; an empty value leaves the card background unchanged.
            if (!TextUtils.isEmpty(bonuses.getBackground().getColor())) {
                String colorString = "#" + bonuses.getBackground().getColor();
                cardView.setCardBackgroundColor(Color.parseColor(colorString));
            }

            // Listeners are set again on every bind so a recycled row reports the item it now
            // shows.
            itemView.setOnClickListener(listener -> bonusesClickListener.onBonusesClick(bonuses));

            entry.setOnClickListener(listener -> bonusesClickListener.onEntryClick(bonuses));
        }
    }
}
