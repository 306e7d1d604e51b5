/*
 * Shows an edit box prefilled from the "description" argument. The button sends the current text
 * back to the parent fragment under "description" with DESCRIPTION_CODE, then dismisses. An
 * optional title and message replace the layout's texts when set before the dialog is created. The
 * soft keyboard is forced visible while the dialog is shown and hidden again on pause.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class DescriptionDialog extends DialogFragment {

    /**
     * Request code the parent checks in onActivityResult.
     */
    public static final int DESCRIPTION_CODE = 21312;

    private EditText descriptionText;
    private View dialogView;

    /**
     * Held only in this instance, not in the arguments, and applied once in onCreateDialog. They
     * must therefore be set before the dialog is created.
     */
    private String customTitle, customMessage;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_description, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);

        // A missing description key gives null, which leaves the field empty.
        String prevText = getArguments().getString("description");
        this.descriptionText = (EditText)this.dialogView.findViewById(R.id.description_text);
        this.descriptionText.setText(prevText);

        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Must follow inflation, because it looks views up in dialogView.
        setupCustomTitles();
        setupButton();

        // Opens the keyboard together with the dialog. This is why onPause hides it again.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Returns the same instance configured above, so the touch-outside setting takes effect.
        return dialog;
    }

    private void setupCustomTitles() {
        if(this.customTitle != null) ((TextView)dialogView.findViewById(R.id.title)).setText(this.customTitle);
        if(this.customMessage != null) ((TextView)dialogView.findViewById(R.id.message)).setText(this.customMessage);
    }

    private void setupButton() {
        ((Button)dialogView.findViewById(R.id.dialog_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is sent as typed, which may be empty.
                String text = descriptionText.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("description", text);
                // getParentFragment() must be non-null.
                getParentFragment().onActivityResult(DESCRIPTION_CODE, Activity.RESULT_OK, intent);
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard forced open in onCreateDialog so it does not stay up after the dialog
        // goes away.
        Garnetix.hideKeyboard(getActivity());
    }

    /**
     * Takes effect only when called before onCreateDialog.
     */
    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }
}
