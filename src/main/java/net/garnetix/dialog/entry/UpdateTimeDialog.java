/*
 * Has a single update button, which tells the parent fragment through onActivityResult with
 * UPDATE_CODE and then dismisses.
 */
package net.garnetix.dialog.entry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import net.garnetix.R;

public class UpdateTimeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Request code the parent checks in onActivityResult.
     */
    public static final int UPDATE_CODE = 1231;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_time_update, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(contentView);

        contentView.findViewById(R.id.update_button).setOnClickListener(this);

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialogBuilder.create();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The intent carries no extras; the request code alone is the signal.
        Intent intent = new Intent();

        // update_button is the only view with this listener.
        if(id == R.id.update_button) {
            // getParentFragment() must be non-null.
            getParentFragment().onActivityResult(UpdateTimeDialog.UPDATE_CODE, Activity.RESULT_OK, intent);
            dismiss();
        }
    }
}
