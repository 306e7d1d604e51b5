/*
 * Lists the user's past entries page by page; the Paging helper built in onCreate issues the
 * past-records query for each offset and limit. Each page is appended to the inherited entries
 * list and handed to the adapter, and paging is told how many records arrived. A row click opens
 * EntryFragment with move and cancel hidden, and the row popup offers only repeat. Request code
 * 777 starts a query that clears the whole archive, and on success the local list is cleared too.
 */
package net.garnetix.fragment.entry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Paging;

import org.json.JSONException;
import org.json.JSONObject;

public class PastEntries extends AbsEntries {

    /**
     * Created in onCreate, bound to the list in onActivityCreated only for an authenticated user,
     * and reset by checkForUpdate.
     */
    private Paging paging;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void itemClick(int position) {
        Bundle args = new Bundle();
        // False makes EntryFragment hide its move and cancel buttons.
        args.putBoolean("past", false);
        args.putParcelable("entry", entries.get(position));
        getWrapper().setFragment(new EntryFragment(), args, true);
    }

    @Override
    protected void popupClick(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.getMenuInflater().inflate(R.menu.past_entries_item_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(popupMenuItemClick());
        popupMenu.show();
    }

    private PopupMenu.OnMenuItemClickListener popupMenuItemClick() {
        return item -> {
            if (item.getItemId() == R.id.past_repeat_entries) {
                runRepeat();
                return true;
            }
            return false;
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paging supplies the limit first and then the offset, while getPastRecords takes the
        // offset first and then the limit, so the order is swapped here.
        paging = new Paging((limit, offset) -> new MultiPartQuery(Queries.getPastRecords(
                Preferences.getInstance().getToken(), offset, limit),
                createEntriesQuery(), fragmentView).execute());
    }

    private HttpResponseListener createEntriesQuery() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answerObject) throws JSONException {
                // A page that arrives after the fragment is detached is dropped.
                if (!isAdded()) return;
                JSON data = new JSON(answerObject.getJSONObject("data"));
                readPastEntries(data);
                adapter.addEntries(entries);
            }

            @Override
            public void onError(String ErrorMsg, int errorCode) {
                if (fragmentView == null) return;
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    public void showClearDialog() {
        DeleteDialog deleteDialog = new DeleteDialog();
        deleteDialog.setHeader(Garnetix.getStr(R.string.attention));
        deleteDialog.setMessage(Garnetix.getStr(R.string.hint_clear_archive));
        deleteDialog.show(getChildFragmentManager(), DeleteDialog.class.getSimpleName());
    }

    private HttpResponseListener createClearArchiveListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answerObject) throws JSONException {
                // On success both the list and the adapter are emptied, so the empty hint always
                // becomes visible.
                entries.clear();
                adapter.clear();
                emptyEntries.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String errorMsg, int errorCode) {
                // The server's message is shown as a toast, and the local rows are kept.
                Garnetix.showToast(errorMsg);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 777 starts the clear request and shows the clearing_archive text while it runs.
        if (requestCode == 777) {
            MultiPartQuery request = new MultiPartQuery(
                    Queries.clearArchive(),
                    getContext(),
                    createClearArchiveListener(),
                    null,
                    Garnetix.getStr(R.string.clearing_archive)
            );
            request.execute();
        }
    }

    private void readPastEntries(JSON jsonObject) {
        // entries is not cleared here, so it grows with each page; paging gets this page's record
        // count, for example 20 for a page of 20 records.
        adapter.clear();
        JSONArray array = jsonObject.getArray("records");
        for (int i = 0; i < array.size(); i++) {
            entries.add(new Entry(array.getJSONObject(i)));
        }
        emptyEntries.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        paging.updateState(array.size());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = fragmentView.findViewById(R.id.future_visit_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setShowStatus(true);
        emptyEntries = fragmentView.findViewById(R.id.no_entries);
        // Paging and cached rows are set up only for an authenticated user, and cached entries are
        // shown without a new request.
        if (Preferences.getInstance().isUserAuthenticated()) {
            paging.bindRecyclerView(recyclerView);
            if (!entries.isEmpty()) {
                fragmentView.findViewById(R.id.future_visit_list).setVisibility(View.VISIBLE);
                adapter.setItems(entries);
            }
        }
    }

    @Override
    public void update() {
        // Requests the page at the current offset and limit without clearing entries first.
        new MultiPartQuery(Queries.getPastRecords(Preferences.getInstance().getToken(),
                paging.getOffset(), paging.getLimit()), createEntriesQuery(), fragmentView).execute();
    }

    @Override
    public boolean isInit() {
        return fragmentView != null;
    }

    @Override
    public void checkForUpdate() {
        if (paging == null)
            return;
        // Resets paging and drops every loaded row; no request is sent from here.
        paging.reset();
        entries.clear();
        adapter.clear();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }
}
