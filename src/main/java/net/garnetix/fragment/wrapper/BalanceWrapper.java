package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.ui.balance.BalanceFragment;

/**
 * Hosts a BalanceFragment as its only child; the wrapper's own arguments are passed straight
 * through to it.
 */
public class BalanceWrapper extends WrapperFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(BalanceFragment.newInstance(), getArguments(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() instanceof GarnetixActivity) {
            // The drawer is turned off only when this wrapper reports it disabled, and only if
            // hosted by a GarnetixActivity.
            if (!isDrawerEnabled()) {
                ((GarnetixActivity) getContext()).disableDrawer();
            }
        }
    }
}
