/*
 * Prompt about GPS settings that reports the user's choice to the parent fragment through
 * onActivityResult and then dismisses. The turn-on button sends TURN_ON and the cancel button
 * sends CANCEL, both with RESULT_OK. Cancelling with back closes the dialog without any report.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import net.garnetix.R;

public class GpsSettingsDialog extends StateLossDialog {

    /**
     * Only the request code tells the two choices apart, since the result code is RESULT_OK in
     * both cases.
     */
    public static final int TURN_ON = 2222;
    public static final int CANCEL = 2321112;

    private View dialogView;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_gps_settings, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(dialogView);

        setCancelable(true);
        setupDialogView();

        return builder.create();
    }

    private void setupDialogView() {
        dialogView.findViewById(R.id.turn_on_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog must be shown from a parent fragment, because getParentFragment() is
                // null otherwise.
                getParentFragment().onActivityResult(TURN_ON, Activity.RESULT_OK, null);
                dismiss();
            }
        });

        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragment().onActivityResult(CANCEL, Activity.RESULT_OK, null);
                dismiss();
            }
        });
    }
}
