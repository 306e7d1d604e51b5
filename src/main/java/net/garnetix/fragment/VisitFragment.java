/*
 * Shows the user's visits from the last month and lets each one be dismissed or reviewed, inside
 * the StartActivity that getContext returns. onCreate builds the adapter first, and
 * onActivityCreated then either fetches the visit lists or reuses the list that is already loaded.
 * The lastVisits listener fills the shared visits list through parseVisits, or sends the user to
 * the main screen when both lists are empty. Close, "all ok" and a successful review result all go
 * through closeItem, which returns to the main screen once the list is empty. Server error codes
 * can trigger logout or swap the layout to an error or access-denied screen.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.StartActivity;
import net.garnetix.adapter.VisitAdapter;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Visit;
import net.garnetix.preferences.Preferences;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class VisitFragment extends Fragment {

    /*
     * LAST VISITS FRAGMENT
    */

    private View fragmentView;
    /**
     * Position of the item whose review was started, kept so onActivityResult can remove that same
     * row.
     */
    private int clickedPosition;
    /**
     * Belongs to the fragment instance, not its view, so when the view is rebuilt the loaded
     * visits are shown again without a new request.
     */
    private final ArrayList<Visit> visits = new ArrayList<>();

    public static final int VISIT_CODE = 76;

    private VisitAdapter visitAdapter;

    /**
     * Handles the last-visits response, which holds a "data" object with two arrays: visits
     * without a review and visits with one.
     */
    private final HttpResponseListener lastVisits = new HttpResponseListener() {

        @Override
        public void onAnswerReceived(JSONObject response) throws JSONException {
            // The response can arrive after the fragment is detached, and then the activity
            // lookups below would fail.
            if (!isAdded()) return;
            JSON data = new JSON(response.getJSONObject("data"));
            JSONArray last_visits = data.getArray("withoutReviewLastMonth");
            JSONArray visits_with_review = data.getArray("withReviewLastMonth");
            // With nothing to review or show, the screen is skipped and the main screen opens
            // instead.
            if (last_visits.size() == 0 &&
                    visits_with_review.size() == 0) {
                if (getActivity() != null)
                    getContext().startMainScreen();
                return;
            }
            getActivity().findViewById(R.id.container_splash).setVisibility(View.GONE);
            parseVisits(last_visits, visits_with_review);
        }

        @Override
        public void onError(String e, final int code) {
            // The toast is shown even when the fragment is no longer added; only the view changes
            // below need an attached activity.
            if (e != null)
                Garnetix.showToast(e);
            if (!isAdded()) return;
            if (code == 666)
                logout();
            // This check is independent of the 5/6 check below. Each branch hides the content,
            // toolbar and splash and shows its own full-screen panel.
            if (code == 999) {
                getContext().findViewById(R.id.container).setVisibility(View.GONE);
                getContext().getToolbar().setVisibility(View.GONE);
                getContext().findViewById(R.id.container_splash).setVisibility(View.GONE);
                getContext().findViewById(R.id.error_screen).setVisibility(View.VISIBLE);
            } if (code == 5 || code == 6) {
                getContext().findViewById(R.id.container).setVisibility(View.GONE);
                getContext().getToolbar().setVisibility(View.GONE);
                getContext().findViewById(R.id.container_splash).setVisibility(View.GONE);
                getContext().findViewById(R.id.access_denied).setVisibility(View.VISIBLE);
            }
        }
    };

    /*
     * LOGOUT
     */

    private final HttpResponseListener loggingOutListener = new HttpResponseListener() {

        // A successful logout clears stored preferences and swaps in a new default CookieManager,
        // which drops any session cookies, then restarts at the main screen and closes this
        // activity.
        @Override
        public void onAnswerReceived(JSONObject response) {
            Preferences.getInstance().clearPreferences();
            CookieHandler.setDefault(new CookieManager());
            getContext().startMainScreen();
            getContext().finish();
        }

        @Override
        public void onError(String e, int code) {
            if (e != null)
                Garnetix.showToast(e);
        }
    };

    public void logout() {
        new MultiPartQuery(Queries.loggingOut(), getContext(),
                loggingOutListener, logoutParams(), Garnetix.getStr(R.string.logging_out)).execute();
    }

    /**
     * Builds the multipart logout body; without a stored token the body is sent with no fields.
     */
    public HttpEntity logoutParams() {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        if(Preferences.getInstance().getToken() != null )
            builder.addTextBody("token", Preferences.getInstance().getToken());
        return builder.build();
    }

    /**
     * Items without a review are appended before reviewed ones, so adapter positions follow that
     * order: 2 unreviewed and 1 reviewed give positions 0 and 1 unreviewed and position 2
     * reviewed.
     */
    private void parseVisits(JSONArray last_without_review, JSONArray last_visits_with_review) {
        for (int i = 0; i < last_without_review.size(); i++) {
            Visit visit = new Visit(last_without_review.getJSONObject(i));
            visit.setWithReview(false);
            visits.add(visit);
        }

        for (int i = 0; i < last_visits_with_review.size(); i++) {
            Visit visit = new Visit(last_visits_with_review.getJSONObject(i));
            visit.setWithReview(true);
            visits.add(visit);
        }
        visitAdapter.setVisits(visits);
    }

    /**
     * Removes the row both from the list and from the adapter. The early return keeps a late
     * callback on an empty list from calling remove. Removing the last row, for example position 0
     * of a one-item list, leaves the list empty and opens the main screen.
     */
    private void closeItem(int position) {
        if (visits.isEmpty())
            return;
        visits.remove(position);
        visitAdapter.notifyItemRemoved(position);
        if (visits.isEmpty())
            getContext().startMainScreen();
    }

    /**
     * Opens the review screen for the clicked visit and sets this fragment as its target with
     * request code 88, so a RESULT_OK can come back to onActivityResult.
     */
    private void startAddReviewFragment(int position) {
        clickedPosition = position;
        Bundle bundle = new Bundle();
        AddReviewFragment addReviewFragment = new AddReviewFragment();
        bundle.putInt("bsID", visits.get(position).getBsID());
        bundle.putBoolean("from_visits", true);
        addReviewFragment.setTargetFragment(this, 88);
        getContext().setFragment(addReviewFragment, bundle, true);
    }

    /**
     * Row callbacks that the adapter invokes with the clicked view and adapter position.
     */
    public interface OnItemClickListener {
        void onCloseListener(View view, int position);
        void addReview(View view, int position);
        void allOk(View view, int position);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.last_vistis));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before onActivityCreated attaches it and before parseVisits fills
        // it.
        visitAdapter = new VisitAdapter(createItemClick());
    }

    private OnItemClickListener createItemClick() {
        return new OnItemClickListener() {
            @Override
            public void onCloseListener(View view, int position) {
                closeItem(position);
            }

            @Override
            public void addReview(View view, int position) {
                startAddReviewFragment(position);
            }

            @Override
            public void allOk(View view, int position) {
                closeItem(position);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_last_visits, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.visits);
        recyclerView.setAdapter(visitAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // An empty list means nothing has been loaded yet, so the visits are requested. Otherwise
        // the kept list is handed back to the adapter.
        if (visits.isEmpty())
            new MultiPartQuery(Queries.lastVisits(), lastVisits).execute();
        else
            visitAdapter.setVisits(visits);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Both the review request (88) and VISIT_CODE close the row stored in clickedPosition; any
        // other result leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 88)
            closeItem(clickedPosition);
        if (resultCode == Activity.RESULT_OK && requestCode == VISIT_CODE)
            closeItem(clickedPosition);
    }

    /**
     * Narrows the usual context to the hosting StartActivity, which the class relies on for
     * navigation, titles and view lookups; another host activity would cause a ClassCastException.
     */
    @Override
    public StartActivity getContext() {
        return (StartActivity) getActivity();
    }
}
