/*
 * Offers to write to the app's mail address after a dislike, using the shared two-button layout.
 * The write button builds a mailto intent and passes it through a chooser. Either button then
 * closes the dialog. The dialog changes no preferences itself.
 */
package net.garnetix.dialog.rate;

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
 * Follows a "dislike" in AddReviewDialog (which has already stopped further rate prompts): offers
 * to write a letter about what the user did not like.
 */
public class SendLetterDialog extends DialogFragment implements View.OnClickListener {

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.rate_letter_header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.rate_letter_message);

        Button writeButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        writeButton.setText(R.string.rate_letter_button);
        writeButton.setOnClickListener(this);

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.action_dialog_cancel);
        cancelButton.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_on_button) {
            sendLetter();
        }
        dismissAllowingStateLoss();
    }

    /**
     * A mail app is chosen by the user; the subject names the app and its version.
     */
    private void sendLetter() {
        // ACTION_SENDTO with a mailto: Uri narrows the matching apps to mail apps. Uri.fromParts
        // encodes the address taken from the rate_letter_email string.
        Intent letter = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", Garnetix.getStr(R.string.rate_letter_email), null));
        // The subject is the rate_letter_subject format filled with one argument: the app name and
        // version joined by a space. For example, the name "App" and version "5 (1.10)" give "App
        // 5 (1.10)" in the placeholder.
        letter.putExtra(Intent.EXTRA_SUBJECT, Garnetix.getStr(R.string.rate_letter_subject,
                Garnetix.getStr(R.string.app_name) + " " + Garnetix.getAppVersion()));
        // createChooser makes the user pick a mail app each time, with rate_letter_chooser as the
        // chooser's title.
        startActivity(Intent.createChooser(letter, Garnetix.getStr(R.string.rate_letter_chooser)));
    }
}
