/*
 * Shows a review's images as a row of rounded thumbnails, each loaded from its zoom URL. A tap
 * reports the tapped position and the whole current list to CollectionClickListener. setImages
 * replaces the list and redraws everything, and the list starts empty, so nothing is shown before
 * the first call.
 */
package net.garnetix.adapter.review;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.ImagesURL;

public class ReviewImagesAdapter
        extends RecyclerView.Adapter<ReviewImagesAdapter.ReviewImagesVH> {

    private final CollectionClickListener listener;
    /**
     * Starts empty so getItemCount returns 0 before setImages is called.
     */
    private ArrayList<ImagesURL> images = new ArrayList<>();

    ReviewImagesAdapter(CollectionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list rather than a copy. The list must not be null, because getItemCount
     * calls size() on it. ReviewAdapter only calls this after a null check.
     */
    public void setImages(ArrayList<ImagesURL> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public ReviewImagesVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_review_images, parent, false);
        return new ReviewImagesVH(view);
    }

    @Override
    public void onBindViewHolder(ReviewImagesVH holder, int position) {
        ImagesURL image = images.get(position);

        // The zoom URL is what fills the thumbnail view.
        String url = image.getZoom();

        // Each bind attaches a new AnimateFirstDisplayListener to this load.
        ImageLoader.getInstance().displayImage(url, holder.ivImage, Garnetix.getRoundOptions(),
                new AnimateFirstDisplayListener());
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ReviewImagesVH extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final ImageView ivImage;

        ReviewImagesVH(View itemView) {
            super(itemView);

            ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
            ivImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Sends the full list along with the position, so the receiver can open the whole
            // collection at the tapped image.
            listener.onCollectionClicked(getAdapterPosition(), images);
        }
    }


}
