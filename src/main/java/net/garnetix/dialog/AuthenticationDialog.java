/*
 * Dialog fragment that prompts the user to sign in, built on the shared dialog_call layout.
 * onCreateDialog inflates the view, wires the buttons through setupButtons, and fills the message
 * with HTML text formatted with the app name. The confirm button asks the host activity to open
 * the login screen; the other button only dismisses.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;

public class AuthenticationDialog extends DialogFragment {
    private View dialogView;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog supplies its own container; the view is kept
        // in a field so setupButtons can find the buttons.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(dialogView);

        // Must run after dialogView is inflated, because it looks the buttons up in that view.
        setupButtons();

        Dialog dialog = builder.create();
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        // The string resource is formatted with the app name and then parsed as HTML, so any
        // markup in it is rendered.
        message.setText(Html.fromHtml(Garnetix.getStr(R.string.need_authentication, Garnetix.getStr(R.string.app_name))));

        // A back press or a tap outside closes the dialog without opening the login screen.
        setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void setupButtons() {
        Button installButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        installButton.setText(R.string.authenticate);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a GarnetixActivity or the cast in getContext fails.
                getContext().startLoginScreen();
                dismiss();
            }
        });
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
        cancelButton.setText(getString(R.string.later));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Narrows the return type so callers can use GarnetixActivity methods directly; returns null
     * once the fragment is detached.
     */
    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }
}
