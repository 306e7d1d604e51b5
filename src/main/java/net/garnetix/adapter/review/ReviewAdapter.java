/*
 * Shows reviews in a RecyclerView list where position 0 is the user's own slot and every later
 * position is another user's review. The reviews live in the base class's items list and are
 * filled through addItems, setItems and setMyReview, each followed by a full refresh. Position 0
 * shows an invite row when its review has id 0, and a normal review row otherwise. getHeaderId
 * puts position 0 under a "my review" header and all other positions under "other reviews". Each
 * review row shows its text, rating and date, a horizontal strip of images with its own
 * ReviewImagesAdapter, an optional answer block, and either an avatar image or short initials.
 * Taps on the invite and delete buttons go to SimpleItemClickListener with the adapter position,
 * and image taps go to CollectionClickListener.
 */
package net.garnetix.adapter.review;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.LoadingAdapter;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.Review;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.FormatUtils;

public class ReviewAdapter extends RecyclerArrayAdapter<Review, RecyclerView.ViewHolder>
        implements LoadingAdapter<Review> {

    /**
     * Passed to the ReviewImagesAdapter of every review row, so taps on review images reach the
     * caller.
     */
    private final CollectionClickListener albumClick;

    /**
     * Layout resource ids double as view types, so onCreateViewHolder can compare the type
     * directly with the layout to inflate.
     */
    @Override
    public int getItemViewType(int position) {
        // Only position 0 can become an invite row, so every later position always gets a review
        // layout.
        if (position == 0) {
            // A first item without id is the placeholder inviting the user to write a review
            if (items.get(0).getId() == 0)
                return R.layout.list_item_invite;
            return R.layout.list_item_review;
        }
        return R.layout.list_item_review;
    }

    /**
     * Gets taps from the invite button and from each row's delete button, with the view that was
     * tapped and its adapter position.
     */
    private final SimpleItemClickListener listener;


    public ReviewAdapter(SimpleItemClickListener listener, CollectionClickListener albumClick) {
        this.listener = listener;
        this.albumClick = albumClick;
    }

    /**
     * Appends through the base class, then redraws the whole list.
     */
    @Override
    public void addItems(ArrayList<Review> items) {
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Always inserts at index 0 and shifts everything else down by one. For example, [A, B]
     * becomes [invite, A, B], and A moves under the "other reviews" header. A second call inserts
     * another leading entry.
     */
    public void setMyReview(Review review) {
        if (review == null) {
            // A fresh Review is shown as the invite row only if its id is 0.
            Review invite = new Review();
            items.add(0, invite);
        } else
            items.add(0, review);
        // A full refresh is needed here because every position has moved.
        notifyDataSetChanged();
    }

    @Override
    public void setItems(ArrayList<Review> items) {
        setAll(items);
        notifyDataSetChanged();
    }

    /**
     * viewType is the layout id chosen by getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == R.layout.list_item_invite) {
            View view = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.list_item_invite, viewGroup, false);
            return new InviteHolder(view);
        }
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_review, viewGroup, false);
        return new ViewHolderReview(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The invite holder has nothing to bind, because its button listener is set once in its
        // constructor. Every other holder is a ViewHolderReview.
        if (position == 0) {
            if (holder instanceof ViewHolderReview)
                setupReviewItem(items.get(position), holder);
            else
                return;
        } else
            setupReviewItem(items.get(position), holder);

    }

    /**
     * Every field is set again on each bind because holders are recycled between reviews. The
     * delete button shows only for the user's own review.
     */
    private void setupReviewItem(Review item, RecyclerView.ViewHolder holder) {
        ViewHolderReview review = (ViewHolderReview) holder;
        review.deleteButton.setVisibility(item.isMyReview() ? View.VISIBLE : View.GONE);
        review.reviewText.setText(item.getReviewText());
        review.ratingBar.setRating(item.getRating());
        review.reviewerName.setText(item.getReviewerName());
        review.reviewDate.setText(DateUtil.createUiDate(item.getDate()));
        setupImages(item, review);
        setupAnswer(item, review);
        setupIcon(item, review);
    }

    /**
     * A null list hides the strip. A non-null but empty list leaves the strip visible with no
     * images in it.
     */
    private void setupImages(Review item, ViewHolderReview review) {
        if (item.getImages() == null) {
            review.rvImages.setVisibility(View.GONE);
        } else {
            review.rvImages.setVisibility(View.VISIBLE);
            review.imagesAdapter.setImages(item.getImages());
        }
    }

    /**
     * The answer block is shown only when the review has answer text. Otherwise it is hidden so a
     * recycled row does not keep an old answer.
     */
    private void setupAnswer(Review item, ViewHolderReview review) {
        if (item.getAnswerText() == null) {
            review.answerLayout.setVisibility(View.GONE);
        } else {
            review.answerLayout.setVisibility(View.VISIBLE);
            review.reviewAnswerDate.setText(item.getAnswerDateText());
            review.answerText.setText(item.getAnswerText());
        }
    }

    /**
     * With no avatar URL, the reviewer's initials are shown on a background built from the review
     * id. With a URL, the initials are hidden and the image is loaded into icon.
     */
    private void setupIcon(Review review, ViewHolderReview holder) {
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

    /**
     * Builds the initials from the reviewer name, passing 2 as the length argument.
     * ReviewPagerAdapter does the same.
     */
    private String createShortName(Review review) {
        return FormatUtils.getShortName(review.getReviewerName(), 2);
    }

    class InviteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Button invite;

        InviteHolder(View itemView) {
            super(itemView);
            invite = (Button) itemView.findViewById(R.id.invite_button);
            invite.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the invite row's position, which is 0 while the invite stays first.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Each holder creates its images adapter once and reuses it on every rebind through setImages.
     */
    class ViewHolderReview extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView shortName;
        private final ImageView icon;
        private final TextView reviewerName;
        private final TextView deleteButton;
        private final TextView reviewDate;
        private final RatingBar ratingBar;
        private final TextView reviewText;
        private final RecyclerView rvImages;
        private final TextView reviewAnswerDate;
        private final TextView answerText;
        private final RelativeLayout answerLayout;

        private final ReviewImagesAdapter imagesAdapter;

        ViewHolderReview(View itemView) {
            super(itemView);

            shortName = (TextView) itemView.findViewById(R.id.worker_short_name);
            icon = (ImageView) itemView.findViewById(R.id.worker_icon);
            reviewerName = (TextView) itemView.findViewById(R.id.reviewer_name);
            deleteButton = (TextView) itemView.findViewById(R.id.iv_delete);
            // The delete button is the only view wired to the listener, so taps on the rest of the
            // row are not reported.
            deleteButton.setOnClickListener(this);
            reviewDate = (TextView) itemView.findViewById(R.id.review_date);
            ratingBar = (RatingBar) itemView.findViewById(R.id.review_rating);
            // Makes the rating bar display-only so users cannot change the shown rating.
            ratingBar.setIsIndicator(true);
            reviewText = (TextView) itemView.findViewById(R.id.review_text);
            rvImages = (RecyclerView) itemView.findViewById(R.id.rv_images);

            LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            rvImages.setLayoutManager(manager);

            // Uses albumClick from the enclosing adapter, which is final and set in the
            // constructor before any holder exists.
            imagesAdapter = new ReviewImagesAdapter(albumClick);
            rvImages.setAdapter(imagesAdapter);

            answerLayout = (RelativeLayout) itemView.findViewById(R.id.rl_answer);
            reviewAnswerDate = (TextView) itemView.findViewById(R.id.review_answer_date);
            answerText = (TextView) itemView.findViewById(R.id.answer_text);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * The header ids are the same string ids shown as header text. Consecutive items with the same
     * id share one header. For example, positions 0, 1 and 2 give my_review, other_reviews,
     * other_reviews, which makes two headers. Position 0 is grouped as "my review" whatever it
     * holds.
     */
    @Override
    public long getHeaderId(int position) {
        return position == 0 ? R.string.my_review : R.string.other_reviews;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);

        return new HeaderHolder(view);
    }

    /**
     * Picks the header text from the position in the same way getHeaderId does, so the text and
     * the grouping always agree.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HeaderHolder) holder).header.setText(Garnetix.getStr(position == 0 ?
                R.string.my_review : R.string.other_reviews));
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView header;

        HeaderHolder(View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.header);
        }

    }
}
