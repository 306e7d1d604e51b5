/*
 * Explains why a runtime permission is needed before asking for it. newInstance stores the request
 * code, permission name and message in the arguments, so they survive re-creation. onCreateDialog
 * reads them back and builds an AlertDialog whose OK button starts the system permission request,
 * while Cancel just closes.
 */
package net.garnetix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;

public class RationaleDialog extends DialogFragment {
    private static final String MESSAGE = "message";
    private static final String PERMISSION = "permission";
    private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";

    /**
     * Create the dialog with this factory; built without arguments, onCreateDialog fails on the
     * null bundle.
     */
    public static RationaleDialog newInstance(int requestCode, @NonNull String permission, @NonNull String message) {

        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
        argumentsBundle.putString(PERMISSION, permission);
        argumentsBundle.putString(MESSAGE, message);

        RationaleDialog dialog = new RationaleDialog();
        dialog.setArguments(argumentsBundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Read once into final locals that the button listener captures.
        final int requestCode = arguments.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
        final String permission = arguments.getString(PERMISSION);

        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is made on the host activity, so the result arrives with
                        // this requestCode at the activity's onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
