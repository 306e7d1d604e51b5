/*
 * Lists the company's workers grouped by category under sticky headers, with a search filter, so
 * the user can pick one worker (SINGLE mode) or several (any other mode) for new entries.
 * onActivityCreated loads the workers from the activity, sorts them, and copies them into
 * searchedWorkers, which is what the list adapter shows. Click positions index into
 * searchedWorkers, so that list and the adapter must stay in step. In multiple mode each toggle
 * adds or removes an entry on the CreateEntryWrapper, and an action mode shows the count plus a
 * drop-down of picks that can be removed. Entries already in the wrapper are preselected, and
 * ending the action mode clears all entries.
 */
package net.garnetix.fragment.multientry;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.CategoryWorkerAdapter;
import net.garnetix.adapter.multientry.DropDownWorkersAdapter;
import net.garnetix.fragment.ActionModeSelection;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.fragment.wrapper.WorkerWrapper;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Entry;
import net.garnetix.model.Worker;
import net.garnetix.util.FormatUtils;

public class WorkersFragment extends ActionModeSelection<CategoryWorkerAdapter, DropDownWorkersAdapter> {

    public static final int MULTIPLE = 1;
    public static final int SINGLE = 2;

    private SearchView searchView;

    private View messageLayout;

    private ArrayList<Worker> workers;
    private ArrayList<Worker> searchedWorkers; //which show in main list

    private int mode = MULTIPLE;

