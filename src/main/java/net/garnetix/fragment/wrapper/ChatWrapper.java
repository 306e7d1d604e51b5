package net.garnetix.fragment.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.chat.ChatFragment;
import net.garnetix.fragment.chat.DialogsFragment;

public class ChatWrapper extends WrapperFragment {

    /**
     * Delivers a result to the dialog list of the dialogs wrapper, always as RESULT_OK: through the
     * parent when nested, otherwise by looking it up in the activity. The activity's own results
     * reach the list without the wrapper, as it hands them to every nested fragment.
     */
    public void sendResultToDialogs(int requestCode, Intent intent) {
        Fragment parent = getParentFragment();
        if (parent == null) {
            Fragment result = getContext().findFragment("DialogsWrapper");
            if (result != null) {
                ((DialogsWrapper) result).sendResultToTarget(DialogsFragment.class, requestCode, Activity.RESULT_OK, intent);
            }
        } else {
            // A parent of any other type gets nothing, so results are never routed to an unrelated
            // container.
            if (parent instanceof DialogsWrapper) {
                ((DialogsWrapper) parent).sendResultToTarget(DialogsFragment.class, requestCode, Activity.RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Arguments are emptied only when the wrapper is being removed; a wrapper that is shown
        // again or recreated builds its chat fragment from them once more.
        if (getArguments() != null && isRemoving()) {
            getArguments().clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child is created here rather than in onCreate, so it sees the arguments as they
        // stand once the activity exists.
        setFragment(new ChatFragment(), getArguments(), false);
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).showApp();
        }
    }
}
