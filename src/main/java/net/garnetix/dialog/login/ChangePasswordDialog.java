/*
 * Shows a change-password form in a dialog, checks its fields locally and, only when both checks
 * pass, sends a multipart request with the new password and the saved token. onCreateDialog
 * inflates the layout into dialogView, and onActivityCreated then looks up the fields and wires
 * the buttons, so the lookups rely on the dialog having been created first. The OK handler
 * validates, builds the body from the field text and passes it to MultiPartQuery together with
 * changeDataListener, which reports the outcome and closes the dialog on success.
 */
package net.garnetix.dialog.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Диалоговое окно, реализующее форму изменения пароля
 */
public class ChangePasswordDialog extends DialogFragment {

    /**
     * Root of the inflated form; it is null until onCreateDialog runs and is read afterwards by
     * onActivityCreated and setupField.
     */
    private View dialogView;

    private TextInputLayout newPassword;
    private TextInputLayout oldPassword;
    private TextInputLayout repeatNewPassword;

    /**
     * Receives the outcome of the request started from the OK button; one instance is shared by
     * every request this dialog sends.
     */
    private final HttpResponseListener changeDataListener = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject response) throws JSONException {
            // The answer can come after the screen was left or recreated, so the text is read
            // through the application and the dialog is closed only while it is added.
            Garnetix.showToast(Garnetix.getStr(R.string.successful_password));
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }

        // The error code is not used, and a null message shows nothing, so the form simply stays
        // open for another try.
        @Override
        public void onError(String message, int code) {
            if (message != null) {
                Garnetix.showToast(message);
            }
        }
    };

    /**
     * Both password parts are read from the new-password field; the OK handler calls this only
     * after testRepeatPassword has confirmed that the repeat field holds the same text.
     */
    private HttpEntity passwordParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.addTextBody("password", newPassword.getEditText().getText().toString());
        builder.addTextBody("password_repeat", newPassword.getEditText().getText().toString());
        builder.addTextBody("token", Preferences.getInstance().getToken());

        return builder.build();
    }

    /**
     * Field lookups are done here rather than in onCreateDialog, which relies on the dialog
     * fragment creating its dialog before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        newPassword = (TextInputLayout) dialogView.findViewById(R.id.new_password_field);
        repeatNewPassword = (TextInputLayout) dialogView.findViewById(R.id.repeat_password_field);

        setupField();
    }

    private void setupField() {
        dialogView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks short-circuit: with an empty new password the repeat field is not
                // checked, so an old error on it stays shown until the first field is filled.
                if (testNewPassword() && testRepeatPassword()) {
                    new MultiPartQuery(
                            Queries.changePassword(), getContext(), changeDataListener,
                            passwordParams(),
                            Garnetix.getStr(R.string.changing_password))
                            .execute();
                }
            }
        });
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Only an exactly empty string fails; a password of spaces passes because the text is not
     * trimmed.
     */
    private boolean testNewPassword() {
        if ("".equals(newPassword.getEditText().getText().toString())) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), newPassword);

            return false;
        } else {
            newPassword.setErrorEnabled(false);

            return true;
        }
    }

    private boolean testRepeatPassword() {
        String text = repeatNewPassword.getEditText().getText().toString();

        if ("".equals(text)) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), repeatNewPassword);

            return false;
        } else if (!text.equals(newPassword.getEditText().getText().toString())) {
            showError(Garnetix.getStr(R.string.error_password_not_equals), repeatNewPassword);

            return false;
        } else {
            repeatNewPassword.setErrorEnabled(false);

            return true;
        }
    }

    /**
     * Setting the text and enabling the error together makes the message visible; the test methods
     * disable it again once a field passes.
     */
    private void showError(String text, TextInputLayout field) {
        field.setError(text);
        field.setErrorEnabled(true);
    }

    /**
     * Narrows the return type so the host activity can be handed straight to MultiPartQuery; the
     * host must be an AppCompatActivity or the cast fails.
     */
    @Override
    public AppCompatActivity getContext() {
        return ((AppCompatActivity) getActivity());
    }

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_change_pass, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);
        final Dialog dialog = alertDialogBuilder.create();

        // Back and a touch outside both close the form without sending anything.
        setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
