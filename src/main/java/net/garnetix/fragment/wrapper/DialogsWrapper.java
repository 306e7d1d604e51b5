/*
 * Hosts a DialogsFragment as the base screen and, depending on its arguments, stacks a ChatWrapper
 * on top of it. A "mode" of CHAT_MODE opens a chat directly, a nonzero "dialog_id" opens that
 * dialog's chat, and a "type" of "support" also opens a chat. Arguments are emptied on pause, so a
 * later read sees only the defaults.
 */
package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.chat.DialogsFragment;

public class DialogsWrapper extends WrapperFragment {

    /**
     * Default value of the "mode" argument; any mode other than CHAT_MODE takes the dialog-list
     * branch in onActivityCreated.
     */
    public static final int DIALOGS_MODE = 232;

    public static final int CHAT_MODE = 323;

    public static final int WRITING = 123141;
    public static final int READ_MESSAGE_CODE = 131;
    public static final int MESSAGE_REMOVE_CODE = 1212;
    public static final int MESSAGE_PUSH_CODE = 888;
    public static final int DIALOG_PUSH_CODE = 999;
    public static final String TAG = "DialogsWrapper";
    public static final int NOTIFICATION = 3212313;


    @Override
    public void onPause() {
        super.onPause();
        // Clearing changes the arguments Bundle itself, so later getArguments() reads get
        // defaults: mode becomes DIALOGS_MODE, dialog_id 0 and type an empty string.
        if (getArguments() != null) {
            getArguments().clear();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog list is installed before any chat, so a chat opened below sits over it.
        setFragment(new DialogsFragment(), null, false);
        int mode = getArguments().getInt("mode", DIALOGS_MODE);

        if (mode == CHAT_MODE) {
            // A copy is passed, so the chat keeps every key even after onPause clears this
            // wrapper's Bundle.
            startChat(new Bundle(getArguments()));
        } else {

            // getInt returns 0 for an absent key, so only a nonzero id counts as a push.
            if (getArguments().getInt("dialog_id") != 0) {
                openChatFromPush();
            }
            String type = getArguments().getString("type", "");
            if (type.equals("support")) {
                startChat(new Bundle(getArguments()));
            }
        }
    }

    private void startChat(Bundle arguments) {
        setFragmentWithoutTransition(new ChatWrapper(), arguments, true);
    }

    /**
     * A fresh Bundle holding only dialog_id is built, so no other push keys reach the chat.
     */
    private void openChatFromPush() {
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_id", getArguments().getInt("dialog_id"));
        startChat(bundle);
    }

}
