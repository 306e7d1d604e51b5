/*
 * Shows a company's reviews in a paged list with sticky headers, keeping the user's own reviews in
 * a separate list from the public ones. Paging calls onNextPartNeed as more rows are needed. Each
 * response appends to reviews, may replace myReviews, feeds the adapter, and then reports its size
 * to Paging. Row clicks either open AddReviewFragment (invite button) or a DeleteDialog. Results
 * return through onActivityResult under ADD_REVIEW_CODE, 777 for a confirmed delete, and
 * DELETE_REVIEW, and each of these updates both lists and the adapter.
 */
package net.garnetix.fragment.review;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.review.ReviewAdapter;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.company.CollectionClickListener;
import net.garnetix.model.Review;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.Paging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for reviews list in company
 */
public class ReviewsFragment extends ChildFragment implements Paging.PagingCallback {

    /**
     * Request code under which a deletion is reported to the host activity and, when received
     * here, removes the review by id.
     */
    public final static int DELETE_REVIEW = 8;

    /**
     * Drives page loading; it is created in onCreate with this fragment as callback and bound to
     * the RecyclerView once the view exists.
     */
    private Paging paging;

    /**
     * Public reviews in load order; the list is kept across view recreation so that initContent
     * can refill the adapter.
     */
    private final ArrayList<Review> reviews = new ArrayList<>();
    /**
     * The user's own reviews. Only the first is given to the adapter, and parseMyReviews replaces
     * the whole list.
     */
    private ArrayList<Review> myReviews = new ArrayList<>();

    /**
     * Adapter position chosen for deletion. Position 0 maps to the first of myReviews, and any
     * higher position p maps to reviews.get(p - 1).
     */
    private int clicked;
    /**
     * Company id from the "bsID" argument, used for every page request.
     */
    private int companyID;

    private View fragmentView;
    private RecyclerView reviewView;

