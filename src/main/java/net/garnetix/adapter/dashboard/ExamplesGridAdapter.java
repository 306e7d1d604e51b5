/*
 * Shows example gallery images as grid tiles with 4dp rounded corners; a tap anywhere on a tile
 * goes to the listener with its position. Paging follows the same LoadingAdapter contract as the
 * list adapter: setItems keeps the caller's list, while addItems appends a copy and notifies the
 * inserted range. Each bind builds a new white rounded background and new display options, then
 * loads the image with an AnimateFirstDisplayListener.
 */
package net.garnetix.adapter.dashboard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.LoadingAdapter;
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Example;
import net.garnetix.util.displayer.RoundedSquareBitmapDisplayer;

public class ExamplesGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LoadingAdapter<Example> {

    /**
     * After setItems this is the caller's own list, which clear then empties in place.
     */
    private ArrayList<Example> examples = new ArrayList<>();
    private final SimpleItemClickListener listener;

    public ExamplesGridAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_example_image, parent, false);
        return new ExampleHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Example example = examples.get(position);
        ExampleHolder exampleHolder = (ExampleHolder) holder;
        // The white background stays visible until the bitmap has loaded.
        exampleHolder.imageView.setBackground(createBackground());
        // A new listener on each bind, given to the loader with this tile's options.
        ImageLoader.getInstance().displayImage(example.getGalleryItem(), exampleHolder.imageView, createOptions(), new AnimateFirstDisplayListener());
    }

    private StateListDrawable createBackground() {
        StateListDrawable drawable = new StateListDrawable();

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(4 * Garnetix.getDensity());
        shape.setColor(Garnetix.getClr(R.color.white));
        // An empty state set matches every state, so this one shape shows whether pressed or not;
        // the radius is 4 * density, e.g. 8 px at density 2.
        drawable.addState(new int[]{}, shape);


        return drawable;
    }

    private DisplayImageOptions createOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at 1/8 width and height, 1/64 of the pixels, with RGB_565 at 2 bytes per pixel.
        options.inSampleSize = 8;
        options.inJustDecodeBounds = false;

        return new DisplayImageOptions.Builder()
                .decodingOptions(options)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedSquareBitmapDisplayer((int) (Garnetix.getDensity() * 4)))
                .build();
    }

    @Override
    public int getItemCount() {
        return examples.size();
    }


    public void clear() {
        examples.clear();
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList<Example> items) {
        // Copying the page lets the caller reuse or clear its list afterwards.
        examples.addAll(new ArrayList<>(items));
        // The page's rows are reported as inserted after the old ones, as in the list adapter.
        notifyItemRangeInserted(examples.size() - items.size(), items.size());
    }

    @Override
    public void setItems(ArrayList<Example> items) {
        examples = items;
        notifyDataSetChanged();
    }

    class ExampleHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final ImageView imageView;

        ExampleHolder(View itemView) {
            super(itemView);
            // The whole tile is the click target, so v is the item view itself.
            itemView.setOnClickListener(this);
            imageView = itemView.findViewById(R.id.image);
        }


        @Override
        public void onClick(View v) {
            // Position can be NO_POSITION (-1) while the tile is being removed, and is passed on
            // unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
