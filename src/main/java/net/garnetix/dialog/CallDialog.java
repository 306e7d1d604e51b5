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

import net.garnetix.R;

/**
 * Asks whether to call a company phone; on yes the dialer opens with the number filled in, so no
 * call permission is needed.
 */
public class CallDialog extends DialogFragment implements View.OnClickListener {

    private static final String PHONE = "phone";

    /**
     * Kept in the arguments so the number survives re-creation; must be called before show.
     */
    public void setPhone(String phone) {
        Bundle arguments = new Bundle();
        arguments.putString(PHONE, phone);
        setArguments(arguments);
    }

    private String getPhone() {
        // Null when setPhone was never called or was given null; onClick then only dismisses.
        return getArguments() == null ? null : getArguments().getString(PHONE);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog supplies the container, which is what the
        // InflateParams suppression covers.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.call_dialog_header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(getPhone());

        // The shared dialog_call layout names its buttons turn_on_button and cancel_button; here
        // the first one calls.
        Button callButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        callButton.setText(R.string.call_dialog_call);
        callButton.setOnClickListener(this);

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.action_dialog_cancel);
        cancelButton.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_on_button && getPhone() != null) {
            // The formatted number, e.g. "+7 (495) 123-45-67", is passed as is; the dialer keeps
            // only what it can dial.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getPhone(), null)));
        }
        // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws after
        // onSaveInstanceState, e.g. for a click that arrives while the activity is stopping.
        dismissAllowingStateLoss();
    }
}
