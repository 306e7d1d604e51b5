/*
 * Wraps the discounts screen, created through its factory method and given this wrapper's
 * arguments. On resume it disables the host activity's drawer when isDrawerEnabled() returns
 * false.
 */
package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.ui.discounts.DiscountsFragment;

public class DiscountsWrapper extends WrapperFragment {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(DiscountsFragment.newInstance(), getArguments(), false);
    }

	@Override
	public void onResume() {
		super.onResume();
		if(getContext() instanceof GarnetixActivity) {
			if(!isDrawerEnabled())
				((GarnetixActivity) getContext()).disableDrawer();
		}
	}
}
