/*
 * Confirms leaving an entry, using the shared two-button layout. The exit button finishes the
 * hosting activity. Cancel only closes the dialog, so the entry screen stays as it was.
 */
package net.garnetix.dialog.entry;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.garnetix.R;

/**
 * Asked on back press while an entry is being put together: leaving closes the entry screen, and
 * the entry wrapper then cancels the reservations it holds.
 */
public class EntryAttentionDialog extends DialogFragment implements View.OnClickListener {

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.attention);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.entry_attention_message);

        // The layout's turn_on_button serves as exit and cancel_button as cancel; onClick tells
        // them apart only by these ids.
        Button exitButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        exitButton.setText(R.string.entry_attention_exit);
        exitButton.setOnClickListener(this);

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.action_dialog_cancel);
        cancelButton.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed first and the activity finished after. getActivity() is null
        // once the fragment is detached, so it is checked before finish() is called.
        dismissAllowingStateLoss();
        if (view.getId() == R.id.turn_on_button && getActivity() != null) {
            getActivity().finish();
        }
    }
}
