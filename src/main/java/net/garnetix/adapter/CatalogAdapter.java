/*
 * Shows company cards in a RecyclerView fed through the LoadingAdapter methods: addItems appends a
 * page, setItems replaces everything, and clear empties the list. Items are stored as Parcelable,
 * but each bind and each tap casts them to Company, so only Company objects may be put in. Each
 * card loads the company's origin image with rounded right corners and fills in rating, name,
 * address, distance and categories. A tap reports the company's id and name to the
 * CompanyClickListener given through setCompanyClick.
 */
package net.garnetix.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.dashboard.CompanyClickListener;
import net.garnetix.model.Company;
import net.garnetix.util.displayer.RoundedRightCornersDisplayer;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoadingAdapter<Parcelable> {

    private ArrayList<Parcelable> model;
    /**
     * Must be set through setCompanyClick before any card is tapped, because onClick calls it
     * directly.
     */
    private CompanyClickListener companyClick;

    public CatalogAdapter() {
        model = new ArrayList<>();
    }

    public void setCompanyClick(CompanyClickListener companyClick) {
        this.companyClick = companyClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompanyHolder(LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.list_item_dashboard_popular,
                        parent,
                        false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setupCompanyHolder(holder, model.get(position));
    }

    private void setupCompanyHolder(RecyclerView.ViewHolder viewHolder, Parcelable parcelable) {
        Company company = (Company) parcelable;

        CompanyHolder holder = (CompanyHolder) viewHolder;
        // Options are rebuilt on each bind; resetViewBeforeLoading first clears a recycled card's
        // old bitmap.
        ImageLoader.getInstance().displayImage(
                company.getOrigin(),
                holder.icon,
                createOptions());
        holder.categories.setText(company.getCategories());
        holder.address.setText(company.getAddress());
        holder.name.setText(company.getName());
        holder.distance.setText(company.getRangeImMeters());
        // The same rating feeds both the numeric text and the bar, which takes it as a float.
        holder.rating.setText(String.valueOf(company.getRating()));
        holder.ratingBar.setRating((float) company.getRating());

        // Background and category visibility are set on every bind, so each card starts from the
        // default look whatever it showed before.
        holder.card.setBackground(Garnetix.getImage(R.drawable.background_card));
        holder.categories.setVisibility(View.VISIBLE);
    }


    private DisplayImageOptions createOptions() {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Decodes at a quarter of each side, 1/16 of the pixels, so a 1200x800 source becomes
        // 300x200; RGB_565 then stores 2 bytes per pixel.
        bitmapOptions.inSampleSize = 4;
        bitmapOptions.inJustDecodeBounds = false;
        // The corner radius is density times 2, truncated to int: density 1.5 gives 3 px and
        // density 3.0 gives 6 px.
        return new DisplayImageOptions.Builder()
                .decodingOptions(bitmapOptions)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedRightCornersDisplayer(
                        (int) (Garnetix.getDensity() * 2)))
                .build();
    }

    @Override
    public int getItemCount() {
        return  model.size();
    }

    @Override
    public void addItems(ArrayList<Parcelable> parcelables) {
        // Appends a copy of the caller's items, then refreshes the whole list instead of only the
        // new range.
        model.addAll(new ArrayList<>(parcelables));
        notifyDataSetChanged();
    }

    @Override
    public void setItems(ArrayList<Parcelable> parcelables) {
        // Keeps its own copy, so the caller can go on changing or reusing its list without
        // affecting the adapter.
        model = new ArrayList<>(parcelables);
        notifyDataSetChanged();
    }

    public void clear() {
        model.clear();
        notifyDataSetChanged();
    }

    class CompanyHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final ImageView icon;
        private final TextView rating;
        private final RatingBar ratingBar;
        private final TextView name;
        private final TextView address;
        private final TextView distance;
        private final TextView categories;
        private final RelativeLayout card;

        CompanyHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            rating = (TextView) itemView.findViewById(R.id.rating);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            name = (TextView) itemView.findViewById(R.id.name);
            address = (TextView) itemView.findViewById(R.id.address);
            distance = (TextView) itemView.findViewById(R.id.distance);
            categories = (TextView) itemView.findViewById(R.id.categories);
            card = (RelativeLayout) itemView.findViewById(R.id.card);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time; it is -1 during a pending layout change, and such
            // a click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Company company = (Company) model.get(position);
            companyClick.onCompanyClicked(company.getId(), company.getName());
        }
    }
}
