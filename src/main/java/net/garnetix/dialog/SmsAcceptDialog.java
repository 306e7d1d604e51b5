/*
 * Tells the user that an SMS will be sent to the phone number from the "phone" argument and asks
 * for confirmation. The send button reports OK_RESULT to the parent fragment and then closes;
 * cancel only closes. Both buttons use dismissAllowingStateLoss, so they also close after the host
 * has saved its state.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;

public class SmsAcceptDialog extends DialogFragment {
    /**
     * Equal in value to DeleteDialog.DELETE_RESULT.
     */
    public static final int OK_RESULT = 777;
    private Button sendButton;
    private Button cancelButton;


    public SmsAcceptDialog() {

    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_accept_sms, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(view);

        String phone = getArguments().getString("phone");
        TextView message = (TextView) view.findViewById(R.id.message);
        // The phone number is inserted into the string resource, and the result is parsed as HTML.
        message.setText(Html.fromHtml(Garnetix.getStr(R.string.will_be_sent_sms, phone)));
        sendButton = (Button) view.findViewById(R.id.install_button);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);

        setupDialogButtons();

        return builder.create();
    }

    private void setupDialogButtons() {
        // The confirmation is sent with result code RESULT_CANCELED, so the parent has to key on
        // the request code OK_RESULT rather than the result code.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ok
                getParentFragment().onActivityResult(OK_RESULT, Activity.RESULT_CANCELED, null);
                dismissAllowingStateLoss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancel
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Narrows getContext by casting the host; it throws if the host is not a NavigationActivity
     * and returns null once the fragment is detached.
     */
    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }
}
