/*
 * Shows examples in a vertical list opened from the grid in ExamplesFragment. It takes the grid's
 * loaded examples, paging state, favorite mode and company from the arguments and keeps loading
 * further pages through Paging. Each page request goes through MultiPartQuery, and its answer is
 * appended to both examples and the adapter. The two must keep the same order, because click
 * positions index examples. Row taps can toggle a favorite, open a worker or company screen, or
 * start EntryActivity. On back, the current list, paging state, mode and last visible row are
 * passed to the host's onActivityResult.
 */
package net.garnetix.fragment.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.dashboard.ExampleListAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Currency;
import net.garnetix.model.Example;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Paging;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Примеры работ
 */

public class ExampleListFragment extends ChildFragment implements View.OnClickListener
        , Toolbar.OnMenuItemClickListener {

    // компания
    private int company;

    // The list of example
    private ArrayList<Example> examples = new ArrayList<>();

    // Favorite examples
    private boolean favorite = false;

    // Fragment view
    private View fragmentView;

    // Adapter
    private ExampleListAdapter adapter;

    // Requesting paging
    private Paging paging;

    // The layout manager of the list
    private LinearLayoutManager manager;

    @Override
    public void onResume() {
        super.onResume();

        // The drawer is disabled only when the host is a GarnetixActivity; the title is set for
        // any host.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }

        // Set title
        getContext().setCurrentTitle(Garnetix.getStr(R.string.example_collection));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paging gets a callback that sends the examples request; createParams reads the offset,
        // limit and favorite flag at the moment each request is sent.
        adapter = new ExampleListAdapter(createItemClick());
        paging = new Paging(createPagingCallback());
        // The limit is sent as the limit field of each request; ExamplesFragment also sets 48, so
        // the paging state handed between the two uses one page size.
        paging.setLimit(48);

        // Getting favorite argument
        favorite = getArguments().getBoolean("favorite");

        // Restore the paging state
        Bundle pagingState = getArguments().getBundle("paging");
        // Restores the state the grid saved under paging, so the offset sent by createParams
        // follows on from the examples the grid already fetched.
        paging.readState(pagingState);
        setHasOptionsMenu(true);
    }

    private SimpleItemClickListener createItemClick() {
        // One listener serves every row; the id of the tapped child view picks the action, and any
        // other id does nothing.
        return (view, position) -> {
            // favorite the example
            if (view.getId() == R.id.favorites_count) {
                favorite(position);
            }

            // click on name of a company
            if (view.getId() == R.id.company_area) {
                companyClick(position);
            }

            // The registration button was clicked
            if (view.getId() == R.id.entry_button) {
                entryClick(position);
            }
        };
    }

    // Click on name of a company
    private void companyClick(int position) {
        // A non-zero company means the list was requested with that company_id, so the tap opens
        // the example's worker; with 0 it opens the example's company.
        Example model = examples.get(position);

        // Open master
        if (company != 0) {
            WorkerWrapper worker = new WorkerWrapper();

            Bundle data = new Bundle();
            data.putParcelable("beauty_shop", createInstance(model));
            data.putInt("master_id", model.getWorkerId());

            getWrapper().setFragment(worker, data, true);
        }

        // Open company
        else {
            Bundle data = new Bundle();
            data.putString("title", model.getCompanyName());
            data.putInt("bsID", model.getCompanyId());
            // The company screen gets only a title and id, while the worker screen gets a full
            // Company built by createInstance.
            getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), data, true);
        }
    }

    /**
     * Builds a Company from the fields an Example carries; currency comes from the fragment
     * arguments and stays unset when none was passed.
     */
    private Company createInstance(Example model) {
        Company company = new Company();
        company.setId(model.getCompanyId());
        company.setName(model.getCompanyName());
        company.setOrigin(model.getCompanyIcon());
        company.setAddress(model.getAddress());

        // Currency of finance
        Currency currency = getArguments().getParcelable("currency");

        if (currency != null) {
            company.setCurrency(currency);
        }

        company.setMaster(model.isWorker());

        return company;
    }

    // The registration button was clicked
    private void entryClick(int position) {
        Example model = examples.get(position);

        // EntryActivity gets the same Company snapshot and worker id as the worker screen; its
        // result is requested with code 2002.
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("beauty_shop", createInstance(model));
        intent.putExtra("master_id", examples.get(position).getWorkerId());
        getContext().startActivityForResult(intent, 2002);
    }

    // favorite the example
    private void favorite(int position) {
        // The answer is handled by createResponse for this row; the view argument is null here,
        // unlike page requests, which pass fragmentView.
        new MultiPartQuery(Queries.like(), createResponse(position)
                , createFavParams(position), null).execute();
    }

    // create params
    private HttpEntity createFavParams(int position) {
        Example model = examples.get(position);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("id", String.valueOf(model.getId()));
        // is_master is sent as 1 or 0 from isWorker, so the request tells a worker example from a
        // company example.
        builder.addTextBody("is_master", String.valueOf(model.isWorker() ? 1 : 0));

        return builder.build();
    }

    // create response listener
    private HttpResponseListener createResponse(int position) {
        final Example example = examples.get(position);
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // The example is captured when the request is sent; its current index is looked
                // up here, since the list may have changed before the answer arrives.
                int index = examples.indexOf(example);
                // If the example is no longer in the list, for instance after a mode switch
                // cleared it, the answer is dropped.
                if (index < 0) {
                    return;
                }

                // In favorites mode the row is removed from examples, the adapter and the paging
                // count together, so all three stay aligned; the empty message appears once the
                // last row goes.
                if (favorite) {
                    examples.remove(index);
                    adapter.remove(index);
                    paging.remove();

                    // change visibility of empty view
                    fragmentView.findViewById(R.id.message_view).setVisibility(examples.isEmpty()
                            ? View.VISIBLE : View.GONE);
                } else {
                    // Otherwise the flag flips and the count follows it: a row at 5 that is not
                    // favorited becomes favorited at 6, and a second toggle returns it to 5.
                    example.setFavorite(!example.isFavorite());
                    example.addCount(example.isFavorite() ? 1 : -1);
                    adapter.notifyItemChanged(index, example);
                }
            }

            @Override
            public void onError(String detailedMessage, int code) {
                Garnetix.showToast(detailedMessage);
            }
        };
    }

    // create paging callback
    private Paging.PagingCallback createPagingCallback() {
        // The offset and limit given to the callback are not used here; createParams reads both
        // from paging.
        return (offset, limit) -> new MultiPartQuery(Queries.examples()
                , createExamplesCallback(), createParams(), fragmentView).execute();

    }

    // create response listener
    private HttpResponseListener createExamplesCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // fragment is not add to activity
                if (!isAdded()) {
                    return;
                }

                // Expects data.list to be an array of example objects; a missing data object makes
                // getJSONObject throw JSONException.
                JSON data = new JSON(jsonObject.getJSONObject("data"));
                ArrayList<Example> items = new ArrayList<>();

                JSONArray list = data.getArray("list");

                for (int i = 0, size = list.size(); i < size; i++) {
                    items.add(new Example(list.getJSONObject(i)));
                }

                // add items to the list
                examples.addAll(items);

                // Set items to adapter
                adapter.addItems(items);

                // change visibility of empty view
                fragmentView.findViewById(R.id.message_view).setVisibility(!(paging.getOffset() == 0
                        && examples.isEmpty()) ? View.GONE : View.VISIBLE);

                // Raising pagination
                paging.updateState(items.size());
            }

            @Override
            public void onError(String detailedMessage, int code) {
                // show error view
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);

                // show toast
                Garnetix.showToast(detailedMessage);
            }
        };
    }

    // create params
    private HttpEntity createParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("offset", String.valueOf(paging.getOffset()));
        builder.addTextBody("limit", String.valueOf(paging.getLimit()));
        builder.addTextBody("favorites", String.valueOf(favorite ? 1 : 0));
        builder.addTextBody("company_id", String.valueOf(company));
        // city_id is read from Preferences on every request, so each page uses the city current at
        // that time.
        builder.addTextBody("city_id", String.valueOf(Preferences.getInstance().getCity().getId()));

        return builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        // fragmentView is kept because the response listeners and onActivityCreated find child
        // views through it.
        return fragmentView = inflater.inflate(R.layout.fragment_example_list, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // user not authenticated
        if(!Preferences.getInstance().isUserAuthenticated()) {
            return;
        }

        // set listener
        getContext().getToolbar().setOnMenuItemClickListener(this);

        inflater.inflate(R.menu.examples_menu, menu);
        setupMenu();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // setupMenu shows favorite while favorites mode is on, so tapping favorite turns the mode
        // off and tapping unfavorite turns it on.
        if (item.getItemId() == R.id.favorite) {
            favorite = false;
        }

        if (item.getItemId() == R.id.unfavorite) {
            favorite = true;
        }

        // clear all data
        adapter.clear();
        // The adapter, the list and paging are cleared together before the reload, so positions
        // keep matching and the next request starts from the reset state.
        examples.clear();

        // Reset pagination
        paging.reset();

        // reload data
        paging.load();

        // setup visible items
        setupMenu();
        return false;
    }

    /**
     * Only one of the two items is visible at a time, matching the current mode.
     */
    private void setupMenu() {
        Menu menu = getContext().getToolbar().getMenu();

        // setup visible
        menu.findItem(R.id.favorite).setVisible(favorite);
        menu.findItem(R.id.unfavorite).setVisible(!favorite);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create layout manager
        manager = new LinearLayoutManager(getContext());

        // find recyclerView
        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.examples);

        // setup recyclerView
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The list passed from the grid replaces examples, and the adapter gets a separate copy of
        // it.
        examples = getArguments().getParcelableArrayList("examples");
        int position = getArguments().getInt("position");  // Last clicked position from list (ExamplesFragment)
        company = getArguments().getInt("bsID");
        adapter.setItems(new ArrayList<>(examples));
        // A non-zero company tells the adapter that the list belongs to one company.
        adapter.setCompany(company != 0);

        // Starts at the cell tapped in the grid.
        recyclerView.scrollToPosition(position);

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        paging.bindRecyclerView(recyclerView);
    }

    @Override
    public boolean onBackPressed() {
        Intent intent = new Intent();                                  // create intent
        // The list, paging state, mode and last visible row go back so the grid can show the same
        // data at the place the user stopped.
        intent.putExtra("paging", paging.saveState());                 // put paging options
        intent.putExtra("position", manager.findLastVisibleItemPosition()); // put last visible position
        intent.putExtra("favorite", favorite);                         // put favorite mode
        intent.putParcelableArrayListExtra("examples", examples);      // put examples

        // The result is delivered with 212223, the request code that
        // ExamplesFragment.onActivityResult checks for.
        getContext().onActivityResult(212223, Activity.RESULT_OK, intent);

        return super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // retry background callback
        if (view.getId() == R.id.retry_button) {
            // Retry asks paging to load again; ExamplesFragment calls its query directly instead.
            paging.load();
        }
    }


}
