/*
 * Lists the user's upcoming entries, fetched in a single request from the user records query and
 * kept in the inherited entries list. A row click opens EntryFragment with move and cancel
 * enabled, and each row's popup offers move, repeat or cancel for the row at clickedPosition.
 * Results from those flows come back through onActivityResult: a confirmed cancel deletes the row,
 * a move replaces the entry and re-sorts the list, a repeat reloads everything, and ENTRIES_CODE
 * inserts entries that are handed in.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.dialog.CancelEntryDialog;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FutureEntries extends AbsEntries {

    @Override
    protected void itemClick(int position) {
        Bundle args = new Bundle();
        // True makes EntryFragment show its move and cancel buttons.
        args.putBoolean("past", true);
        args.putParcelable("entry", entries.get(position));
        getWrapper().setFragment(new EntryFragment(), args, true);
    }

    @Override
    protected void popupClick(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.future_entries_item_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(createPopupClick());
        popupMenu.show();
    }

    private PopupMenu.OnMenuItemClickListener createPopupClick() {
        return item -> {
            if (item.getItemId() == R.id.move) {
                runMove();
                return true;
            }
            if (item.getItemId() == R.id.retry) {
                runRepeat();
                return true;
            }
            if (item.getItemId() == R.id.cancel_entry) {
                showCancelDialog();
                return true;
            }
            // Returns false for any other item, so the click is not consumed.
            return false;
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private HttpResponseListener createEntriesQuery() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answerObject) throws JSONException {
                // Each response replaces the list. The adapter is refreshed only while the
                // fragment is visible; otherwise the loaded entries wait in entries for
                // queryEntriesData.
                JSON data = new JSON(answerObject.getJSONObject("data"));
                readEntries(data);
                if (isVisible()) {
                    adapter.setEntries(entries);
                    // The empty hint is toggled only while the fragment is attached and has a
                    // view, because the response may arrive after the view is gone.
                    if (isAdded() && fragmentView != null)
                        emptyEntries.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onError(String ErrorMsg, int errorCode) {
                // Shows the error view, and the list keeps whatever rows it already held.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void readEntries(JSON jsonObject) {
        JSONArray array = jsonObject.getArray("records");
        // The list is cleared first, so a reload never duplicates rows.
        entries.clear();
        for (int i = 0; i < array.size(); i++)
            entries.add(new Entry(array.getJSONObject(i)));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();
        adapter.setShowStatus(false);
        // Assigned before putContent, because the response callback of that query toggles it.
        emptyEntries = fragmentView.findViewById(R.id.no_entries);
        putContent();
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.future_visit_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
    }

    public void showCancelDialog() {
        // Acts on the row at clickedPosition, so that index must still point at the row whose menu
        // was opened.
        Entry entry = entries.get(clickedPosition);
        CancelEntryDialog cancelEntryDialog = new CancelEntryDialog();
        cancelEntryDialog.setHeader(Garnetix.getStr(R.string.attention));
        cancelEntryDialog.setMessage(Garnetix.getStr(R.string.cancel_entry_message,
                entry.getCompany().getName(),
                DateUtil.createUIDate(entry.getTimeBegin())));
        cancelEntryDialog.show(getChildFragmentManager(), CancelEntryDialog.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed cancel asks to cancel the entry of the row that was last clicked.
        if (requestCode == EntryFragment.DELETE_CODE) {
            Entry entry = entries.get(clickedPosition);
            runDeleting(entry);
        }
        // Each entry in the "super" list is inserted in its place without reloading the whole
        // list; nothing happens before the view and adapter exist, or when no data came back.
        if (requestCode == EntriesFragment.ENTRIES_CODE) {
            if (!isInit() || data == null) return;
            ArrayList<Entry> entryArrayList = data.getParcelableArrayListExtra("super");
            if (entryArrayList == null) return;
            Iterator<Entry> iterator = entryArrayList.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                addEntryToNeededPosition(entry);
            }
        }
        // 1220 answers a move and 2002 a repeat, matching the request codes that EntryFragment
        // uses.
        if (requestCode == 1220)
            onUpdateCodeReceived(data);
        if (requestCode == 2002)
            update();
    }

    /**
     * Removes the row of the entry with this id, which need not be the row last clicked (an entry
     * opened from its notification was not clicked here).
     */
    public void deleteItem(long entryId) {
        // Points clickedPosition at the first row with a matching id, so that the inherited
        // deleteItem() removes that row; an unknown id changes nothing.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getId() == entryId) {
                clickedPosition = i;
                deleteItem();
                return;
            }
        }
    }

    private void onUpdateCodeReceived(Intent data) {
        if (data == null) return;
        Entry entry = data.getParcelableExtra("entry");
        if (entry == null) return;
        // The loop breaks right after the removal, because going on with a for-each over a list
        // that was just changed would throw ConcurrentModificationException. An entry that is not
        // found is simply added; for example, a moved entry with id 7 replaces the old row 7 and
        // then takes its sorted place.
        for (Entry currentEntry : entries) {
            if (entry.getId() == currentEntry.getId()) {
                entries.remove(currentEntry);
                break;
            }
        }
        entries.add(entry);
        sortByDateOther(entries, true);
        adapter.setEntries(entries);
    }

    @Override
    public GarnetixActivity getContext() {
        return ((GarnetixActivity) getActivity());
    }


    public void putContent() {
        if (Preferences.getInstance().isUserAuthenticated()) queryEntriesData();
    }


    private void queryEntriesData() {
        // Cached entries are shown without a request, and only an empty list triggers a fetch, so
        // an empty answer is fetched again the next time.
        if (entries.isEmpty())
            update();
        else {
            fragmentView.findViewById(R.id.future_visit_list).setVisibility(View.VISIBLE);
            adapter.setEntries(entries);
        }
    }

    @Override
    public void update() {
        // The query gets fragmentView along with the listener, so the view must exist before this
        // runs.
        new MultiPartQuery(Queries.getUserRecords(Preferences.getInstance().getToken()), createEntriesQuery(),
                fragmentView).execute();
    }

    @Override
    public boolean isInit() {
        // Results may be applied only once both the view and the adapter exist.
        return fragmentView != null && adapter != null;
    }

    @Override
    public void checkForUpdate() {
        // Always fetches the full list again.
        update();
    }
}
