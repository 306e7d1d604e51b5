/*
 * Wrapper whose content is a single EntriesFragment, given the wrapper's own arguments so readArgs
 * receives them.
 */
package net.garnetix.fragment.entry;

import android.os.Bundle;
import android.support.annotation.Nullable;

import net.garnetix.fragment.WrapperFragment;

public class EntriesWrapper extends WrapperFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new EntriesFragment(), getArguments(), false);
    }
}
