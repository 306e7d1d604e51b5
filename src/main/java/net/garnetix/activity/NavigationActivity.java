/*
 * Base activity for the app's screens. It inflates the subclass's layout, installs the toolbar as
 * the action bar with its up arrow routed to onBackPressed, and swaps fragments into
 * R.id.container tagged with their simple class name. Those tags let findWrapperByTag and
 * getFragmentByTag find placed fragments, while findFragment walks the whole nested fragment tree
 * by class name. Activity results and permission results are forwarded to every active fragment at
 * every depth, and each tree walk relies on getFragments, which reads the fragment manager's
 * active list by reflection.
 */
package net.garnetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.fragment.BaseFragment;
import net.garnetix.fragment.WrapperFragment;

public abstract class NavigationActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected ActionBar actionBar;
    protected CharSequence currentTitle;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.toolbar_actionbar and, for setFragment, R.id.container;
        // initToolbar runs after setContentView so that findViewById can find the toolbar.
        setContentView(getLayoutId());
        initToolbar();
    }

    public void showToolbar ( ) {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar ( ) {
        toolbar.setVisibility(View.GONE);
    }


    private void initToolbar ( ) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        setupActionBar();
        // The navigation icon calls onBackPressed, so subclass overrides such as a confirm-on-exit
        // dialog apply to the up arrow as well.
        toolbar.setNavigationOnClickListener(createDrawerClick());
    }

    private View.OnClickListener createDrawerClick ( ) {
        return view -> NavigationActivity.this.onBackPressed();
    }

    /**取得layout id*/
    public abstract int getLayoutId ( );

    public void setCurrentTitle ( String title ) {
        actionBar.setTitle(title);
        currentTitle = title;
    }

    /**
     * Depth-first search. Each fragment is checked by simple class name, and on a miss its child
     * fragments are searched before its next sibling. The first match wins, and null means none
     * was found.
     */
    public Fragment findFragment ( String fragmentName ) {

        List<Fragment> fragments = getFragments(getSupportFragmentManager());
        if (fragments == null)
            return null;

        for (Fragment fragment : fragments) {
            if (fragment == null)
                continue;

            if (fragment.getClass().getSimpleName().equals(fragmentName)) {
                return fragment;
            } else {
                Fragment fr = findInFragmentManager(fragment.getChildFragmentManager(), fragmentName);
                if (fr != null) {
                    return fr;
                }
            }

        }
        return null;
    }


    @Override public void onBackPressed ( ) {
        // Otherwise defer back press to the superclass
        if (!BaseFragment.handleBackPressed(getSupportFragmentManager())) {
            super.onBackPressed();
        }

    }

    /**
     * Same recursive search as findFragment, starting from the given manager; recursion depth
     * follows the nesting depth of child fragments.
     */
    private Fragment findInFragmentManager ( FragmentManager manager, String fragmentName ) {
        List<Fragment> fragments = getFragments(manager);
        if (fragments == null)
            return null;

        for (Fragment fragment : fragments) {
            if (fragment == null)
                continue;

            if (fragment.getClass().getSimpleName().equals(fragmentName)) {
                return fragment;
            } else {
                Fragment fr = findInFragmentManager(fragment.getChildFragmentManager(), fragmentName);
                if (fr != null) {
                    return fr;
                }
            }

        }
        return null;
    }

    public void clearBackStack ( ) {
        // Pops up to and including the first entry's name, which empties the whole back stack in
        // one call.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() != 0) {
            String firstFragmentName = getSupportFragmentManager().getBackStackEntryAt(0).getName();
            getSupportFragmentManager().popBackStack(firstFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Same as setFragment but without custom animations.
     */
    public void setFragmentWithoutTransition ( Fragment fragment, Bundle bundle, boolean addToBackStack ) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // Arguments are already set, but nothing is committed once the activity is finishing.
        if (isFinishing()) return;

        // commitAllowingStateLoss lets this run after state is saved, at the cost of losing the
        // change if the activity is then restored; lookups by tag rely on the simple class name
        // used as the tag.
        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    public void setFragment ( Fragment fragment, Bundle bundle, boolean addToBackStack ) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getSimpleName());
            // Animations are set only for back-stack pushes, so root replacements appear without
            // them.
            ft.setCustomAnimations(R.anim.tr_child_up, R.anim.transition_exit_left, R.anim.tr_parent_back, R.anim.tr_child_back);
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        if (isFinishing()) return;

        ft.replace(R.id.container, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();


    }

    @Override public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding reaches every active fragment in the tree, not just the one that asked, so
        // each fragment must check requestCode itself.
        sendResultToFragments(requestCode, resultCode, data);
    }

    private void sendResultToFragments ( int requestCode, int resultCode, Intent data ) {
        List<Fragment> fragments = getFragments(getSupportFragmentManager());
        if (fragments == null)
            return;
        for (Fragment fragment : fragments) {
            if (fragment == null)
                continue;
            fragment.onActivityResult(requestCode, resultCode, data);
            // Children are visited right after their parent, in the same depth-first order as
            // findFragment.
            sendToChildes(fragment, requestCode, resultCode, data);
        }
    }

    private void sendToChildes ( Fragment fragment, int requestCode, int resultCode, Intent data ) {
        List<Fragment> childes = getFragments(fragment.getChildFragmentManager());
        if (childes == null)
            return;
        for (Fragment fr : childes) {
            if (fr == null)
                continue;
            fr.onActivityResult(requestCode, resultCode, data);
            sendToChildes(fr, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sendPermissionToFragment(requestCode, permissions, grantResults);
    }

    private void sendPermissionToFragment ( int requestCode, String[] permissions, int[] grantResults ) {
        List<Fragment> fragments = getFragments(getSupportFragmentManager());
        if (fragments == null)
            return;
        for (Fragment fragment : fragments) {
            if (fragment == null)
                continue;
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            sendToChildes(fragment, requestCode, permissions, grantResults);
        }
    }

    private void sendToChildes ( Fragment fragment, int requestCode, String[] permissions, int[] grantResults ) {
        List<Fragment> childes = getFragments(fragment.getChildFragmentManager());
        if (childes == null)
            return;
        for (Fragment fr : childes) {
            if (fr == null)
                continue;
            fr.onRequestPermissionsResult(requestCode, permissions, grantResults);
            sendToChildes(fr, requestCode, permissions, grantResults);
        }
    }

    /**
     * getDeclaredMethod looks only at the manager's runtime class, not its superclasses. If the
     * method is missing or the call fails, the stack trace is printed and the empty list is
     * returned, so tree walks then see no fragments. Callers also check for a null result.
     */
    public List<Fragment> getFragments ( FragmentManager manager ) {
        List<Fragment> fragments = new ArrayList<>();
        try {
            Class<?> fmClass = manager.getClass();
            Method mGetActiveFragments = fmClass.getDeclaredMethod("getActiveFragments");
            mGetActiveFragments.setAccessible(true);
            fragments = (List<Fragment>) mGetActiveFragments.invoke(manager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return fragments;
    }

    /**
     * preparing actionbar
     */
    protected void setupActionBar ( ) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_up);
    }

    /**
     * get current fragment by TAG
     *
     * @param TAG - class name
     */
    public Fragment getFragmentByTag ( String TAG ) {
        return getSupportFragmentManager().findFragmentByTag(TAG);
    }

    public Toolbar getToolbar ( ) {
        return toolbar;
    }

    /**
     * поиск текушего враппера диалогов и компании
     */
    public WrapperFragment specifyCurrentWrapperFragment ( ) {
        WrapperFragment dialogsWrapper = findWrapperByTag("DialogsWrapper");
        if (dialogsWrapper != null)
            return dialogsWrapper;

        WrapperFragment companyWrapper = findWrapperByTag("CompanyWrapper");
        if (companyWrapper != null)
            return companyWrapper;

        return null;
    }

    protected WrapperFragment findWrapperByTag ( String tag ) {
        // Throws ClassCastException if the tag belongs to a fragment that is not a
        // WrapperFragment.
        WrapperFragment wrapper = (WrapperFragment) getSupportFragmentManager().findFragmentByTag(tag);
        return wrapper == null ? null : wrapper;
    }
}
