/*
 * Dialog that asks whether to open the entries screen. The turn_on_button view calls
 * gotoEntries(false) on the host GarnetixActivity and closes the dialog, while the cancel_button
 * view only closes it.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;

public class GoToEntryDialog extends DialogFragment {
    public GoToEntryDialog() {
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_goto_entry, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(view);

        setupDialogView(view);

        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return builder.create();
    }

    private void setupDialogView(View view) {
        // The local names are paired with the other button's id: cancelButton holds turn_on_button
        // and navigates, while okButton holds cancel_button and only dismisses.
        Button cancelButton = (Button) view.findViewById(R.id.turn_on_button);
        Button okButton = (Button) view.findViewById(R.id.cancel_button);
        // The host activity must be a GarnetixActivity, or the cast in this click handler throws.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GarnetixActivity) getActivity()).gotoEntries(false);
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
