/*
 * Shows a CatalogFragment as this wrapper's content, created in onCreate and set with no arguments
 * and no detail flag.
 */
package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.dashboard.CatalogFragment;

public class DashboardWrapper extends WrapperFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new CatalogFragment(), null, false);
    }

}
