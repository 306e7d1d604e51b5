/*
 * Shows server images as thumbnails, each with a remove button, and reports taps on that button to
 * the listener as the row's adapter position. setImages replaces the rows with a copy of the given
 * list and redraws them all. onCreateViewHolder only builds ImageHolder, whose render loads the
 * image's medium URL through the shared ImageLoader with 2dp rounded corners and paints the
 * button's oval background. onBindViewHolder casts every holder to RenderViewHolder, so any holder
 * this adapter creates must extend that base.
 */
package net.garnetix.adapter.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import net.garnetix.listener.PhotoClickListener;
import net.garnetix.model.ServerImage;
import net.garnetix.util.displayer.RoundedSquareBitmapDisplayer;

public class MessageGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final PhotoClickListener listener;

    /**
     * Starts empty, so getItemCount returns 0 until setImages is called.
     */
    private ArrayList<ServerImage> files = new ArrayList<>();

    public MessageGalleryAdapter(PhotoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_add_image, parent, false);
        // One view type: every row uses the same layout and holder.
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RenderViewHolder)holder).render(files.get(position));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setImages(ArrayList<ServerImage> images) {
        // Copying means later changes to the caller's list do not reach the rows until setImages
        // is called again.
        files = new ArrayList<>(images);
        notifyDataSetChanged();
    }

    /**
     * Inner, not static, so subclasses can reach the adapter's listener.
     */
    public abstract class RenderViewHolder<M> extends RecyclerView.ViewHolder {

        RenderViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void render(M model);

        /**
         * Builds a new drawable on each call, so holders never share one; the radius is 2 *
         * density, e.g. 6 px at density 3.
         */
        Drawable createRemoveBackground() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setCornerRadius(2 * Garnetix.getDensity());
            drawable.setColor(Garnetix.getClr(R.color.hint_color));
            return drawable;
        }
    }

    public class ImageHolder extends RenderViewHolder<ServerImage> implements View.OnClickListener{

        private final ImageView imageView;
        private final ImageView removeButton;

        ImageHolder(View itemView) {
            super(itemView);
            removeButton = itemView.findViewById(R.id.delete_button);
            imageView = itemView.findViewById(R.id.example);
            // The holder is its own click handler, set once and kept while the view is recycled
            // for other positions.
            removeButton.setOnClickListener(this);
        }

        @Override
        public void render(ServerImage model) {
            ImageLoader.getInstance().displayImage(model.getMedium(), imageView, createOptions());
            removeButton.setBackground(createRemoveBackground());
        }

        /**
         * Sample size 1 decodes at full resolution and ARGB_8888 keeps 4 bytes per pixel.
         * resetViewBeforeLoading clears a recycled view's old bitmap, and the corner radius is
         * density * 2 cast to int, e.g. 3 px at density 1.5.
         */
        private DisplayImageOptions createOptions() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;

            return new DisplayImageOptions.Builder()
                    .decodingOptions(options)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new RoundedSquareBitmapDisplayer((int) (Garnetix.getDensity() * 2)))
                    .build();
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and is passed on unchanged.
            listener.onDeleteClick(getAdapterPosition());
        }
    }
}
