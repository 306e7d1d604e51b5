/*
 * Feeds a paged list of examples. Each row shows the worker's icon and name, an optional company
 * name, the address, a favourites count with a heart, and a gallery image. Through LoadingAdapter,
 * setItems replaces the list with the caller's own, while addItems appends a copy of a page and
 * notifies only the inserted range. clear and remove change the list in place. Taps on the company
 * area, entry button and favourites count all go to one SimpleItemClickListener with the clicked
 * view and position, so the listener tells them apart by view.
 */
package net.garnetix.adapter.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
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
import net.garnetix.adapter.LoadingAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Example;

public class ExampleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LoadingAdapter<Example> {

    private ArrayList<Example> examples = new ArrayList<>();
    /**
     * Shared by all rows; it receives the tapped view, not only the position.
     */
    private final SimpleItemClickListener itemClickListener;
    /**
     * When true, the address and secondary text are hidden; setCompany does not redraw rows.
     */
    private boolean company;

    public ExampleListAdapter(SimpleItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one view type, so the cast in onBindViewHolder always holds.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_example, parent, false);
        return new ExampleHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExampleHolder exampleHolder = (ExampleHolder) holder;
        Example example = examples.get(position);

        ImageLoader.getInstance().displayImage(example.getWorkerIcon(), exampleHolder.icon, Garnetix.getRoundOptions());

        setupSecondaryInfo(example, exampleHolder);
        exampleHolder.name.setText(example.getWorkerName());
        ImageLoader.getInstance().displayImage(example.getGalleryItem(), exampleHolder.image, createOptions());
        // Visibility is set on every bind, so a recycled row never keeps the state of its earlier
        // position.
        exampleHolder.address.setVisibility(company ? View.GONE : View.VISIBLE);
        exampleHolder.address.setText(example.getAddress());
        exampleHolder.favorites.setText(String.valueOf(example.getFavoritesCount()));
        // Left drawable only: red heart when favourited, grey otherwise.
        exampleHolder.favorites.setCompoundDrawablesWithIntrinsicBounds(example.isFavorite() ?
                Garnetix.getImage(R.drawable.ic_like_red) : Garnetix.getImage(R.drawable.ic_like_grey), null, null, null);
    }

    private void setupSecondaryInfo(Example example, ExampleHolder exampleHolder) {
        // The company name shows only when company mode is off and the example is not a worker's;
        // e.g. company false and isWorker false shows getCompanyName().
        if(company || example.isWorker()) {
            exampleHolder.secondary.setVisibility(View.GONE);
        } else {
            exampleHolder.secondary.setVisibility(View.VISIBLE);
            exampleHolder.secondary.setText(example.getCompanyName());
        }
    }

    /**
     * A new options object on each bind. inSampleSize 8 decodes at 1/8 width and height, so
     * 4000x3000 becomes 500x375. RGB_565 uses 2 bytes per pixel and no alpha.
     */
    private DisplayImageOptions createOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        options.inJustDecodeBounds = false;

        return new DisplayImageOptions.Builder()
                .decodingOptions(options)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .resetViewBeforeLoading(true)
                .build();
    }

    @Override
    public int getItemCount() {
        return examples.size();
    }

    /**
     * With 20 rows and a 10-item page, the size becomes 30 and the inserted range is 20 to 29.
     */
    @Override
    public void addItems(ArrayList<Example> items) {
        // Appends a copy of the page and reports its rows as inserted after the old ones.
        examples.addAll(new ArrayList<>(items));
        notifyItemRangeInserted(examples.size() - items.size(), items.size());
    }

    @Override
    public void setItems(ArrayList<Example> items) {
        // Keeps the caller's list itself, so later addItems, clear and remove change that list
        // too.
        examples = items;
        notifyDataSetChanged();
    }

    public void clear() {
        examples.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // position must be in range, or ArrayList throws; only this row is animated out, and later
        // rows move up one.
        examples.remove(position);
        notifyItemRemoved(position);
    }

    class ExampleHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final ImageView icon;
        private final TextView name;
        private final TextView secondary;
        private final TextView address;
        private final TextView favorites;
        private final ImageView image;
        private final View companyButton;
        private final TextView entryButton;

        ExampleHolder(View view) {
            super(view);


            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            secondary = view.findViewById(R.id.secondary_text);
            address = view.findViewById(R.id.address);
            favorites = view.findViewById(R.id.favorites_count);
            image = view.findViewById(R.id.image);
            companyButton = view.findViewById(R.id.company_area);
            entryButton = view.findViewById(R.id.entry_button);

            // All three views share this handler; the item view itself is not clickable.
            companyButton.setOnClickListener(this);
            entryButton.setOnClickListener(this);
            favorites.setOnClickListener(this);
        }



        @Override
        public void onClick(View v) {
            // Position may be NO_POSITION (-1) during removal; it is passed on as is.
            itemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void setCompany(boolean company) {
        this.company = company;
    }
}
