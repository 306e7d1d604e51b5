/*
 * Base fragment for one tab of the entries screen, holding an in-memory list of Entry objects that
 * is shown through an EntryAdapter. Row clicks go through one listener that records the clicked
 * position and then either opens a popup (when the clicked view is an ImageView) or runs an item
 * action; deleteItem, runRepeat and runMove then act on that recorded position. Insert, update and
 * delete results arriving through onActivityResult edit the list by entry id and re-sort it by
 * start time, soonest first in FutureEntries and latest first otherwise. Subclasses supply loading
 * and click handling, and the parent EntriesFragment supplies the wrapper used for deletion
 * requests.
 */
package net.garnetix.fragment.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.EntryAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Entry;

public abstract class AbsEntries extends ChildFragment implements View.OnClickListener {
    /**
     * Request codes that EntriesFragment.pushEntry also uses to tell a tab how to apply a fetched
     * entry; they only need to differ from each other.
     */
    public static final int UPDATE = 112, INSERT = 113, DELETE = 114;
    protected ArrayList<Entry> entries = new ArrayList<>();
    protected EntryAdapter adapter;
    protected View fragmentView, emptyEntries;
    /**
     * Set by the click listener before popupClick or itemClick runs, so deleteItem, runRepeat and
     * runMove must only be called after a row click.
     */
    protected int clickedPosition;

    protected abstract boolean isInit();

    protected abstract void popupClick(View anchor);

    protected abstract void itemClick(int position);

    protected abstract void checkForUpdate();

    protected abstract void update();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists from onCreate onwards, before any view, which is why onActivityResult
        // treats a null adapter as "not created yet".
        adapter = new EntryAdapter(createEntryClick());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entries, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here rather than in onCreate because fragmentView is only
        // assigned in onCreateView.
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.catalog_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry_button) {
            // The error view is hidden before update() so that the retry starts from the normal
            // list state.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            update();
        }
        if (v.getId() == R.id.catalog_button) {
            getContext().selectMenuItem(3);
        }
    }


    /**
     * Removes the row at clickedPosition and notifies only that index, so a click on the third of
     * three rows (position 2) removes just that row; emptyEntries must already be assigned for the
     * empty-state view to be shown.
     */
    public void deleteItem() {
        entries.remove(clickedPosition);
        if (entries.isEmpty())
            emptyEntries.setVisibility(View.VISIBLE);
        adapter.notifyItemRemoved(clickedPosition);
    }

    private SimpleItemClickListener createEntryClick() {
        return (v, position) -> {
            clickedPosition = position;
            // The view type decides the action: an ImageView inside the row anchors the popup, and
            // any other clicked view counts as a click on the row itself.
            if (v instanceof ImageView) {
                popupClick(v);
            } else {
                itemClick(position);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before onCreate are dropped; otherwise data must be non-null and
        // carry an "entry" parcelable, and the three request codes are checked independently.
        if (adapter == null) return;
        if (requestCode == INSERT) {
            addEntryToNeededPosition((Entry) data.getParcelableExtra("entry"));
        }
        if (requestCode == DELETE) {
            removeEntry(((Entry) data.getParcelableExtra("entry")).getId());
        }
        if (requestCode == UPDATE) {
            // An update is a removal followed by an insert, so the changed entry moves to its new
            // sorted place; without the removal, alreadyContains would reject the new copy.
            Entry entry = data.getParcelableExtra("entry");
            removeEntry(entry.getId());
            addEntryToNeededPosition(entry);
        }
    }

    protected void addEntryToNeededPosition(Entry entry) {
        // Duplicate ids are ignored, so the same insert delivered twice still leaves one row.
        if (alreadyContains(entry.getId()))
            return;
        entries.add(entry);
        // The whole list is re-sorted and re-submitted rather than inserted at an index; with
        // start times 10:00 and 09:00, the future tab shows 09:00 then 10:00 and the other tab
        // 10:00 then 09:00.
        sortByDateOther(entries, this instanceof FutureEntries);
        adapter.setEntries(entries);
    }

    private boolean alreadyContains(long entryId) {
        for (Entry entry : entries) {
            if (entry.getId() == entryId) {
                return true;
            }
        }
        return false;
    }

    protected void sortByDateOther(ArrayList<Entry> data, final boolean order) {
        Collections.sort(data, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return order ? lhs.getTimeBegin().compareTo(rhs.getTimeBegin()) :
                        rhs.getTimeBegin().compareTo(lhs.getTimeBegin());
            }
        });
    }

    /**
     * Only the first entry with the id is removed, and the list is re-submitted to the adapter
     * even when no entry matched.
     */
    private void removeEntry(long entryId) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.getId() == entryId) {
                entries.remove(entry);
                break;
            }
        }
        adapter.setEntries(entries);
    }


    /**
     * Nothing is removed here: the id goes to EntriesFragment as a MANUALLY_DELETE result, which
     * removes it on the server and only then from the future tab.
     */
    public void runDeleting(Entry entry) {
        Intent updateIntent = new Intent();
        updateIntent.putExtra("entry_id", entry.getId());
        getWrapper().sendResultToTarget(EntriesFragment.class,
                EntriesFragment.MANUALLY_DELETE, Activity.RESULT_OK, updateIntent);
    }

    public void runRepeat() {
        startRetryEntry(entries.get(clickedPosition));
    }

    public void runMove() {
        startMoveEntry(entries.get(clickedPosition));
    }

    /**
     * Starts a new entry from an existing one: unlike startMoveEntry, no entry id is passed, so
     * only the master, services and company carry over.
     */
    public void startRetryEntry(Entry entry) {
        int masterId = entry.getWorkerID();
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("master_id", masterId);
        intent.putParcelableArrayListExtra("services", entry.getServices());
        intent.putExtra("beauty_shop", entry.getCompany());
        intent.putExtra("create_mode", 12);
        getActivity().startActivityForResult(intent, 2002);
    }

    /**
     * Passes the entry id so the existing entry is moved; EntriesFragment forwards request code
     * 1220 to its first tab.
     */
    public void startMoveEntry(Entry entry) {
        int masterId = entry.getWorkerID();
        Intent intent = new Intent(getContext(), EntryActivity.class);
        intent.putExtra("entry_id", entry.getId());
        intent.putExtra("master_id", masterId);
        intent.putExtra("services", entry.getServices());
        intent.putExtra("beauty_shop", entry.getCompany());
        intent.putExtra("create_mode", 32);
        getActivity().startActivityForResult(intent, 1220);
    }

    /**
     * Only the backing list is emptied; the adapter is not notified here.
     */
    public void clear() {
        entries.clear();
    }


    @Override
    public WrapperFragment getWrapper() {
        // The wrapper is reached through the parent, so this fragment must be a child of
        // EntriesFragment or getParent throws ClassCastException.
        return getParent().getWrapper();
    }

    public EntriesFragment getParent() {
        return (EntriesFragment) getParentFragment();
    }


    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

}
