/*
 * Shows a company's reviews as a paged strip with an overall rating bar, an add-review button and
 * a more button. setModel and setRating fill the data, onBindView draws it, and onActivityResult
 * later patches it in place when a review is added or deleted. Clicks are forwarded to every
 * registered DashboardEvent of the matching listener type. onCreateView must run before
 * onBindView, because it creates the adapter and finds the rating views.
 */
package net.garnetix.view.company;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.review.ReviewPagerAdapter;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.listener.company.MoreClickListener;
import net.garnetix.listener.company.ReviewClickListener;
import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.model.Rating;
import net.garnetix.model.Review;

public class ReviewsWidget extends DashboardWidget implements View.OnClickListener {
  private TextView ratingText;
  private RatingBar ratingBar;
  private ReviewPagerAdapter adapter;

  /**
   * Starts empty. setRating fills its value, setModel its count, and later additions and deletions
   * adjust it.
   */
  private final Rating rating = new Rating(0.0F, 0);
  private final ArrayList<Review> reviews = new ArrayList<>();

  public ReviewsWidget(@NonNull Context context) {
    super(context);
  }

  @Override protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View view = inflater.inflate(R.layout.view_company_reviews, container, true);
    ViewPager reviewsPager = (ViewPager) view.findViewById(R.id.reviews_pager);
    view.findViewById(R.id.add_review).setOnClickListener(this);
    adapter = new ReviewPagerAdapter(createItemClick());
    reviewsPager.setAdapter(adapter);

    ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
    ratingText = (TextView) view.findViewById(R.id.rating);

    // Turning off clip-to-padding while the pager is padded by the horizontal margin lets
    // neighbouring pages show at both edges, with the small margin between pages.
    reviewsPager.setClipToPadding(false);
    int mg = (int) Garnetix.getDimen(R.dimen.horizontal_margin);
    reviewsPager.setPageMargin((int) Garnetix.getDimen(R.dimen.small_margin));
    reviewsPager.setPadding(mg, 0, mg, 0);
    return view;
  }

  private SimpleItemClickListener createItemClick() {
    // Dispatches on the clicked view's id. The review body reports the position, the delete icon
    // reports the Review held at that position, and any other id does nothing.
    return (v, pos) -> {
      for (DashboardEvent event : events) {
        if (event instanceof ReviewClickListener) {
          ReviewClickListener click = (ReviewClickListener) event;
          if (v.getId() == R.id.ll_review_layout) {
            click.onItemClicked(pos);
          }
          if (v.getId() == R.id.iv_delete) {
            click.onDeleteClicked(reviews.get(pos));
          }
        }
      }
    };
  }

  /**
   * Returns the first registered CollectionClickListener, or null when none is registered.
   * onBindView passes the result straight to the adapter.
   */
  private CollectionClickListener getAlbumClick() {
    for (DashboardEvent event : events) {
      if (event instanceof CollectionClickListener) {
        return (CollectionClickListener) event;
      }
    }
    return null;
  }

  @Override public void onBindView() {
    adapter.setAlbumClick(getAlbumClick());
    setupRating();
    setupVisibility();
    setupCount();
    getContainerView().findViewById(R.id.more_button).setOnClickListener(this);
    adapter.setItems(reviews);
  }

  /**
   * An empty list hides the pager and the rating area. The more button shows only while fewer
   * reviews are loaded than count: 3 loaded of 10 keeps it visible, and 10 of 10 hides it.
   */
  private void setupVisibility() {
    getContainerView().findViewById(R.id.reviews_pager)
        .setVisibility(reviews.isEmpty() ? View.GONE : View.VISIBLE);
    getContainerView().findViewById(R.id.rating_area)
        .setVisibility(reviews.isEmpty() ? View.GONE : View.VISIBLE);
    getContainerView().findViewById(R.id.more_button)
        .setVisibility(reviews.size() < count ? View.VISIBLE : View.GONE);
  }

  private void setupRating() {
    ratingBar.setRating(rating.getValue());
    ratingText.setText(rating.getFormatRating());
  }

  @Override public void onActivityResult(int code, Intent data) {
    // 8: review deleted, 88: review added
    if (code == 8) {
      onDeleteCodeReceived(data);
    }
    if (code == 88) {
      onAddCodeReceived(data);
    }
    // Runs for every result code, so the pager and rating area hide again once the last review is
    // deleted.
    setupVisibility();
    setupRating();
    setupCount();
  }

  private void onDeleteCodeReceived(Intent data) {
    Review toDelete = (Review) data.getParcelableExtra("review");
    for (int i = 0; i < reviews.size(); i++) {
      Review r = reviews.get(i);
      // Reviews are matched by id. A match removes the review from the list and the adapter, takes
      // its rating out of the aggregate and lowers the total count by one.
      if (toDelete.getId() == r.getId()) {
        reviews.remove(r);
        adapter.setItems(reviews);
        rating.removeRating(toDelete.getRating());
        count--;
        requestLayout();
      }
    }
  }

  private void onAddCodeReceived(Intent data) {
    Review addedReview = (Review) data.getParcelableExtra("review");
    // Inserting at index 0 puts the new review on the first page. The rating and total count then
    // grow by one review.
    reviews.add(0, addedReview);
    adapter.setItems(reviews);
    rating.addRating(addedReview.getRating());
    count++;
    requestLayout();
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.more_button) {
      for (DashboardEvent event : events) {
        if (event instanceof MoreClickListener) {
          ((MoreClickListener) event).onMoreClick(getTag());
        }
      }
    }
    // This loop runs for every click, the more button included, but only the add_review id
    // triggers addReview.
    for (DashboardEvent event : events) {
      if (event instanceof ReviewClickListener) {
        ReviewClickListener click = (ReviewClickListener) event;
        if (v.getId() == R.id.add_review) {
          click.addReview();
        }
      }
    }
  }

  @Override public void initCallbacks() {

  }

  @Override public void setModel(JSONArray data) {
    for (int i = 0; i < data.size(); i++) {
      reviews.add(new Review(data.getJSONObject(i)));
    }
    // Appends to any reviews already held and passes the inherited count into the rating.
    rating.setCount(count);
  }

  public void setRating(float value) {
    rating.setValue(value);
  }

  @Override public String getTitle() {
    return Garnetix.getStr(R.string.reviews);
  }

  @Override public int getCount() {
    return count;
  }

  @Override public String getTag() {
    return ReviewsWidget.class.getSimpleName();
  }
}
