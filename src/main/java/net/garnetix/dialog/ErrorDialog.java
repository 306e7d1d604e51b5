/*
 * Dialog that shows one error text from the "error_message" argument, with an OK button that
 * closes it.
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
import android.widget.TextView;

import net.garnetix.R;

/**
 * Диалог показа ошибок.
 */
public class ErrorDialog extends DialogFragment {
    public ErrorDialog() {

    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_error, null);
        AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity())
                .setView(view);

        // OK only dismisses; no result goes back to the caller.
        view.findViewById(R.id.ok_button).setOnClickListener(v -> dismiss());

        TextView message = (TextView) view.findViewById(R.id.message);
        // Missing arguments or a missing key both show an empty message.
        message.setText(getArguments() != null ? getArguments().getString("error_message", "") : "");

        return builder.create();
    }

}