    /**
     * Sorts in place by category. Collections.sort is stable, so workers keep their loaded order
     * within a category. Filtering walks this sorted list, so search results stay grouped too.
     */
    public void sortWorkers() {
        Collections.sort(workers, (lhs, rhs) -> lhs.getCategory().compareTo(rhs.getCategory()));
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_worker));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void onNextClick() {
        ((CreateEntryWrapper) getWrapper()).nextStep();
        destroyManually(false);
    }

    @Override
    protected CategoryWorkerAdapter onCreateAdapter() {
        return new CategoryWorkerAdapter(createItemClick());
    }

    private SimpleItemClickListener createItemClick() {
        // Tapping the info icon opens the worker's detail screen with the company and worker id,
        // and returns early so the tap does not also select the worker.
        return (v, position) -> {
            if (v.getId() == R.id.info_icon) {
                WorkerWrapper wrapper = new WorkerWrapper();
                Bundle args = new Bundle();

                args.putParcelable("beauty_shop", getContext().getCompany());
                args.putInt("master_id", searchedWorkers.get(position).getID());

                getWrapper().setFragment(wrapper, args, true);
                return;
            }

            if (mode == SINGLE) singleClick(position);
            else multipleClick(position);
        };
    }

    /**
     * Stores the tapped worker and advances at once. No action mode is started in this mode.
     */
    private void singleClick(int position) {
        ((CreateEntryWrapper) getParentFragment()).setWorker(0, searchedWorkers.get(position).getID());
        ((CreateEntryWrapper) getParentFragment()).nextStep();
    }

    private void multipleClick(int position) {
        actionClicked = true;

        // The action mode is started lazily, on the first selection only.
        if (actionMode == null) {
            actionMode = getContext().getToolbar().startActionMode(this);
        }

        Worker w = searchedWorkers.get(position);
        toggleSelection(w.getID());

        // Selection state is read back after the toggle, so a second tap on the same worker
        // removes the entry the first tap added.
        if (listAdapter.isSelected(w.getID()))
            ((CreateEntryWrapper) getWrapper()).addEntryByWorker(w.getID());
        else
            ((CreateEntryWrapper) getWrapper()).removeEntryByWorker(w.getID());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_workers, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing "mode" key yields 0, which is not SINGLE, so clicks take the
        // multiple-selection path.
        mode = getArguments().getInt("mode");
        searchView = (SearchView) fragmentView.findViewById(R.id.search_view);
        setupSearchView();
        workers = getContext().getWorkerList();
        // Sorting must happen before the copy below, or the visible list would start unsorted.
        sortWorkers();
        searchedWorkers = new ArrayList<>(workers);
        // messageLayout must be found before setupContentViews, which may show it.
        messageLayout = fragmentView.findViewById(R.id.message_layout);
        setupContentViews();
    }

    @Override
    public String getActionButtonText() {
        return Garnetix.getStr(R.string.next);
    }

    @Override
    public void onDestroyActionMode() {
        if (getWrapper() instanceof CreateEntryWrapper)
            ((CreateEntryWrapper) getWrapper()).removeAllEntries();
    }

    private void setupSearchView() {
        // Expanding the view and then clearing focus shows the search field open without raising
        // the keyboard when the screen appears.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(createSearchListener());

        searchView.findViewById(android.support.v7.appcompat.R.id.search_plate).setBackgroundColor(Garnetix.getClr(R.color.white));
        searchView.findViewById(android.support.v7.appcompat.R.id.search_edit_frame).setBackgroundColor(Garnetix.getClr(R.color.white));

        TextView searchText = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);

        searchView.setQueryHint(Garnetix.getStr(R.string.search));
        searchText.setHintTextColor(Garnetix.getClr(R.color.body_text_4));

        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        Resources res = getResources();
        Bitmap searchIconBM = BitmapFactory.decodeResource(res, R.drawable.ic_action_search);
        searchIcon.setImageBitmap(searchIconBM);
    }

    /**
     * Preselects each worker that any existing entry references. The break stops after the first
     * match, so a worker with two entries is toggled once and stays selected rather than being
     * toggled back off.
     */
    private void readSelection() {
        if (!workers.isEmpty()) {
            for (Worker w : workers) {
                for (Entry e : ((CreateEntryWrapper) getWrapper()).getSources()) {
                    if (w.getID() == e.getWorkerID()) {
                        listAdapter.toggleSelection(w.getID());
                        break;
                    }
                }
            }
            // Runs whenever the list is non-empty, even if no worker matched an entry.
            showActionMode();
        }
    }

    @Override
    protected DropDownWorkersAdapter onCreateDropDownAdapter() {
        return new DropDownWorkersAdapter(createDropDownClick());
    }

    private SimpleItemClickListener createDropDownClick() {
        return (v, position) -> deleteSelection(position);
    }

    /**
     * position indexes the drop-down, which mirrors the list adapter's selected ids. The id is
     * read before the item is removed. The toggle normally deselects it, so the else branch
     * removes the worker's entry.
     */
    protected void deleteSelection(int position) {
        int id = getListAdapter().getSelectedItems().get(position);

        toggleSelection(id);
        getDropDownAdapter().removeItem(position);

        if (listAdapter.isSelected(id)) ((CreateEntryWrapper) getWrapper()).addEntryByWorker(id);
        else ((CreateEntryWrapper) getWrapper()).removeEntryByWorker(id);
    }

    @Override
    public void setupAdapter(int selectedItemsSize) {
        // Ids are resolved against the full worker list, not the filtered one, so picks hidden by
        // the current search still appear in the drop-down.
        ArrayList<Worker> workers = new ArrayList<>();
        for (int id : getListAdapter().getSelectedItems())
            workers.add(findWorkerByID(id));

        getDropDownAdapter().setWorkers(workers);
    }

    /**
     * Linear scan. Returns null when no worker has the id.
     */
    private Worker findWorkerByID(int id) {
        for (Worker w : workers)
            if (w.getID() == id)
                return w;

        return null;
    }

    @Override
    protected Spannable createActionText(int selectedItemsSize) {
        // Fills the "checked" string with the selection count and colours the whole text white.
        Spannable buttonText = new SpannableString(Garnetix.getStr(R.string.checked, String.valueOf(selectedItemsSize)));
        buttonText.setSpan(new ForegroundColorSpan(Garnetix.getClr(R.color.white)), 0, buttonText.length(), 0);
        return buttonText;
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onTextChange(newText);
                return true;
            }

        };
    }

    /**
     * Case-insensitive substring match on username. For example, query "AB" matches username
     * "xaby". Workers with a null username are always excluded, and an empty query keeps every
     * worker that has a username.
     */
    public void onTextChange(String s) {
        searchedWorkers = new ArrayList<>();

        for (Worker w : workers) {
            if (w.getUsername() != null && (FormatUtils.toLowerCase(w.getUsername()).contains(FormatUtils.toLowerCase(s))))
                searchedWorkers.add(w);
        }

        getListAdapter().setAll(searchedWorkers);
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    private void setupContentViews() {
        RecyclerView workerList = (RecyclerView) fragmentView.findViewById(R.id.worker_list);
        workerList.setLayoutManager(new LinearLayoutManager(getContext()));

        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(listAdapter);
        workerList.addItemDecoration(headersDecor);

        // When the adapter reports a full data change, such as a new search result set, the cached
        // sticky headers are rebuilt so they match the new rows.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        workerList.setAdapter(listAdapter);
        getListAdapter().setAll(searchedWorkers);
        readSelection();

        // Checks the full list, not the filtered one, so the message appears only when the company
        // has no workers, never for an empty search.
        if (workers.isEmpty()) {
            messageLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing focus hides the soft keyboard when the screen is left.
        searchView.clearFocus();
    }
}
