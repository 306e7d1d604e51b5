/*
 * Hosts CompanyFragmentV2 and passes it this wrapper's arguments, from which the wrapper also
 * reads a mode string and a bsID. Results from the services screens are forwarded to the company
 * fragment. A CLEAR result only raises a flag, and the child back stack is emptied on the next
 * resume.
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.CompanyFragmentV2;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.util.GarnetixUtils;

public class CompanyWrapper extends WrapperFragment {

    public static final String TAG = "CompanyWrapper";
    /**
     * Set by a CLEAR result and consumed in onResume, so the back stack is popped once, and only
     * when the wrapper is active again.
     */
    private boolean clear = false;
    public static final int CLEAR = 232;
    private String mode = MULTI_MODE;
    public static final String MULTI_MODE = "multi";
    public static final String SINGLE_MODE = "single";
    private int id;

    @Override
    public void onResume() {
        super.onResume();
        if (clear) {
            clear = false;
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                return;
            }
            // Popping inclusively to the first entry's name removes every back stack entry,
            // leaving the fragment that was added without the back stack; an empty stack returns
            // above with nothing popped.
            popBackStackInclusive(getChildFragmentManager().getBackStackEntryAt(0).getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present here; mode falls back to multi when the key is absent.
        mode = getArguments().getString("mode", MULTI_MODE);
        id = getArguments().getInt("bsID");
        setFragment(new CompanyFragmentV2(), getArguments(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CLEAR) clear = true;
        if (requestCode == ServicesFragment.SERVICES_CODE) {
            Fragment fragment = fragmentInWrapper(CompanyFragmentV2.class.getSimpleName());
            if (fragment != null) {
                // Request 231 reaches the company fragment only after GarnetixUtils.checkAuth
                // passes.
                if (!GarnetixUtils.checkAuth(getChildFragmentManager())) return;
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Service-info results go to the company fragment without the auth check applied to the
        // services result.
        if (requestCode == ServicesFragment.SERVICE_INFO) {
            Fragment fragment = fragmentInWrapper(CompanyFragmentV2.class.getSimpleName());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    public boolean isMultiMode() {
        // Any mode other than multi, single included, reads as false.
        return mode.equals(MULTI_MODE);
    }

    public int getBsID() {
        return id;
    }
}
