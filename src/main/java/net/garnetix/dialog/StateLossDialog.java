/*
 * Base dialog whose show() adds itself in a transaction committed with commitAllowingStateLoss, so
 * showing after the host saved its state does not throw.
 */
package net.garnetix.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public abstract class StateLossDialog extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
