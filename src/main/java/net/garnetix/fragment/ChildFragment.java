/*
 * Base for fragments that may sit inside a WrapperFragment: popBackStack pops the wrapper's child
 * stack, or the activity's stack when there is no parent fragment.
 */
package net.garnetix.fragment;

import net.garnetix.activity.NavigationActivity;

public abstract class ChildFragment extends BaseFragment {
    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }

    public WrapperFragment getWrapper() {
        return (WrapperFragment) getParentFragment();
    }

    public void popBackStack() {
        if (getWrapper() == null) { // not wrapped: use the activity's fragment manager
            getContext().getSupportFragmentManager().popBackStack();
        } else {
            getWrapper().getChildFragmentManager().popBackStack();
        }
    }
}
