package net.garnetix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages of an album: one fragment per image, in list order. The state pager keeps only the pages
 * near the current one alive, since an album may hold many full-size images.
 */
public class IconsAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> fragments;

    public IconsAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The state pager asks for an item only when it creates that page. The list is the
        // caller's own, kept as given.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
