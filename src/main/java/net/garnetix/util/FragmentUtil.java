package net.garnetix.util;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * Finds who a fragment reports to: its target fragment, then its parent fragments from the
 * nearest outwards, then its activity. The first of them that implements the callback wins.
 */
public class FragmentUtil {

    private FragmentUtil() {
    }

    @Nullable
    public static <T> T getCallback(Fragment fragment, Class<T> callbackClass) {
        Fragment target = fragment.getTargetFragment();
        // isInstance is false for null, so a fragment without a target falls through to its
        // parents.
        if (callbackClass.isInstance(target)) {
            return callbackClass.cast(target);
        }
        // Parents are walked from the nearest one outwards.
        for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (callbackClass.isInstance(parent)) {
                return callbackClass.cast(parent);
            }
        }
        if (callbackClass.isInstance(fragment.getActivity())) {
            return callbackClass.cast(fragment.getActivity());
        }
        return null;
    }
}
