package net.garnetix.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The CalendarView.NUMBER_OF_PAGES month pages as fragments; InfinitePagerAdapter maps the endless
 * pager positions onto them. The fragments exist from the start, so readFragments can hand them
 * their grid adapters before the pager shows them; each is added to the pager the first time it is
 * shown and detached while it is off screen.
 */
public class MonthPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final ArrayList<DateGridFragment> fragments = new ArrayList<>();
    private FragmentTransaction transaction;

    public MonthPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        for (int i = 0; i < CalendarView.NUMBER_OF_PAGES; i++) {
            fragments.add(new DateGridFragment());
        }
    }

    public ArrayList<DateGridFragment> readFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction gathers every add, attach and detach of a pager update; finishUpdate
        // commits it.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        DateGridFragment fragment = fragments.get(position);
        // Built from container id and position, so a page restored with the screen is found again
        // by tag.
        String tag = "month_page:" + container.getId() + ":" + position;
        Fragment existing = fragmentManager.findFragmentByTag(tag);
        if (existing == fragment) {
            // Same fragment, only detached earlier: attach restores its view without recreating
            // it.
            transaction.attach(fragment);
        } else {
            // A page restored with the screen has no grid adapter; this adapter's page takes its
            // place.
            if (existing != null) {
                transaction.remove(existing);
            }
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach, not remove: the fragment and its grid adapter survive until the page returns.
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Run now so page views exist before isViewFromObject is asked; allowing state loss
            // avoids the exception thrown after state is saved.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches only once the transaction has run and the fragment has its view.
        return ((Fragment) object).getView() == view;
    }
}
