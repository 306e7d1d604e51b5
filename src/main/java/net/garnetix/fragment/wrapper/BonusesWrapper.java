/*
 * Hosts a BonusesFragment that is built with this wrapper's own arguments and added without the
 * detail flag. On each resume it turns off the drawer of a hosting GarnetixActivity, but only when
 * isDrawerEnabled reports false.
 */
package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.ui.bonuses.BonusesFragment;

public class BonusesWrapper extends WrapperFragment {

    public static final int BONUSE_PUSH_CODE = 799;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(BonusesFragment.newInstance(), getArguments(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() instanceof GarnetixActivity) {
            if (!isDrawerEnabled()) {
                ((GarnetixActivity) getContext()).disableDrawer();
            }
        }
    }
}
