/*
 * Yes/no confirmation on the dialog_call layout, with a header and message set by the caller. The
 * confirm button reports RESULT_OK to the parent fragment's onActivityResult with either the
 * custom request code or DELETE_RESULT; cancel only closes. The custom code is kept across
 * re-creation through onSaveInstanceState and onCreateDialog; the header and message are not.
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

public class DeleteDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Default request code, used whenever customCode is 0.
     */
    public static final int DELETE_RESULT = 777;

    private View dialogView;
    private String message;
    private String header;

    /**
     * Zero means unset, so 0 itself cannot serve as a custom code.
     */
    private int customCode;

    public DeleteDialog() {

    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores a code saved before re-creation; the current field value is the fallback if
            // the key is missing.
            customCode = savedInstanceState.getInt("customCode", customCode);
        }
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(dialogView);

        TextView header = (TextView) dialogView.findViewById(R.id.header);
        header.setText(this.header);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setText(this.message);


        setupDialogButtons();
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return builder.create();
    }

    public void setCustomCode(int code) {
        this.customCode = code;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a re-created dialog still reports the same code.
        outState.putInt("customCode", customCode);
    }

    private void setupDialogButtons() {
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(this);
        Button deleteButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        deleteButton.setText(getString(R.string.yes));
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both ids are checked on their own; dismissAllowingStateLoss closes the dialog even after
        // the host has saved its state.
        if (view.getId() == R.id.cancel_button) {
            dismissAllowingStateLoss();
        }
        if (view.getId() == R.id.turn_on_button) {
            // For example, setCustomCode(5) reports 5, while without it the code is 777.
            getParentFragment()
                    .onActivityResult(customCode == 0 ? DELETE_RESULT : customCode,
                            Activity.RESULT_OK, null);
            dismissAllowingStateLoss();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
