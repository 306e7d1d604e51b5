/*
 * Passes a back press down through nested fragments. handleBackPressed asks each visible
 * BaseFragment in a manager, and the first one that consumes the press ends the search.
 * onBackPressed first recurses into its own child manager, then pops that manager's back stack.
 */
package net.garnetix.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.garnetix.activity.NavigationActivity;

public class BaseFragment extends Fragment {

    public static boolean handleBackPressed(FragmentManager fragmentManager) {
        if (fragmentManager.getFragments() == null) {
            return false;
        }
        for (Fragment fr : fragmentManager.getFragments()) {
            if (fr == null || !fr.isVisible()) {
                continue;
            }
            if (fr instanceof BaseFragment && ((BaseFragment) fr).onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    protected boolean onBackPressed() {
        FragmentManager f = getChildFragmentManager();
        if (handleBackPressed(f)) {
            // consume back pressed event
            return true;
        }
        // Only a fragment that is visible to the user pops its own child stack, so pages hidden in
        // a pager do not take the press.
        if (getUserVisibleHint() && f.getBackStackEntryCount() > 0) {
            f.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }

}
