/*
 * Builds the entries screen: a pager with two AbsEntries tabs, future at index 0 and past at index
 * 1, under a sliding tab strip, plus a login prompt for users who are not signed in. Entries are
 * fetched one at a time from the server by id, either to open one in EntryFragment (from the
 * fragment arguments) or to apply a pushed change of type "ir", "dr" or "ur" by calling a tab's
 * onActivityResult with AbsEntries' INSERT, DELETE or UPDATE codes. Manual deletions come back
 * from the tabs as MANUALLY_DELETE results and are sent to the server before the row leaves the
 * future tab. isFutureChecked follows the selected page and decides whether the archive-clear menu
 * item shows and acts.
 */
package net.garnetix.fragment.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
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
import net.garnetix.activity.LoginActivity;
import net.garnetix.adapter.SimplePagerAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Entry;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.SlidingTabLayout;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class EntriesFragment extends ChildFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * Results with this code are passed on to the future tab as RESULT_OK whatever their own
     * result code.
     */
    public static final int ENTRIES_CODE = 2123;
    public static final int MANUALLY_DELETE = 22366;
    private SimplePagerAdapter adapter;
    private View fragmentView;
    /**
     * True while page 0 (future) is selected; readArgs can set it from the "deleted" argument, and
     * the page listener updates it on each page change.
     */
    private boolean isFutureChecked = true;

    @Override
    public void onResume() {
        super.onResume();
        getContext().enableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.my_entries));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment and title lists must keep the same order, because pushEntry, onMenuItemClick
        // and the page listener address the tabs by index 0 (future) and 1 (past).
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new FutureEntries());
        fragments.add(new PastEntries());
        ArrayList<String> titles = new ArrayList<>();
        titles.add(Garnetix.getStr(R.string.my_entries));
        titles.add(Garnetix.getStr(R.string.past_visit));
        adapter = new SimplePagerAdapter(getChildFragmentManager(), fragments);
        adapter.setTitles(titles);
        // Only signed-in users get the options menu with the archive-clear item.
        if (Preferences.getInstance().isUserAuthenticated())
            setHasOptionsMenu(true);
    }

    public void openEntry(Bundle bundle) {
        long entryId = bundle.getLong("entry_id");
        // Bundle.getLong returns 0 for a missing key, so 0 means no entry was requested and no
        // query is sent.
        if (entryId == 0) return;
        new MultiPartQuery(Queries.getEntry(entryId), createOpenEntry(), null).execute();
    }

    private HttpResponseListener createOpenEntry() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject object) throws JSONException {
                JSON json = new JSON(object.getJSONObject("data"));
                Entry entry = new Entry(json);
                Bundle bundle = new Bundle();
                bundle.putBoolean("past", entry.isFuture() && !entry.isDeleted());
                bundle.putParcelable("entry", entry);
                // The app view is shown before switching, since this can be reached from an
                // opening intent.
                // The fragment may be detached when the reply arrives.
                if (getContext() == null) return;
                getContext().showApp();
                getWrapper().setFragmentWithoutTransition(new EntryFragment(), bundle, true);
            }

            @Override
            public void onError(String error, int errorCode) {
            }
        };
    }


    /**
     * The pushed id is re-fetched so the tabs receive the server's current copy of the entry,
     * including its deleted flag.
     */
    private void executePushEntry(long entryId, String type) {
        new MultiPartQuery(Queries.getEntry(entryId), createPushEntry(type), null).execute();
    }

    private HttpResponseListener createPushEntry(final String type) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject object) throws JSONException {
                JSON json = new JSON(object.getJSONObject("data"));
                Entry entry = new Entry(json);
                Intent dataIntent = new Intent();
                dataIntent.putExtra("entry", entry);
                pushEntry(type, entry, dataIntent);
            }

            @Override
            public void onError(String error, int errorCode) {
            }
        };
    }

    /**
     * A deleted entry belongs to the past tab. "ir" inserts into the tab chosen by the deleted
     * flag, "dr" removes from the future tab and inserts into the past one (so a cancelled visit
     * moves between tabs), and "ur" updates in the tab chosen by the deleted flag; any other type
     * changes nothing.
     */
    private void pushEntry(String type, Entry entry, Intent intent) {
        if (adapter == null) return;
        if (type.equals("ir")) {
            adapter.getItem(entry.isDeleted() ? 1 : 0).onActivityResult(
                    AbsEntries.INSERT, Activity.RESULT_OK, intent);
        }
        if (type.equals("dr")) {
            adapter.getItem(0).onActivityResult(
                    AbsEntries.DELETE, Activity.RESULT_OK, intent);
            adapter.getItem(1).onActivityResult(
                    AbsEntries.INSERT, Activity.RESULT_OK, intent);
        }
        if (type.equals("ur")) {
            adapter.getItem(entry.isDeleted() ? 1 : 0).onActivityResult(
                    AbsEntries.UPDATE, Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getContext().getToolbar().inflateMenu(R.menu.archive_menu);
        // The options menu is rebuilt on each page change through invalidateOptionsMenu, so
        // archive_clear is visible only while the past tab is selected.
        menu.findItem(R.id.archive_clear).setVisible(!isFutureChecked);
        getContext().getToolbar().setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any menu item clicked while the past tab is selected opens that tab's clear dialog; on
        // the future tab clicks do nothing.
        if (!isFutureChecked) {
            ((PastEntries) adapter.getItem(1)).showClearDialog();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entries_page, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // readArgs empties the arguments after reading them, so recreating the view does not open
        // the same entry a second time.
        readArgs();
        fragmentView.findViewById(R.id.auth_button).setOnClickListener(this);
        View authLayout = fragmentView.findViewById(R.id.auth_layout);
        SlidingTabLayout indicator = (SlidingTabLayout) fragmentView.findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) fragmentView.findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilding the menu here keeps the archive-clear item in step with the page; the
                // past tab checks for new data only when it is selected.
                isFutureChecked = position == 0;
                getActivity().invalidateOptionsMenu();
                if (position == 1) {
                    ((AbsEntries) adapter.getItem(position)).checkForUpdate();
                }
            }
        });
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        if (Preferences.getInstance().isUserAuthenticated())
            readBadges();
        // The login prompt is shown only to users who are not signed in.
        authLayout.setVisibility(Preferences.getInstance().isUserAuthenticated()
                ? View.GONE : View.VISIBLE);
    }

    private void readArgs() {
        if (getArguments() != null) {
            openEntry(getArguments());
            // A missing "deleted" key reads as false, which leaves the future tab as the checked
            // one.
            isFutureChecked = !getArguments().getBoolean("deleted");
            getArguments().clear();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every code below reads extras from data, so results without data are ignored as a whole.
        if (data == null) return;
        if (requestCode == ENTRIES_CODE) {
            if (adapter == null) return;
            adapter.getItem(0).onActivityResult(ENTRIES_CODE, Activity.RESULT_OK, data);
        }
        if (requestCode == 1220) {
            if (adapter == null) return;
            adapter.getItem(0).onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == AbsEntries.DELETE || requestCode == AbsEntries.UPDATE
                || requestCode == AbsEntries.INSERT) {
            // Pushed changes carry only an id and a type; the entry itself is fetched before any
            // tab is changed.
            executePushEntry(data.getLongExtra("entry_id", 0), data.getStringExtra("type"));
        }
        if (requestCode == MANUALLY_DELETE) {
            long entryId = data.getLongExtra("entry_id", 0);
            // The removal shows a progress message through the activity; on success the row of that
            // id is removed from the future tab.
            new MultiPartQuery(Queries.removeEntry(entryId, Preferences.getInstance().getToken()), getContext(),
                    createRemoveEntryQuery(entryId), null, Garnetix.getStr(R.string.removing_entry)).execute();
        }
    }


    private void readBadges() {
        // The reset runs on the main thread after at least 50 ms, and a successful reply updates
        // the activity's badges.
        fragmentView.postDelayed(() -> new MultiPartQuery(Queries.noveltyReset(), createResetResponse(),
                createClearBadgeParams(), null).execute(), 50);
    }

    private HttpEntity createClearBadgeParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The reset request is a multipart form with one text field.
        builder.addTextBody("controller", "journal");
        return builder.build();
    }

    private HttpResponseListener createResetResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject object) throws JSONException {
                // The reply can arrive after the fragment is detached, when getContext() returns
                // null.
                if (getContext() == null) return;
                getContext().updateBadges(0, 13);
            }

            @Override
            public void onError(String error, int errorCode) {
                Garnetix.showToast(error);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.auth_button) {
            // Started from the activity, so the login result goes to the activity's
            // onActivityResult rather than to this fragment.
            getContext().startActivityForResult(new Intent(getContext(), LoginActivity.class), 1);
        }
    }

    /**
     * Pops the back stack up to and including the first entry's name; it stops early when there is
     * no activity, the stack is empty or the first entry has no name.
     */
    private void clearBackStack() {
        if (getContext() == null) return;
        FragmentManager fragmentManager = getContext().getSupportFragmentManager();
        if (fragmentManager == null || fragmentManager.getBackStackEntryCount() == 0) return;
        String tag = fragmentManager.getBackStackEntryAt(0).getName();
        if (tag == null) return;
        fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The row leaves the future tab only after the server confirms the removal; on error a toast
     * is shown and the list is left unchanged.
     */
    private HttpResponseListener createRemoveEntryQuery(final long entryId) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject object) throws JSONException {
                ((FutureEntries) adapter.getItem(0)).deleteItem(entryId);
            }

            @Override
            public void onError(String error, int errorCode) {
                Garnetix.showToast(R.string.error_on_canceling);
            }
        };
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

}
