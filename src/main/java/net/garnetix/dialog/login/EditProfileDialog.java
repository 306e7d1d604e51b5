/*
 * Lets the user edit a name and an email address prefilled from Preferences and, after local
 * checks, hands the values to the parent fragment rather than storing them here. onCreateDialog
 * inflates and fills the form and sends both button clicks to onClick, which validates the fields
 * and reports back through the parent's onActivityResult before dismissing.
 */
package net.garnetix.dialog.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;

/**
 * Диалоговое окно, реализующее форму редактирования профиля
 */
public class EditProfileDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Both fields are assigned in onCreateDialog, so the check methods must not run before the
     * dialog exists.
     */
    private TextInputLayout name;
    private TextInputLayout email;

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_edit_name, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        name = (TextInputLayout) dialogView.findViewById(R.id.article_field);
        email = (TextInputLayout) dialogView.findViewById(R.id.email_field);

        name.getEditText().setText(Preferences.getInstance().getUserName());
        email.getEditText().setText(Preferences.getInstance().getUserEmail());

        dialogView.findViewById(R.id.ok_button).setOnClickListener(this);
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(this);

        Dialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        // The soft keyboard is requested as visible as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dialog;
    }

    /**
     * Only a length of zero fails, so a name made of spaces is accepted.
     */
    private boolean testName() {
        if (name.getEditText().getText().length() == 0) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), name);

            return false;
        } else {
            name.setErrorEnabled(false);

            return true;
        }
    }

    /**
     * An empty string fails the pattern here, but onClick never calls this for an empty email, so
     * an empty address still counts as valid.
     */
    public boolean testEmail() {
        final String email = this.email.getEditText().getText().toString();

        if (!FormatUtils.EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
            showError(Garnetix.getStr(R.string.error_incorrect_email_input), this.email);

            return false;
        } else {
            this.email.setErrorEnabled(false);

            return true;
        }
    }

    private void showError(String text, TextInputLayout field) {
        field.setError(text);
        field.setErrorEnabled(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {
            dismiss();
        }

        if (view.getId() == R.id.ok_button) {
            if (!testName()) {
                return;
            }

            // The email field is optional: empty text skips the pattern check through the
            // short-circuit, while non-empty text must match FormatUtils.EMAIL_ADDRESS_PATTERN.
            if (email.getEditText().getText().toString().isEmpty() || testEmail()) {
                Intent intent = new Intent();

                intent.putExtra("name", name.getEditText().getText().toString());
                intent.putExtra("email", email.getEditText().getText().toString());

                // The values go back under the extras "name" and "email" with RESULT_OK and
                // request code 222; this needs a parent fragment to be present.
                getParentFragment().onActivityResult(222, Activity.RESULT_OK, intent);

                dismiss();
            }
        }
    }
}
