/*
 * Shows a list of companies under a header row. Index 0 of the backing list is always a
 * placeholder Company bound as the header, which shows how many places were found and the current
 * city; indices from 1 on are company cards. addAll and setAll keep that placeholder in front,
 * getCompanies hands back the list without it, and setCount supplies the header number. Taps go to
 * an OnBSClickListener: the header and city name to onMapClick, a card's popup icon to
 * onPopupClick, and the rest of a card to onItemClick.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.listener.OnBSClickListener;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;

public class BeautyShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnBSClickListener beautyShopClick;
    private ArrayList<Company> beautyShops;
    /**
     * The found-places total for the header, kept apart from the list size; it has no effect until
     * the header is next bound.
     */
    private int count;

    public BeautyShopAdapter(OnBSClickListener beautyShopClick) {
        this.beautyShopClick = beautyShopClick;
        beautyShops = new ArrayList<>();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(
                        viewType,
                        parent,
                        false);

        return viewType == R.layout.list_item_invisible ? new ViewHolderInvisible(itemView)
                :
                new ViewHolderBeautyShop(itemView);
    }

    /**
     * Appends to what is shown. The placeholder is inserted only when the list is empty, so
     * repeated calls keep a single header.
     */
    public void addAll(ArrayList<Company> beautyShops) {
        // the first item is a placeholder for the header row
        if (this.beautyShops.isEmpty()) {
            this.beautyShops.add(new Company());
        }

        this.beautyShops.addAll(beautyShops);

        notifyDataSetChanged();
    }

    public void setAll(ArrayList<Company> beautyShops) {
        // Starts a fresh list with its placeholder, so earlier companies are dropped; an empty
        // argument still leaves the header row.
        this.beautyShops = new ArrayList<>();
        this.beautyShops.add(new Company());
        this.beautyShops.addAll(beautyShops);
        notifyDataSetChanged();
    }

    public ArrayList<Company> getCompanies() {
        // Copies the list and drops index 0, the placeholder, so the caller gets only companies
        // and changing the result does not touch the adapter.
        ArrayList<Company> result = new ArrayList<>(beautyShops);
        if (!result.isEmpty()) {
            result.remove(0);
        }

        return result;
    }

    // view types are the layout ids to inflate
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return R.layout.list_item_invisible;
        return R.layout.list_item_beauty_shop_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // An empty list has nothing to bind, and getItemCount is 0 in that case as well.
        if (beautyShops.isEmpty()) return;

        if (position == 0) {
            setupNumberCount((ViewHolderInvisible) holder);
        } else {
            // position indexes beautyShops directly because index 0 holds the placeholder, so card
            // rows start at 1.
            setupBeautyShopHolder(beautyShops.get(position), (ViewHolderBeautyShop) holder);
        }

    }

    private void setupBeautyShopHolder(Company company, ViewHolderBeautyShop holder) {
        holder.reviewCount.setText(String.valueOf(company.getReviewsCount()));
        holder.ratingBar.setRating((float) company.getRating());
        holder.name.setText(company.getName());

        // Distance is shown only while location is enabled; its text is set either way.
        holder.range.setVisibility(Garnetix.isLocationEnabled() ? View.VISIBLE : View.GONE);
        holder.range.setText(company.getRangeImMeters());

        holder.address.setText(company.getAddress());
        ImageView view = holder.icon;

        ImageLoader.getInstance().displayImage(
                company.getThumb(),
                view,
                Garnetix.getRoundOptions(),
                new AnimateFirstDisplayListener());

        setupSchedule(holder.schedule, company.getSchedule());

        // VIP companies get the VIP card background; it is set on every bind, so a recycled card
        // loses it again.
        holder.cardView.setBackground(company.isVip() ?
                Garnetix.getImage(R.drawable.background_card_vip)
                :
                Garnetix.getImage(R.drawable.background_card));
    }

    private void setupSchedule(TextView holder, String schedule) {
        // A null schedule hides the view, so a recycled row does not show another company's
        // schedule.
        if (schedule != null){
            holder.setVisibility(View.VISIBLE);
            holder.setText(schedule);

            // Only the exact not-available string is drawn in the failure colour; any other
            // schedule uses body_text_2.
            holder.setTextColor(
                    schedule.equals(Garnetix.getStr(R.string.entry_not_availale))
                            ?
                            Garnetix.getClr(R.color.calendar_failure_text)
                            :
                            Garnetix.getClr(R.color.body_text_2));
        } else {
            holder.setVisibility(View.GONE);
            holder.setText(null);
        }
    }

    private void setupNumberCount(ViewHolderInvisible holder) {

        // last two digits of the count pick the plural form
        final int digit = count - count / 100 * 100;


        // A count of 7, or of 125 (last two digits 25), goes to setMatchingLabel. When the last
        // two digits are 0 or from 10 to 20, as with 0, 12 or 100, the count falls to the many
        // form.
        if (digit > 0 && digit < 10 || digit > 20){
            setMatchingLabel(holder.count, digit);
        }else {
            holder.count.setText(Garnetix
                            .getAppContext()
                            .getString(R.string.find_many_places,
                                    String.valueOf(count))
            );
        }

        // A city id of 0 gets the without_city label instead of the city's value.
        if (Preferences.getInstance().getCity().getId() == 0) {
            holder.cityName.setText(R.string.without_city);
        }else {
            holder.cityName.setText(Preferences.getInstance().getCity().getValue());
        }
        holder.count.setVisibility(View.VISIBLE);
    }

    private void setMatchingLabel(TextView holder, int digit) {
        // numeric is the last digit: 21 gives 1 and the one form, 23 gives 3 and the few form (2
        // to 4), and 25 or 7 give the many form.
        final int numeric = digit - (digit / 10) * 10;
        final String countS = String.valueOf(count);

        if (numeric == 1){
            holder.setText(Garnetix.getAppContext().getString(R.string.find_one_place, countS));
        }else {
            if (numeric > 1 && numeric < 5){
                holder.setText(Garnetix.getAppContext().getString(R.string.find_few_place, countS));
            }else {
                holder.setText(Garnetix.getAppContext().getString(R.string.find_many_places, countS));
            }
        }
    }

    @Override
    public int getItemCount() {
        return beautyShops.size();
    }

    public void setCount(int count) {
        this.count = count;
    }

    class ViewHolderInvisible extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView cityName;
        private final TextView count;

        ViewHolderInvisible(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            cityName = (TextView) itemView.findViewById(R.id.city_name);
            cityName.setOnClickListener(this);
            count = ((TextView) itemView.findViewById(R.id.count_number));
        }

        @Override
        public void onClick(View v) {
            // Taps on the whole header and on its city name both land here and get the same
            // handler.
            beautyShopClick.onMapClick(v, getAdapterPosition());
        }
    }

    class ViewHolderBeautyShop extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final RatingBar ratingBar;
        private final View cardView;
        private final TextView reviewCount;
        private final ImageView icon;
        private final TextView name;
        private final TextView range;
        private final TextView address;
        private final TextView schedule;
        private final ImageView popup;

        ViewHolderBeautyShop(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            // Display only, so touching the bar cannot change the rating.
            ratingBar.setIsIndicator(true);
            cardView = itemView.findViewById(R.id.card_view);
            reviewCount = (TextView) itemView.findViewById(R.id.review_count);
            icon = (ImageView) itemView.findViewById(R.id.beauty_shop_icon);
            name = (TextView) itemView.findViewById(R.id.beauty_shop_name);
            range = (TextView) itemView.findViewById(R.id.beauty_shop_km);
            address = (TextView) itemView.findViewById(R.id.worker_address);
            schedule = (TextView) itemView.findViewById(R.id.schedule);
            popup = (ImageView) itemView.findViewById(R.id.popup);
            popup.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The clicked view's type picks the callback: the popup ImageView goes to
            // onPopupClick, and any view that is not an ImageView goes to onItemClick.
            if (v instanceof ImageView){
                beautyShopClick.onPopupClick(v, getAdapterPosition());
            }else {
                beautyShopClick.onItemClick(v, getAdapterPosition());
            }

        }
    }
}
