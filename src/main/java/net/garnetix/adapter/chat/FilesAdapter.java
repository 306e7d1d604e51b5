/*
 * Lays out a message's attachments as a grid of thumbnails inside a chat row. ChatAdapter supplies
 * the list through setFiles and the column count through setColons. Each cell's minimum width is
 * half the screen width divided by that column count, and the medium-size image is loaded with
 * rounded corners. Clicking a cell collects only the image attachments and reports the clicked
 * one's index among them to the shared listener.
 */
package net.garnetix.adapter.chat;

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
import net.garnetix.fragment.chat.ChatFragment;
import net.garnetix.model.ServerImage;
import net.garnetix.util.displayer.RoundedSquareBitmapDisplayer;

public class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ServerImage> files = new ArrayList<>();
    private final ChatFragment.OnMessageClick listener;
    /**
     * Used as a divisor in onBindViewHolder, so it must be set to a non-zero value before any cell
     * is bound; 0 would throw ArithmeticException.
     */
    private int colons;
    private final int maxPixels;

    FilesAdapter(ChatFragment.OnMessageClick listener) {
        double maxImageWidth = Garnetix.getWidth() * 0.5;
        this.maxPixels = (int) maxImageWidth;
        this.listener = listener;
    }

    void setFiles(ArrayList<ServerImage> files) {
        // Keeps a reference to the caller's list rather than a copy, so later changes to that list
        // show up here.
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_example_image, parent, false);
        return new ImageHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageHolder item = (ImageHolder) holder;

        // For example, with maxPixels 540 and 3 columns, every cell is at least 180 px wide.
        int minimum = maxPixels / colons;
        item.imageView.setMinimumWidth(minimum);

        ImageLoader.getInstance().displayImage(
                files.get(position).getMedium(), item.imageView, createOptions());
    }

    private DisplayImageOptions createOptions() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A sample size of 1 with bounds-only decoding off means each bitmap is decoded at full
        // resolution.
        bmOptions.inSampleSize = 1;
        bmOptions.inJustDecodeBounds = false;

        return new DisplayImageOptions.Builder().
                decodingOptions(bmOptions).
                resetViewBeforeLoading(true).
                cacheOnDisk(true).
                cacheOnDisk(true).
                bitmapConfig(Bitmap.Config.ARGB_8888).
                displayer(new RoundedSquareBitmapDisplayer((int) (Garnetix.getDensity() * 4))).
                build();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    void setColons(int colons) {
        this.colons = colons;
    }

    public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;

        ImageHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }

        @Override
        public void onClick(View view) {
            ServerImage current = files.get(getAdapterPosition());
            ArrayList<ServerImage> images = new ArrayList<>();

            // Non-image attachments are skipped, so indexes in images can differ from adapter
            // positions.
            for (int i = 0, filesSize = files.size(); i < filesSize; i++) {
                ServerImage file = files.get(i);
                if (file.isImage()) images.add(file);
            }
            // indexOf uses equals. If the clicked attachment is not an image, it is not in images
            // and the index passed on is -1.
            listener.onImageClick(images, images.indexOf(current));
        }
    }
}
