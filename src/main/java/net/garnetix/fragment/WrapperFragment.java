/*
 * Base for fragments that host their own stack of child fragments in R.id.container of the wrapper
 * layout. Child screens are added by setFragment or setFragmentWithoutTransition, each tagged and
 * back-stacked under its simple class name so popBackStackInclusive can unwind to it. The lookup
 * and result-delivery methods walk the child fragment managers recursively. They read each
 * manager's active fragments through getFragments, which uses reflection. onCreateView reads the
 * drawer flag from the arguments, so arguments must be set before the view is created.
 */
package net.garnetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;

@SuppressWarnings("ALL")
public abstract class WrapperFragment extends BaseFragment {

    protected Toolbar toolbar;
    private boolean drawerEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragments created without a "drawer_state" argument keep the drawer enabled.
        drawerEnabled = getArguments().getBoolean("drawer_state", true);
        return inflater.inflate(R.layout.fragment_wrapper, container, false);
    }

    public void setCurrentTitle(String title) {
        getContext().setCurrentTitle(title);
    }

    /*
     * FINDING FUNCTIONS
     */

    /**
     * Looks up a fragment by its simple class name through the activity.
     */
    public Fragment findFragment(String name) {
        return getContext().findFragment(name);
    }

    /**
     * Searches depth-first: a child's own subtree is searched before its later siblings, and the
     * first fragment whose simple class name matches is returned.
     */
    public Fragment fragmentInWrapper(String name) {
        List<Fragment> fragments = getFragments(getChildFragmentManager());
        if (fragments == null)
            return null;

        for (Fragment fragment : fragments) {
            if (fragment == null)
                continue;
            if (fragment.getClass().getSimpleName().equals(name))
                return fragment;
            else {
                Fragment innerFragment = findInFragmentManager(fragment.getChildFragmentManager(), name);
                if (innerFragment != null)
                    return innerFragment;
            }
        }
        return null;
    }

    /*
	 * Deliver the result to fragments of the given class in the child hierarchy
	 */
	public void sendResultToTarget(final Class targetClass, int requestCode,
								   int resultCode, final Intent data) {
		sendResultToTarget(targetClass, null, requestCode, resultCode, data);
	}

	/**
	 * A null fr means the search starts at this wrapper's children. The return ends only the
	 * current level, so higher levels of the recursion keep scanning their other siblings.
	 */
	private void sendResultToTarget(final Class targetClass, Fragment fr,
									int requestCode, int resultCode, final Intent data) {
		List<Fragment> list = getContext().getFragments(
				fr == null ? getChildFragmentManager() : fr.getChildFragmentManager());
		if (list == null)
			return;
		for (Fragment fragment : list) {
			if (fragment == null)
				continue;
			if (fragment.getClass().equals(targetClass)) {
				fragment.onActivityResult(requestCode, resultCode, data);
				return;
			} else
				sendResultToTarget(targetClass, fragment, requestCode,
						resultCode, data);
		}
	}

    /**
     * Calls the manager's declared getActiveFragments method through reflection. If the lookup or
     * call fails, the trace is printed and an empty list is returned, so callers just see no
     * fragments. The invoked method may itself return null, which is why callers check for null.
     */
    public List<Fragment> getFragments(FragmentManager fragmentManager) {
        ArrayList<Fragment> result = new ArrayList<>();
        try
        {
            Method method = fragmentManager.getClass().getDeclaredMethod("getActiveFragments");
            method.setAccessible(true);
            return (List<Fragment>) method.invoke(fragmentManager);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes the result to every direct child fragment without checking its type; grandchildren
     * are not reached here.
     */
    protected void sendToChilds(int requestCode, int resultCode,
								final Intent data) {
		final List<Fragment> fragments = getFragments(getChildFragmentManager());
		if (fragments == null)
			return;
		for (final Fragment fragment : fragments) {
			if (fragment == null)
				continue;
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the first visible fragment in the manager's list order, or null when none is
	 * visible.
	 */
	public Fragment findVisibleFragment() {
		List<Fragment> fragments = getFragments(getChildFragmentManager());
		if (fragments == null)
			return null;
		for (Fragment fragment : fragments) {
			if (fragment == null)
				continue;
			if (fragment.isVisible())
				return fragment;
		}
		return null;
	}

	private Fragment findInFragmentManager(final FragmentManager fm,
										   final String name) {
        List<Fragment> fragments = getFragments(fm);
		if (fragments == null)
			return null;
		for (final Fragment fragment : fragments) {
			if (fragment == null)
				continue;
			if (fragment.getClass().getSimpleName().equals(name))
				return fragment;
			else {
				Fragment innerFragment = findInFragmentManager(fragment.getChildFragmentManager(), name);
				if (innerFragment != null)
					return innerFragment;
			}
		}
		return null;
	}

	public void popBackStackInclusive(final String name) {
		getChildFragmentManager().popBackStack(name,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Same as setFragment but without custom animations. The back stack entry and the tag both use
	 * the simple class name.
	 */
	public void setFragmentWithoutTransition(final Fragment fragment,
											 final Bundle bundle,
											 final boolean backToStack) {
		final FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		if (backToStack)
			trans.addToBackStack(fragment.getClass().getSimpleName());
		if (bundle != null)
			fragment.setArguments(bundle);
		// The arguments are already set, but no transaction is committed while this wrapper is
		// being removed.
		if (isRemoving())
			return;
		// commitAllowingStateLoss lets the replace go through even after the host's state has been
		// saved.
		trans.replace(R.id.container, fragment,
				fragment.getClass().getSimpleName()).commitAllowingStateLoss();
	}

	public void setFragment(final Fragment fragment, final Bundle bundle,
							final boolean backToStack) {
		final FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		if (backToStack) {
			trans.addToBackStack(fragment.getClass().getSimpleName());
			// Animations are set only for back-stacked transactions, covering both the enter and
			// pop directions.
			trans.setCustomAnimations(R.anim.tr_child_up,
					R.anim.transition_exit_left, R.anim.tr_parent_back,
					R.anim.tr_child_back);
		}
		if (bundle != null)
			fragment.setArguments(bundle);
		if (isRemoving())
			return;
		trans.replace(R.id.container, fragment,
				fragment.getClass().getSimpleName()).commitAllowingStateLoss();
	}

	public boolean isDrawerEnabled() {
		return drawerEnabled;
	}
}
