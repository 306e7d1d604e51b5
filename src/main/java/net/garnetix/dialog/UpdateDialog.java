package net.garnetix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.garnetix.R;
import net.garnetix.preferences.Preferences;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {

    private View dialogView;
    /**
     * Read from the arguments in onCreateDialog before setupDialogView uses it, so that order must
     * be kept.
     */
    private boolean critical = false;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so setupDialogView can reach the buttons.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_update, null, false);

        TextView header = (TextView)dialogView.findViewById(R.id.header);
        TextView messageText = (TextView)dialogView.findViewById(R.id.message);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        this.critical = getArguments().getBoolean("critical");

        header.setText(this.critical ? R.string.critical_update_app : R.string.app_updating);
        messageText.setText(this.critical ? R.string.new_critical_update : R.string.new_version_message);

        Dialog dialog = dialogBuilder.create();

        // Fragment-level setCancelable(false) also stops the back button from closing a critical
        // prompt.
        setCancelable(!this.critical);
        // Only non-critical prompts set the shown flag.
        if(!this.critical) Preferences.getInstance().setUpdateDialogShow(true);
        dialog.setCanceledOnTouchOutside(!this.critical);

        setupDialogView();
        return dialogBuilder.create();
    }

    private void setupDialogView() {
        dialogView.findViewById(R.id.download_button).setOnClickListener(this);

        // Cancel is hidden in critical mode, but its listener is still attached at the next step.
        if(critical) dialogView.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.download_button) {
            // Download does not dismiss, so the dialog is still there when the user returns.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startActivity(goToMarket);
        }

        if(view.getId() == R.id.cancel_button) {
            dismissAllowingStateLoss();
        }
    }
}
