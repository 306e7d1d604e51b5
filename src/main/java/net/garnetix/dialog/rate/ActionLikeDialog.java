/*
 * Asks the user to rate the app after a like, using the shared two-button layout. Pressing rate
 * first saves the no-more-prompts flag in Preferences and then opens the store. "Later" only
 * closes the dialog and changes no preference.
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
import net.garnetix.preferences.Preferences;

/**
 * Follows a "like" in AddReviewDialog: asks for a rating on the store page of this app. Going to
 * rate stops further rate prompts; "later" leaves them on, counted from the last show.
 */
public class ActionLikeDialog extends DialogFragment implements View.OnClickListener {

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_call, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.header)).setText(R.string.rate_like_header);
        ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.rate_like_message);

        Button rateButton = (Button) dialogView.findViewById(R.id.turn_on_button);
        rateButton.setText(R.string.rate_like_button);
        rateButton.setOnClickListener(this);

        Button laterButton = (Button) dialogView.findViewById(R.id.cancel_button);
        laterButton.setText(R.string.later);
        laterButton.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.turn_on_button) {
            // The flag is set before the store opens, so it is stored even if starting the store
            // activity fails.
            Preferences.getInstance().setUserChooseNoReview(true);
            openStorePage();
        }
        dismissAllowingStateLoss();
    }

    /**
     * The store app when one is installed, otherwise the store's web page.
     */
    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no app can open the market address. The web page made
        // from GP_PREFIX plus the same package name is then opened instead.
        if (market.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(market);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Garnetix.GP_PREFIX + packageName)));
        }
    }
}
