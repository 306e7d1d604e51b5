/*
 * Lists every worker of one company and opens either a worker's profile or a booking from the
 * list. onActivityCreated reads the company, wires retry, attaches the adapter and calls
 * updateContent, which reuses workerList if this instance already loaded it and otherwise queries
 * by company id. Each element of the response's "data" array becomes a Worker, and the whole list
 * goes to the adapter. Row clicks are split by the clicked view: an ImageView starts a booking in
 * EntryActivity, anything else opens a WorkerWrapper with the company and that worker's id.
 */
package net.garnetix.fragment.worker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.AllWorkersAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Worker;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkersFragment extends ChildFragment {

    private AllWorkersAdapter allWorkersAdapter;
    private View fragmentView;
    /**
     * Null until the first successful response; non-null makes updateContent skip the request and
     * reuse the list.
     */
    private ArrayList<Worker> workerList;
    /**
     * Read from the "beauty_shop" argument in onActivityCreated; its id drives the request and it
     * is passed on to bookings and profiles.
     */
    private Company beautyShop;

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.all_bs_masters));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allWorkersAdapter = new AllWorkersAdapter(createWorkerClick());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_all_workers, container, false);
        return fragmentView;
    }

    private SimpleItemClickListener createWorkerClick() {
        return new SimpleItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // The tapped view's type picks the action: an image means booking, any other view
                // opens the profile.
                if (v instanceof ImageView) {
                    entryClick(pos);
                } else {
                    itemClick(pos);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        beautyShop = getArguments().getParcelable("beauty_shop");
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry sends the same company query as the first load.
                executeQuery();
            }
        });
        // The adapter is attached before updateContent, so cached or fetched workers go straight
        // into a wired list.
        setupWorkersList();
        updateContent();
    }

    private void updateContent() {
        if (workerList == null) {
            executeQuery();
        } else {
            fragmentView.findViewById(R.id.all_workers).setVisibility(View.VISIBLE);
            allWorkersAdapter.setWorkerList(workerList);
        }
    }

    private void executeQuery() {
        MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.getBSWorkers(beautyShop.getId()), createWorkersResponse(), fragmentView);
        multiPartQuery.execute();
    }

    private HttpResponseListener createWorkersResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                fragmentView.findViewById(R.id.all_workers).setVisibility(View.VISIBLE);
                // The response is expected to hold the workers as a "data" array, wrapped in the
                // project's JSONArray.
                JSONArray arrayWorker = new JSONArray(response.getJSONArray("data"));
                extractWorkersFromApi(arrayWorker);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                // A null message skips the toast, but the error view with its retry button is
                // still shown.
                if (errorMessage != null) {
                    Garnetix.showToast(errorMessage);
                }
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void extractWorkersFromApi(JSONArray arrayWorker) {
        // A new list on each response replaces any previous one, keeping positions in step with
        // what the adapter shows.
        workerList = new ArrayList<>();
        for (int i = 0; i < arrayWorker.size(); i++) {
            Worker worker = new Worker(arrayWorker.getJSONObject(i));
            workerList.add(worker);
        }
        allWorkersAdapter.setWorkerList(workerList);
    }

    private void setupWorkersList() {
        RecyclerView defWorkers = (RecyclerView) fragmentView.findViewById(R.id.all_workers_list);
        defWorkers.setAdapter(allWorkersAdapter);
        LinearLayoutManager defLayoutManager = new LinearLayoutManager(getActivity());
        DefaultItemAnimator defItemAnimator = new DefaultItemAnimator();
        defWorkers.setLayoutManager(defLayoutManager);

        // setCheckActivity is only called outside EntryActivity.
        if (!(getContext() instanceof EntryActivity)) {
            allWorkersAdapter.setCheckActivity();
        }

        defWorkers.setItemAnimator(defItemAnimator);
    }

    /**
     * Does nothing when checkAuth reports false; the position indexes workerList, the same list
     * given to the adapter.
     */
    public void entryClick(int position) {
        if (!GarnetixUtils.checkAuth(getChildFragmentManager())) {
            return;
        }

        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("beauty_shop", beautyShop);
        intent.putExtra("master_id", workerList.get(position).getID());
        // Started from the host activity with request code 2002, so the result goes to the
        // activity's onActivityResult.
        getActivity().startActivityForResult(intent, 2002);
    }

    public void itemClick(int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("beauty_shop", beautyShop);
        bundle.putInt("master_id", workerList.get(position).getID());
        // The bundle uses the same "beauty_shop" and "master_id" keys that WorkerFragment reads.
        getWrapper().setFragment(new WorkerWrapper(), bundle, true);
    }
}
