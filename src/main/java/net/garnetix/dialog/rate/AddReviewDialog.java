/*
 * Asks the user whether they like the app and opens one of two follow-up dialogs depending on the
 * answer. Preferences keeps when the question was last shown and whether the user turned down the
 * review offer.
 */
package net.garnetix.dialog.rate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.preferences.Preferences;

/**
 * Диалоговое окно, предлагающие пользователю написать отзыв
 */
public class AddReviewDialog extends DialogFragment implements View.OnClickListener {

    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_ask_rate, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.title)).setText(
                Garnetix.getStr(R.string.ask_head, Garnetix.getStr(R.string.app_name)));

        dialogView.findViewById(R.id.btn_like_app).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_dislike_app).setOnClickListener(this);

        // The time is stored on every call, so a recreated dialog also counts as a new showing.
        Preferences.getInstance().setLastShowRateDate(System.currentTimeMillis());

        return alertDialogBuilder.create();
    }

    @Override
    public void onClick(View view) {
        // Liking the app does not set the declined flag; only the dislike path and onCancel set
        // it.
        if (view.getId() == R.id.btn_like_app) {
            showLikeDialog();

            // The next dialog is added through the activity's fragment manager before this one is
            // removed, so it is not a child of this fragment and stays open after the dismissal.
            dismissAllowingStateLoss();
        }

        if (view.getId() == R.id.btn_dislike_app) {
            showLetterDialog();

            dismissAllowingStateLoss();
        }
    }

    private void showLikeDialog() {
        new ActionLikeDialog().show(
                getContext().getSupportFragmentManager(), ActionLikeDialog.class.getSimpleName());
    }

    private void showLetterDialog() {
        // Choosing to write a letter also marks the review offer as declined.
        Preferences.getInstance().setUserChooseNoReview(true);

        new SendLetterDialog().show(
                getContext().getSupportFragmentManager(), SendLetterDialog.class.getSimpleName());
    }

    /**
     * Both follow-up dialogs are shown through this, so the host activity must be a
     * NavigationActivity or the cast fails.
     */
    @Override
    public NavigationActivity getContext() {
        return (NavigationActivity) getActivity();
    }

    /**
     * Closing the dialog with back or outside it counts as a refusal; the dismissal in onClick
     * does not call this method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Preferences.getInstance().setUserChooseNoReview(true);
    }
}
