/*
 * Shows a grid of album images in a RecyclerView. setImagesURLs keeps the zoom URL of each
 * ImagesURL, and each bound cell loads its URL through the shared ImageLoader with rounded-square
 * corners. A tap on a cell goes to the SimpleItemClickListener with that cell's adapter position.
 * setBig picks the larger cell layout, so it has to be called before any cell is created.
 */
package net.garnetix.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.ImagesURL;
import net.garnetix.util.displayer.RoundedSquareBitmapDisplayer;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> imagesURLs = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * Read only when a holder is created; once set it stays true, since nothing here clears it.
     */
    private boolean big;

    public AlbumAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the adapter, so holders that already exist keep the small layout.
     */
    public void setBig() {
        big = true;
    }

    public void setImagesURLs(ArrayList<ImagesURL> imagesURLs) {
        // A new list replaces the old one, so each call shows only the given images rather than
        // appending to them.
        this.imagesURLs = new ArrayList<>();

        for (ImagesURL imagesURL : imagesURLs) {
            this.imagesURLs.add(imagesURL.getZoom());
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(
                        big ? R.layout.grid_item_big_work : R.layout.gridview_item_individual_works,
                        parent,
                        false);
        return new ViewHolderAlbum(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderAlbum viewHolderAlbum = (ViewHolderAlbum) holder;
        ImageView photo = viewHolderAlbum.imageView;

        // Options are built anew on each bind; resetViewBeforeLoading clears a recycled cell's
        // previous image while the new one loads.
        ImageLoader.getInstance().
                displayImage(
                        imagesURLs.get(position),
                        photo,
                        createOptions(),
                        new AnimateFirstDisplayListener());

    }


    private DisplayImageOptions createOptions() {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Decodes at one eighth of each side, so a 2000x1600 source becomes 250x200 (1/64 of the
        // pixels); RGB_565 then stores 2 bytes per pixel.
        bitmapOptions.inSampleSize = 8;
        bitmapOptions.inJustDecodeBounds = false;
        // The corner radius is density times 4, truncated to int: density 2.75 gives 11 px.
        return new DisplayImageOptions.Builder()
                .decodingOptions(bitmapOptions)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(
                        new RoundedSquareBitmapDisplayer(
                                (int) (Garnetix.getDensity() * 4))
                )
                .build();
    }

    @Override
    public int getItemCount() {
        return imagesURLs.size();
    }

    class ViewHolderAlbum extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;

        ViewHolderAlbum(View itemView) {
            super(itemView);
            imageView  = (ImageView) itemView.findViewById(R.id.example);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time and passed on as is, so the listener sees
            // RecyclerView.NO_POSITION (-1) if the tap lands while a data change is still pending
            // layout.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
