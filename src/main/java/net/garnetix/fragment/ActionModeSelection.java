package net.garnetix.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;

/**
 * Contextual action mode with predefined selection and dropdown list functionality
 */

public abstract class ActionModeSelection<A extends RecyclerArrayAdapter, D extends RecyclerView.Adapter<RecyclerView.ViewHolder>>
        extends ChildFragment implements ActionMode.Callback, View.OnClickListener {


    protected ActionMode actionMode;

    protected LinearLayout darkBackground;
    protected View fragmentView;
    protected RecyclerView actionModeList;

    protected boolean actionClicked = false;

    protected TextView title;
    protected ImageView spinnerImage;

    protected int lastPosition = -1;
    private boolean performDestroyCallback = true;

    protected A listAdapter;
    protected D dropDownAdapter;

    /**
     * hides the action list view with a slide down animation
     *
     * @param fullView showing action view
     * @param selected current number of selected items
     */

    private void setAnimationDown(View fullView, int selected) {
        // All animation helpers share lastPosition; each one resets it to -1 before returning, so
        // none of them can suppress the next.
        if (selected > lastPosition) {
            fullView.startAnimation(AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.side_down));
            lastPosition = selected;
        }
        actionModeList.setVisibility(View.INVISIBLE);
        // lastPosition is always back at -1 when this returns, so the check above passes for any
        // selected count of zero or more and the animation plays on every call.
        lastPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapter = onCreateAdapter();
    }

    /**
     * option to create listAdapter for SparseBooleanArray of selected elements
     *
     * @return object
     */
    protected abstract A onCreateAdapter();

    /**
     * option to create listAdapter for dropdown list
     *
     * @return object
     */
    protected abstract D onCreateDropDownAdapter();

    /**
     * creates string for the title of current selected items
     *
     * @param selectedCount number of selected items
     * @return string text
     */
    protected abstract Spannable createActionText(int selectedCount);

    /**
     * option to setup listAdapter with new data
     *
     * @param selectedCount current number of selected items
     */
    @SuppressWarnings("unchecked")
    public abstract void setupAdapter(int selectedCount);

    /**
     * handles clicks on the dark background and the action button
     *
     * @param v clicked item
     */

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dark_layout) {
            goneView();
        }
        if (v.getId() == R.id.action_next) {
            onNextClick();
        }
    }


    /**
     * show contextual actionMode
     * used for events from another fragments
     */
    protected void showActionMode() {
        // Starting with nothing selected would open an empty bar; a second call while the mode is
        // active is ignored, because actionMode is only cleared in onDestroyActionMode.
        if (actionMode == null && listAdapter.getSelectedItems().size() > 0) {
            // startActionMode calls onCreateActionMode synchronously, which is what assigns title
            // before it is used on the next line.
            actionMode = getContext().getToolbar().startActionMode(this);
            title.setText(createActionText(listAdapter.getSelectedCount()));
            actionMode.invalidate();
        }
    }

    /**
     * gone action mode listview with services
     */

    private void goneView() {
        if (actionModeList.isShown()) {
            setAnimationDown(actionModeList, listAdapter.getSelectedCount());
            setAnimationBackgroundOut(darkBackground, listAdapter.getSelectedCount());
            setAnimationRotate(spinnerImage, listAdapter.getSelectedCount());
        }
    }

    /**
     * setting up the dark background and the dropdown list
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionClicked = false;
        // fragmentView must be assigned by the subclass before this point, or the lookups fail
        // with a null reference.
        darkBackground = (LinearLayout) fragmentView.findViewById(R.id.dark_layout);
        darkBackground.setOnClickListener(this);
        actionModeList = (RecyclerView) fragmentView.findViewById(R.id.action_list_content);
        actionModeList.setLayoutManager(new LinearLayoutManager(getContext()));
        actionModeList.setAdapter(dropDownAdapter);
    }


    /**
     * sets animation for dark background behind action list view (when services are loaded)
     *
     * @param v        view to  insert animation
     * @param selected current number of selected items
     */
    protected void setAnimationBackground(View v, int selected) {
        if (selected > lastPosition) {
            v.startAnimation(AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.fadein));
            lastPosition = selected;
        }
        lastPosition = -1;
    }

    /**
     * fades out and hides the dark background behind action list view
     *
     * @param v        view to  insert animation
     * @param selected current number of selected items
     */
    protected void setAnimationBackgroundOut(View v, int selected) {
        if (selected > lastPosition) {
            v.startAnimation(AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.fadeout));
            lastPosition = selected;
        }
        darkBackground.setVisibility(View.INVISIBLE);
        lastPosition = -1;
    }

    /**
     * toggles services when actionMode is showing (to indicate that services have been selected)
     *
     * @param count position of the toggled item
     */
    protected void toggleSelection(int count) {
        listAdapter.toggleSelection(count);
        int selectedCount = listAdapter.getSelectedCount();
        if (selectedCount == 0) {
            // Finishing the mode at zero selections triggers onDestroyActionMode, which clears the
            // selection and nulls actionMode; actionMode must be non-null when this method is
            // called.
            actionMode.finish();
        } else {
            title.setText(createActionText(selectedCount));
            actionMode.invalidate();
        }
    }

    /**
     * Create rotation animation
     *
     * @param v        view to  insert animation
     * @param selected current number of selected items
     */
    protected void setAnimationRotate(View v, int selected) {
        if (selected > lastPosition) {
            v.startAnimation(AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.rotate));
            lastPosition = selected;
        }
        lastPosition = -1;
    }


    /**
     * Create inward rotation animation
     *
     * @param v        view to  insert animation
     * @param selected current number of selected items
     */
    protected void setAnimationRotateIn(View v, int selected) {
        if (selected > lastPosition) {
            v.startAnimation(AnimationUtils.loadAnimation(Garnetix.getAppContext(), R.anim.rotate_in));
            lastPosition = selected;
        }
        lastPosition = -1;
    }

    /**
     * sets animation for clicked action list view
     *
     * @param fullView showing action view
     * @param selected current number of selected items
     */
    private void setAnimationUp(View fullView, int selected) {
        if (selected > lastPosition) {
            fullView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            lastPosition = selected;
        }
        lastPosition = -1;
    }


    /**
     * inflates the custom view of the contextual action mode
     *
     * @param mode current action mode
     * @param menu options menu
     * @return boolean to show actionMode
     */

    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.action_mode, null);
        mode.setCustomView(v);
        // Reset here so a destroy that follows a pause or destroyManually(false) in an earlier
        // session does not silence the callback of this one.
        performDestroyCallback = true;
        title = (TextView) v.findViewById(R.id.title_action);
        TextView action_next = (TextView) v.findViewById(R.id.action_next);
        action_next.setText(getActionButtonText());
        spinnerImage = (ImageView) v.findViewById(R.id.image_selected);
        title.setText(Garnetix.getStr(R.string.services_selected));
        v.setOnClickListener(createActionModeClick());
        action_next.setOnClickListener(this);
        return true;
    }

    /**
     * handles clicks events when action mode created
     *
     * @return click listener for the action mode view
     */
    private View.OnClickListener createActionModeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that the bar itself was tapped, so that destroying the mode later does not
                // pop the back stack.
                actionClicked = true;
                if (actionModeList.isShown()) {
                    onCreateDropDown(listAdapter.getSelectedCount());
                    setAnimationDown(actionModeList, listAdapter.getSelectedCount());
                    setAnimationBackgroundOut(darkBackground, listAdapter.getSelectedCount());
                    setAnimationRotate(spinnerImage, listAdapter.getSelectedCount());
                } else {
                    onCreateDropDown(listAdapter.getSelectedCount());
                    setAnimationRotateIn(spinnerImage, listAdapter.getSelectedCount());
                }
            }
        };
    }

    /**
     * onCreate view of the dropdown list
     *
     * @param selected current number of selected items
     */
    protected void onCreateDropDown(int selected) {
        actionModeList.setBackgroundColor(Garnetix.getClr(R.color.transparent));
        actionModeList.setVisibility(View.VISIBLE);
        darkBackground.setVisibility(View.VISIBLE);
        // A fresh dropdown adapter is built on every open, replacing the one set in
        // onActivityCreated, so getDropDownAdapter returns a different object after each open.
        dropDownAdapter = onCreateDropDownAdapter();
        actionModeList.setAdapter(dropDownAdapter);
        // setupAdapter runs after the adapter is attached so subclasses fill the adapter now shown
        // in the list.
        setupAdapter(selected);
        setAnimationUp(actionModeList, selected);
        setAnimationBackground(darkBackground, selected);
    }

    /**
     * @return action button text for fragment action mode
     */
    public abstract String getActionButtonText();


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * contextual action bar menu items are not handled
     *
     * @param mode ActionMode
     * @param item action menu item
     * @return always false
     */

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * click action navigation button
     */

    protected abstract void onNextClick();

    /**
     * @return adapter holding the selected elements
     */

    public A getListAdapter() {
        return listAdapter;
    }

    public D getDropDownAdapter() {
        return dropDownAdapter;
    }

    /**
     * set actionMode to null when destroyed
     *
     * @param mode - ActionMode
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The dropdown is collapsed before the selection is cleared, because the animations read
        // the selected count.
        if (actionModeList.isShown()) {
            setAnimationDown(actionModeList, listAdapter.getSelectedCount());
            setAnimationBackgroundOut(darkBackground, listAdapter.getSelectedCount());
        }
        listAdapter.clearSelection();
        actionMode = null;
        // When the bar was never tapped, ending the mode also leaves this screen by popping the
        // activity back stack immediately.
        if (!actionClicked) {
            getContext().getSupportFragmentManager().popBackStackImmediate();
            // Already false inside this branch; actionClicked is only reset to false in
            // onActivityCreated.
            actionClicked = false;
        }
        // Skipped when onPause or destroyManually(false) ends the mode, so subclasses only see ends
        // of the mode they did not start themselves.
        if (performDestroyCallback) {
            onDestroyActionMode();
        }
    }

    /**
     * destroy selection on  custom destroy action
     *
     * @param performDestroyCallback if performDestroyCallback true -> custom onDestroyActionMode() will be called
     * @return true if destroyed
     */

    protected boolean destroyManually(boolean performDestroyCallback) {
        this.performDestroyCallback = performDestroyCallback;
        if (actionMode != null) {
            actionMode.finish();
        }
        // Cleared here as well because, when no mode is active, finish() is not called and
        // onDestroyActionMode does not run.
        listAdapter.clearSelection();
        return true;
    }

    private boolean destroyDisabled = false;

    /**
     * enable destroying the action selection on pause (enabled by default)
     */

    protected void enableDestroySelectionOnPause(){
        destroyDisabled = false;
    }

    /**
     * disable destroy actionMode selection while changing tabs or source of the data
     */

    protected void disableDestroySelectionOnPause(){
        destroyDisabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When destroying is disabled, the mode and its selection survive the pause, for example
        // while tabs change.
        if (actionMode != null && !destroyDisabled) {
            // Set before finish() so that ending the mode because of a pause does not fire the
            // subclass callback; a mode that survives the pause keeps it.
            performDestroyCallback = false;
            actionMode.finish();
        }
    }

    /**
     * custom destroy event for ActionMode
     */

    public void onDestroyActionMode() {
    }
}
