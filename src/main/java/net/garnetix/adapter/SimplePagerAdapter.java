package net.garnetix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Tabs over a fixed list of fragments, with optional titles for a tab strip. All pages stay in
 * memory, so getItem always returns the fragment that the pager shows at that position.
 */
public class SimplePagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list, kept as given. instantiateItem replaces its entries with the fragments
     * that are actually attached.
     */
    private final ArrayList<Fragment> fragments;
    /**
     * An empty list by default, so getPageTitle works before setTitles is called.
     */
    private ArrayList<String> titles = new ArrayList<>();

    public SimplePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * Titles are matched to pages by index; a page without a title gets none.
     */
    public void setTitles(ArrayList<String> titles) {
        this.titles = titles;
        // Makes the pager, and any tab strip bound to it, read the titles again.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After the fragment manager restores its state it reattaches its own instances, so the
        // list is updated to them and getItem keeps returning the page that is shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < titles.size() ? titles.get(position) : null;
    }
}
