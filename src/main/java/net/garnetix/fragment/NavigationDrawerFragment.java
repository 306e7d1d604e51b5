/*
 * Builds and runs the navigation drawer: a RecyclerView of partitions fed by a DrawerAdapter, plus
 * a version label. The host must call setUp after the activity's layout exists, since it finds the
 * DrawerLayout and creates the toolbar toggle that open, close, enable, disable and
 * onConfigurationChanged all rely on. Clicks go through selectItem, which moves the highlight,
 * tells GarnetixActivity which id was chosen and closes the drawer after a short delay. The
 * selected position is saved with the instance state and read back in onCreate.
 */
package net.garnetix.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.DrawerAdapter;
import net.garnetix.listener.DrawerClickListener;
import net.garnetix.model.Partition;
import net.garnetix.preferences.Preferences;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements DrawerClickListener {

    /*** Remember the position of the selected item**/
    private static final String SELECTED_DRAWER_POSITION = "selected_drawer_position";

    private RecyclerView drawerList;

    private DrawerAdapter drawerAdapter;

    /**
     * -1 means nothing selected yet, so the first click on any position is never treated as a
     * reselect.
     */
    private int selectedPosition = -1;

    private View fragmentContainerView;

    private TextView version;

    private ActionBarDrawerToggle navDrawerToggle;

    private DrawerLayout drawerLayout;

    /**
     * False until enable is called; disable sets it back.
     */
    private boolean enabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerAdapter = new DrawerAdapter(this);

        if (savedInstanceState != null) {
            // Only the remembered index is restored here; the adapter's highlight is not changed.
            selectedPosition = savedInstanceState.getInt(SELECTED_DRAWER_POSITION);
        }
    }

    @Override
    public void onDrawerItemClicked(View v, int position, int Id) {
        selectItem(position, Id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The list was created in onCreateView, which runs before onActivityCreated.
        drawerList.setAdapter(drawerAdapter);

        version.setText(Garnetix.getStr(R.string.app_version, getVersion()));
    }

    public String getVersion() {
        return Garnetix.getConfig().getVersion();
    }

    public int getCurrentID() {
        return drawerAdapter.getCurrentID();
    }

    public void open() {
        // Requires setUp to have run, since drawerLayout and fragmentContainerView are null before
        // it.
        drawerLayout.openDrawer(fragmentContainerView);
    }

    public void close() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    public void disable() {
        // Locked closed the drawer cannot be swiped open, and the toolbar shows an up arrow
        // instead of the drawer icon.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navDrawerToggle.setDrawerIndicatorEnabled(false);
        navDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_up);
        enabled = false;
    }

    public void enable() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        navDrawerToggle.setDrawerIndicatorEnabled(true);
        enabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = (RecyclerView) view.findViewById(R.id.navigation_list);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        version = (TextView) view.findViewById(R.id.version);
        return view;
    }

    public boolean isDrawerOpen() {
        // Safe to call before setUp, when it returns false.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void setUp() {
        // drawerLayout must be found before setUpDrawerToggle, which passes it to the toggle.
        drawerLayout = (DrawerLayout) getContext().findViewById(R.id.drawer_layout);
        fragmentContainerView = getActivity().findViewById(R.id.navigation_drawer);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        setUpDrawerToggle();

        // Posted so the toggle icon syncs after the drawer layout has restored its open or closed
        // state.
        drawerLayout.post(() -> navDrawerToggle.syncState());

        // Registering the toggle lets it follow drawer slides and open or close events.
        drawerLayout.addDrawerListener(navDrawerToggle);
    }

    /**
     * This method is responsible for setting up the drawer toggle and also handling actionbar
     * interactivity.
     */
    private void setUpDrawerToggle() {
        navDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                getContext().getToolbar(),
                0,
                0
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides any open soft keyboard whenever the drawer finishes opening.
                Garnetix.hideKeyboard(NavigationDrawerFragment.this.getActivity());
            }
        };
        navDrawerToggle.setDrawerIndicatorEnabled(true);
    }


    public void selectItem(int position, int id) {
        // Checked before the id exceptions, so e.g. with selectedPosition 2, selectItem(2, 9) on
        // an open drawer for a signed-in user only closes it and dispatches nothing.
        if (selectedPosition == position && drawerLayout != null && isDrawerOpen() && Preferences.getInstance().isUserAuthenticated()) {
            drawerLayout.closeDrawer(fragmentContainerView);
            return;
        }

        // Ids 9 and 7, and 13 and 11 (the login) for a signed-out user, are dispatched without
        // moving the highlight; all other ids return early when already selected and otherwise
        // update the highlight first.
        if (!((id == 9 || id == 7) || (!Preferences.getInstance().isUserAuthenticated() && (id == 13 || id == 11)))) {
            if (selectedPosition == position) return;
            drawerAdapter.setSelection(position);
            selectedPosition = position;
        }

        // Every path reaching here dispatches, including the special ids whose highlight is left
        // alone.
        getContext().drawerItemSelected(id);

        closeDrawerWithDelay();

    }


    public void selectPartitionByID(int id) {
        // Maps an id to its adapter position so callers can select by id.
        selectItem(drawerAdapter.getPositionById(id), id);
    }

    private void closeDrawerWithDelay() {
        if (drawerLayout == null || fragmentContainerView == null) return;
        // The Handler posts to the calling thread's looper, closing the drawer 200 ms after the
        // selection was dispatched.
        new Handler().postDelayed(() -> drawerLayout.closeDrawer(fragmentContainerView), 200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_DRAWER_POSITION, selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle icon correct after rotation; requires setUp to have run.
        navDrawerToggle.onConfigurationChanged(newConfig);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public GarnetixActivity getContext() {
        // The cast fails if the fragment is hosted by any other activity type.
        return ((GarnetixActivity) getActivity());
    }

    public void setModel(ArrayList<Partition> items) {
        drawerAdapter.setModel(items);
    }

    public void updateAmountBadges(int id, float oldAmount, String amount) {
        getContext().updateAmountBadge(id, oldAmount, amount);
    }
}
