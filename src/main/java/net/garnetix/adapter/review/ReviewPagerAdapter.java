/*
 * Shows reviews as pages, one review per ReviewHolder, with the text, rating, date, image strip
 * and avatar, but without the answer block, invite row or headers of ReviewAdapter. setItems
 * copies the given list, and remove deletes one review by position, each followed by a full
 * refresh. albumClick is read when each ReviewHolder is built, so setAlbumClick must be called
 * before holders are created. Taps on the delete icon or on the review layout go to
 * SimpleItemClickListener with the view and position.
 */
package net.garnetix.adapter.review;

import android.support.v7.widget.LinearLayoutManager;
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
import net.garnetix.adapter.RecyclerPagerAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.Review;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.FormatUtils;

public class ReviewPagerAdapter extends RecyclerPagerAdapter {

    /**
     * This is the adapter's own copy, so changes made through remove do not touch the caller's
     * list.
     */
    private ArrayList<Review> reviews = new ArrayList<>();

    private final SimpleItemClickListener listener;

    /**
     * Not final because it is set through a setter. Holders built before setAlbumClick keep
     * whatever value it had then, including null.
     */
    private CollectionClickListener albumClick;

    public ReviewPagerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    public void setAlbumClick(CollectionClickListener albumClick) {
        this.albumClick = albumClick;
    }

    /**
     * Left empty, so this adapter adds no per-holder work here.
     */
    @Override
    protected void onNotifyItemChanged(ViewHolder holder) {
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    /**
     * Copies the list so that later changes by the caller do not alter what is shown.
     */
    public void setItems(ArrayList<Review> reviews) {
        this.reviews = new ArrayList<>(reviews);
        notifyDataSetChanged();
    }

    /**
     * The position must lie within the list, or ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        reviews.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_review_1, parent, false);
        return new ReviewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReviewHolder myReviewHolder = (ReviewHolder) holder;

        Review review = reviews.get(position);

        myReviewHolder.deleteButton.setVisibility(review.isMyReview() ? View.VISIBLE : View.GONE);
        myReviewHolder.reviewText.setText(review.getReviewText());
        myReviewHolder.ratingBar.setRating(review.getRating());
        myReviewHolder.reviewerName.setText(review.getReviewerName());
        myReviewHolder.reviewDate.setText(DateUtil.createUiDate(review.getDate()));
        setupImages(review, myReviewHolder);
        setupIcon(review, myReviewHolder);
    }

    /**
     * Works the same way as in ReviewAdapter: initials on a background built from the review id
     * when there is no avatar URL, otherwise the loaded image.
     */
    private void setupIcon(Review review, ReviewHolder holder) {
        if (review.getImage() == null) {
            holder.shortName.setBackground(ColorUtils.createFixedBackground(review.getId()));
            holder.shortName.setText(createShortName(review));
            holder.shortName.setVisibility(View.VISIBLE);
        } else {
            holder.shortName.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(
                    review.getImage(), holder.icon, Garnetix.getRoundOptions());
        }
    }

    private String createShortName(Review review) {
        return FormatUtils.getShortName(review.getReviewerName(), 2);
    }

    /**
     * A null image list hides the strip. Visibility is set on every bind because holders are
     * reused.
     */
    private void setupImages(Review item, ReviewHolder review) {
        if (item.getImages() == null) {
            review.rvImages.setVisibility(View.GONE);
        } else {
            review.rvImages.setVisibility(View.VISIBLE);
            review.imagesAdapter.setImages(item.getImages());
        }
    }

    /**
     * The delete icon and the whole review layout share one click handler, so the listener tells
     * them apart by the view it receives.
     */
    class ReviewHolder extends RecyclerPagerAdapter.ViewHolder implements View.OnClickListener {

        private final TextView shortName;
        private final ImageView icon;
        private final TextView reviewerName;
        private final ImageView deleteButton;
        private final TextView reviewDate;
        private final RatingBar ratingBar;
        private final TextView reviewText;
        private final RecyclerView rvImages;
        private final ReviewImagesAdapter imagesAdapter;

        ReviewHolder(View itemView) {
            super(itemView);

            shortName = (TextView) itemView.findViewById(R.id.worker_short_name);
            icon = (ImageView) itemView.findViewById(R.id.worker_icon);
            reviewerName = (TextView) itemView.findViewById(R.id.reviewer_name);
            deleteButton = (ImageView) itemView.findViewById(R.id.iv_delete);
            deleteButton.setOnClickListener(this);
            View layout = itemView.findViewById(R.id.ll_review_layout);
            layout.setOnClickListener(this);
            reviewDate = (TextView) itemView.findViewById(R.id.review_date);
            ratingBar = (RatingBar) itemView.findViewById(R.id.review_rating);
            ratingBar.setIsIndicator(true);
            reviewText = (TextView) itemView.findViewById(R.id.review_text);
            rvImages = (RecyclerView) itemView.findViewById(R.id.rv_images);

            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            rvImages.setLayoutManager(manager);

            // Reads albumClick at construction time, so a later setAlbumClick does not reach this
            // holder's images.
            imagesAdapter = new ReviewImagesAdapter(albumClick);
            rvImages.setAdapter(imagesAdapter);

        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