    private ReviewAdapter reviewAdapter;

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GarnetixActivity) {
            ((GarnetixActivity) getActivity()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.reviews));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paging = new Paging(this);
        // The adapter is built before any view exists, so its listeners and data persist when the
        // view is recreated.
        reviewAdapter = new ReviewAdapter(createReviewClickListener(), createAlbumClick());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_reviews, container, false);
        return fragmentView;
    }

    private CollectionClickListener createAlbumClick() {
        // Opens AlbumFragment on the tapped review's images, starting at the tapped index.
        return (position, collection) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("clicked_pos", position);
            bundle.putParcelableArrayList("images_list", collection);
            getWrapper().setFragment(new AlbumFragment(), bundle, true);
        };
    }

    private SimpleItemClickListener createReviewClickListener() {
        return (view, position) -> {
            // Only the invite button adds a review; any other click on a row is treated as a
            // delete request for that position.
            if (view.getId() == R.id.invite_button) {
                addReview();
            } else {
                deleteClick(position);
            }
        };
    }

    private void addReview() {
        // Stops here when GarnetixUtils.checkAuth returns false, without opening the add-review
        // screen.
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
            return;
        }
       // Passes the same company id on, so the new review is posted for this company.
       Bundle bundle = new Bundle();
        bundle.putInt("bsID", getArguments().getInt("bsID"));
        getWrapper().setFragment(new AddReviewFragment(), bundle, true);
    }

    private void deleteClick(int clicked) {
        // Stored because confirmation returns later through onActivityResult with code 777, which
        // carries no position.
        this.clicked = clicked;
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.setHeader(Garnetix.getStr(R.string.attention));
        deleteDialog.setMessage(Garnetix.getStr(R.string.hint_delete_review));
        deleteDialog.show(getChildFragmentManager(), DeleteDialog.class.getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        reviewView = (RecyclerView) fragmentView.findViewById(R.id.reviews);
        reviewView.setLayoutManager(new LinearLayoutManager(getContext()));
        reviewView.setAdapter(reviewAdapter);
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(reviewAdapter);
        reviewView.addItemDecoration(headersDecoration);
        // Cached sticky headers are dropped on every full data change, so they match the rows
        // after setItems or notifyDataSetChanged.
        reviewAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecoration.invalidateHeaders();
            }
        });

        companyID = getArguments().getInt("bsID");

        // Refills the adapter from data already held before the paging listener is attached to the
        // view.
        initContent();

        paging.bindRecyclerView(reviewView);
    }

    private void setupEmptyVisibility() {
        // The empty label depends on the public list only, so it shows even when an own review
        // exists.
        fragmentView.findViewById(R.id.no_reviews).setVisibility(reviews.isEmpty()
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNextPartNeed(int offset, int count) {
        // Each page uses the offset and count chosen by Paging, and the response listener appends
        // the results.
        new MultiPartQuery(Queries.getReviews(companyID, offset, count),
                createReviewsResponse(), fragmentView).execute();
    }

    private void initContent() {
        // On a fresh instance both lists are empty and nothing happens; otherwise the held data is
        // pushed into the adapter and the list area is shown.
        if (!reviews.isEmpty()) {
            fragmentView.findViewById(R.id.reviews_area).setVisibility(View.VISIBLE);
            reviewView.setVisibility(View.VISIBLE);
            reviewAdapter.setItems(reviews);
            reviewAdapter.setMyReview(myReviews.isEmpty() ? null : myReviews.get(0));
        }
    }

    private HttpResponseListener createReviewsResponse() {
       return new HttpResponseListener() {

            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // A response arriving after the fragment is detached is dropped, before arguments
                // or views are touched.
                if (!isAdded()) {
                    return;
                }
                JSON json = new JSON(response.getJSONObject("data"));
                ArrayList<Review> newReviews = new ArrayList<>();
                JSONArray array = json.getArray("reviews");
                // A missing "reviews" array is reported to Paging as zero items and shows the
                // empty label.
                if (array == null) {
                    paging.updateState(newReviews.size());
                    fragmentView.findViewById(R.id.no_reviews).setVisibility(View.VISIBLE);
                    return;
                }
                for (int i = 0, size = array.size(); i < size; i++) {
                    newReviews.add(new Review(array.getJSONObject(i)));
                }
                // Appended to the master list before setupEmptyVisibility, so the label reflects
                // the new size.
                reviews.addAll(newReviews);

                setupEmptyVisibility();

                // myReviews is replaced only when the response carries it; otherwise the earlier
                // list is kept.
                if (json.contains("myReviews")) {
                    //Our reviews list
                    parseMyReviews(json);
                }
                reviewAdapter.addItems(newReviews);
                // Only while Paging's offset is 0: the adapter gets the first own review and the
                // list scrolls to the "position" argument, which is 0 when absent.
                if (paging.getOffset() == 0) {
                    int position = getArguments().getInt("position");
                    reviewAdapter.setMyReview(myReviews.isEmpty() ? null : myReviews.get(0));
                    reviewView.scrollToPosition(position);
                }
                paging.updateState(newReviews.size());
            }

            @Override
            public void onError(String errorString, int code) {
                // A failed page only reveals the error view.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void parseMyReviews(JSON json) {
        // A fresh list, so own reviews from an earlier response do not pile up.
        myReviews = new ArrayList<>();
        JSONArray array = json.getArray("myReviews");
        for (int i = 0; i < array.size(); i++) {
            myReviews.add(new Review(array.getJSONObject(i)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes the announced review by id; an id already gone is skipped by deleteReview.
        if (requestCode == DELETE_REVIEW) {
            Review review = data.getParcelableExtra("review");
            deleteReview(review.getId());
            setupEmptyVisibility();
        }
        if (requestCode == AddReviewFragment.ADD_REVIEW_CODE) {

            Review review = data.getParcelableExtra("review");
            // Without a view nothing is updated, and the new review is not stored.
            if (fragmentView == null) {
                return;
            }
            // The new review goes to the head of both lists, so it becomes the own review shown
            // first.
            reviews.add(0, review);
            myReviews.add(0, review);
            reviewAdapter.setItems(reviews);
            reviewAdapter.setMyReview(!myReviews.isEmpty() ? myReviews.get(0) : null);
            setupEmptyVisibility();
        }
        //Remove review after the delete dialog is confirmed
        if (requestCode == 777) {
            // Maps the stored adapter position to a review. For example, clicked 0 takes
            // myReviews.get(0), and clicked 3 takes reviews.get(2).
            Review review = clicked == 0 ? myReviews.get(0) : reviews.get(clicked - 1);
            new MultiPartQuery(Queries.removeReview(review.getId()),
                    getContext(), createDeleteReviewResponse(review), null,
                    getString(R.string.removing_review)).execute();
        }
    }

    private HttpResponseListener createDeleteReviewResponse(final Review review) {
        return new HttpResponseListener() {

            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Removed by id from both lists, since the review may sit in either or both.
                removeFrom(review, myReviews);
                removeFrom(review, reviews);
                reviewAdapter.setItems(reviews);
                reviewAdapter.setMyReview(!myReviews.isEmpty() ? myReviews.get(0) : null);

                Intent intent = new Intent();
                intent.putExtra("review", review);
                intent.putExtra("bsID", getArguments().getInt("bsID"));
                // The activity receives a DELETE_REVIEW result carrying the review and the company
                // id.
                getContext().onActivityResult(DELETE_REVIEW, Activity.RESULT_OK, intent);
            }

            @Override
            public void onError(String errorString, int code) {
                // A null message shows no toast.
                if (errorString != null) {
                    Garnetix.showToast(errorString);
                }
            }
        };
    }

    private void removeFrom(Review review, ArrayList<Review> list) {
        // Matches by id; a review absent from the list leaves the list unchanged.
        int position = findReviewByID(list, review.getId());
        if (position != -1) {
            list.remove(position);
        }
    }

    /**
     * Delete review by id
     * @param reviewID {@link Review#getId()}
     */
    public void deleteReview(int reviewID) {
        // If no view exists yet, the lists are left unchanged.
        if (fragmentView == null) {
            return;
        }
        int position = findReviewByID(reviews, reviewID);
        if (position != -1) {
            // The adapter and the list are cut at the same index, then the whole adapter is
            // refreshed even when nothing matched.
            reviewAdapter.remove(position);
            reviews.remove(position);
        }
        reviewAdapter.notifyDataSetChanged();
    }

    private int findReviewByID(List<Review> list, int reviewID) {
        // Linear scan returning the first index whose id matches, or -1 when none does.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == reviewID) {
                return i;
            }
        }
        return -1;
    }
}
