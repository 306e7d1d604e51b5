/*
 * Confirmation dialog built on the dialog_call layout, with a header and message set by the
 * caller. Cancel just closes it. OK pops the parent's back stack when the parent is an
 * EntryFragment, then reports request code 333 with RESULT_OK to the parent fragment and closes.
 * setHeader and setMessage must be called before the dialog is created, because onCreateDialog
 * copies them into the views only once.
 */
package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garnetix.R;
import net.garnetix.fragment.entry.EntryFragment;

public class CancelEntryDialog extends DialogFragment {
    private View dialogView;

    /**
     * Held only in memory, not in arguments or saved state, so after the system re-creates the
     * fragment they start as null.
     */
    private String header;
    private String message;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(dialogView);

        // These local views shadow the fields of the same names; this.header and this.message
        // refer to the stored strings.
        TextView header = (TextView) dialogView.findViewById(R.id.header);
        header.setText(this.header);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText(this.message);


        setupDialogButtons();

        return builder.create();
    }

    private void setupDialogButtons() {
        dialogView.findViewById(R.id.cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        Button okButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        okButton.setText(getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back stack is popped before the result is delivered, so the parent's
                // onActivityResult runs after its own navigation.
                if (getParentFragment() instanceof EntryFragment) {
                    ((EntryFragment) getParentFragment()).popBackStack();
                }
                // Every parent fragment gets the result, whether or not it is an EntryFragment;
                // the dialog must be shown with a parent fragment.
                getParentFragment()
                        .onActivityResult(333, Activity.RESULT_OK, null);
                dismiss();
            }
        });
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
