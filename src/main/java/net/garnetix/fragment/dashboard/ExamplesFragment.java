/*
 * Shows examples in a three-column grid, loaded page by page through Paging and MultiPartQuery
 * with the same request fields as ExampleListFragment. Tapping a cell hands the loaded list, the
 * position, the favorite mode, company, currency and saved paging state to ExampleListFragment.
 * When that list returns its state through onActivityResult, the list, mode and paging are
 * replaced and needChangePosition is set. onActivityCreated then refills the adapter and scrolls
 * to the returned position after a delay. The examples list and the adapter must keep the same
 * order, because click positions index both.
 */
package net.garnetix.fragment.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import net.garnetix.adapter.dashboard.ExamplesGridAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Example;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Paging;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фрагмент примеров работ.
 */
public class ExamplesFragment extends ChildFragment implements View.OnClickListener
        , Toolbar.OnMenuItemClickListener {

    private ExamplesGridAdapter adapter;

    // Fragment view
    private View fragmentView;

    // The list of examples
    private ArrayList<Example> examples = new ArrayList<>();

    // scroll to the clicked position after returning from the list
    private boolean needChangePosition = false;

    // favorite the examples
    private boolean favorite;

    // last position from the list
    private int clicked = 0;

    // company
    private int company;

    // The pagination for downloading required examples
    private Paging paging;

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }

        // Set title
        getContext().setCurrentTitle(Garnetix.getStr(R.string.example_collection));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create adapter
        this.adapter = new ExamplesGridAdapter(createItemClickListener());
        this.paging = new Paging(createPagingCallback());
        // This is the same limit ExampleListFragment sets, so the paging state passed between them
        // uses one page size.
        paging.setLimit(48);

        // create menu
        setHasOptionsMenu(true);
    }

    // create item click listener
    private SimpleItemClickListener createItemClickListener() {
        // The full loaded list and paging state go to the list screen, so it can show every loaded
        // example and continue paging; position is the cell's index in examples.
        return (view, position) -> {
            Bundle data = new Bundle();                                       // create new bundle
            data.putParcelableArrayList("examples", examples);                // add list of examples
            data.putInt("position", position);                                // put position of example
            data.putBoolean("favorite", favorite);                            // put state of mode
            data.putInt("bsID", company);                                     // put company
            data.putBundle("paging", paging.saveState());                     // put paging state
            // currency is forwarded from this fragment's own arguments and may be null.
            data.putParcelable("currency", getArguments().getParcelable("currency"));    // add currency

            getWrapper().setFragment(new ExampleListFragment(), data, true);  // open the list
        };
    }

    // create paging callback
    private Paging.PagingCallback createPagingCallback() {
        // The offset and limit passed in are ignored; createParams reads both from paging.
        return (offset, limit) -> executeQuery();
    }

    // execute query
    private void executeQuery() {
        new MultiPartQuery(Queries.examples(), createExamplesCallback()
                , createParams(), fragmentView).execute();
    }

    // create response listener (complete query)
    private HttpResponseListener createExamplesCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // fragment is not add to activity
                if (!isAdded()) {
                    return;
                }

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
        if (item.getItemId() == R.id.favorite) {
            // The visible item switches the mode to its opposite: favorite is shown while
            // favorites mode is on, so tapping it turns the mode off.
            favorite = false;
        }

        if (item.getItemId() == R.id.unfavorite) {
            favorite = true;
        }

        // clear all data
        adapter.clear();
        // The adapter, examples and paging are reset together before reloading, so positions stay
        // matched and the next request starts from the reset state.
        examples.clear();

        // Reset pagination
        paging.reset();

        // reload data
        paging.load();

        // setup visible items
        setupMenu();
        return false;
    }

    private void setupMenu() {
        // Exactly one of the two items is visible, matching the current mode.
        Menu menu = getContext().getToolbar().getMenu();

        // setup visible
        menu.findItem(R.id.favorite).setVisible(favorite);
        menu.findItem(R.id.unfavorite).setVisible(!favorite);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only results with the code ExampleListFragment sends on back are handled; the returned
        // list replaces examples, and its paging state replaces the current one so later pages
        // continue from it.
        if (requestCode == 212223) {
            Bundle state = intent.getBundleExtra("paging");
            clicked = intent.getIntExtra("position", 0);
            favorite = intent.getBooleanExtra("favorite", false);
            examples = intent.getParcelableArrayListExtra("examples");
            // The scroll is deferred; onActivityCreated reads this flag after refilling the
            // adapter from examples.
            needChangePosition = true;

            paging.readState(state);
        }
    }

    // create the params
    private HttpEntity createParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("offset", String.valueOf(paging.getOffset()));
        // company_id stays 0 until onActivityCreated reads bsID from the arguments.
        builder.addTextBody("company_id", String.valueOf(company));
        builder.addTextBody("limit", String.valueOf(paging.getLimit()));
        builder.addTextBody("favorites", String.valueOf(favorite ? 1 : 0));
        builder.addTextBody("city_id", String.valueOf(Preferences.getInstance().getCity().getId()));

        return builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        return fragmentView = inflater.inflate(R.layout.fragment_examples, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.examples);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);

        company = getArguments().getInt("bsID");

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        paging.bindRecyclerView(recyclerView);

        // The adapter gets a copy of examples; after a return from the list, this is the list
        // handed back.
        adapter.setItems(new ArrayList<>(examples));

        if (needChangePosition) {
            // Waits 300 ms before showing or hiding the empty message and scrolling to the
            // returned position; with an empty list the scroll is skipped and needChangePosition
            // stays true.
            fragmentView.postDelayed(() -> {
                fragmentView.findViewById(R.id.message_view)
                        .setVisibility(examples.isEmpty() ? View.VISIBLE : View.GONE);
                if (examples.isEmpty()) {
                    return;
                }
                recyclerView.smoothScrollToPosition(clicked);
                needChangePosition = false;
            }, 300);
        }
    }

    @Override
    public void onClick(View view) {
        // retry background callback
        if (view.getId() == R.id.retry_button) {
            // Retry sends the page request directly with the current paging offset instead of
            // going through paging.load.
            executeQuery();
        }
    }
}
