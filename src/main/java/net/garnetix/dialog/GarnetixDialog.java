/*
 * Builds a two-button dialog in the shared dialog_call layout that tells the user about the
 * separate Garnetix app. The install button opens, with ACTION_VIEW, the address made from
 * Garnetix.GP_PREFIX and Garnetix.DO_PACKAGE. Either button then closes the dialog.
 */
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
import android.widget.Button;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;

/**
 * Shown when the separate Garnetix app (Garnetix.DO_PACKAGE) is not installed: tells about it and
 * offers its store page.
 */
public class GarnetixDialog extends DialogFragment implements View.OnClickListener {

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The shared layout is inflated with no parent, so its root layout params are dropped. Its
        // header, message and two buttons get this dialog's texts below.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.garnetix_dialog_header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.garnetix_dialog_message);

        Button installButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        installButton.setText(R.string.garnetix_dialog_install);
        installButton.setOnClickListener(this);

        Button closeButton = (Button) dialogView.findViewById(R.id.cancel_button);
        closeButton.setText(R.string.action_dialog_close);
        closeButton.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_on_button) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Garnetix.GP_PREFIX + Garnetix.DO_PACKAGE)));
        }
        // Dismissing while allowing state loss means a click that lands after the activity saved
        // its state closes the dialog instead of throwing.
        dismissAllowingStateLoss();
    }
}
