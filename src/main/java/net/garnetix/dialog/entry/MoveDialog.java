/*
 * Confirms moving an entry. The message is an HTML string resource filled with the worker name,
 * the formatted date and the time from the arguments. Move sends "date", "time" and "master_id"
 * back unchanged to the parent fragment with MOVE_CODE. Every click, move or cancel, dismisses the
 * dialog.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.util.DateUtil;

public class MoveDialog extends DialogFragment implements View.OnClickListener {

    private String date;
    private String time;
    /**
     * Filled from the "master_id" argument and returned under the same key.
     */
    private int workerID;

    /**
     * Request code the parent checks in onActivityResult.
     */
    public static final int MOVE_CODE = 32123;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_move, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(contentView);

        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        this.date = getArguments().getString("date");
        this.time = getArguments().getString("time");
        this.workerID = getArguments().getInt("master_id");

        String worker = getArguments().getString("worker");

        TextView message = (TextView) contentView.findViewById(R.id.message);
        // The raw date string is turned into milliseconds and then into a UI date, while the raw
        // string is kept for the result. Html.fromHtml renders markup in the resource.
        message.setText(Html.fromHtml(Garnetix.getStr(R.string.hint_move_entry, worker, DateUtil.createUIDate(DateUtil.getMillis(this.date)), this.time)));

        contentView.findViewById(R.id.move_button).setOnClickListener(this);
        contentView.findViewById(R.id.cancel_button).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.move_button) {
            Intent intent = new Intent();
            intent.putExtra("date", this.date);
            intent.putExtra("time", this.time);
            intent.putExtra("master_id", this.workerID);
            // getParentFragment() must be non-null.
            getParentFragment().onActivityResult(MoveDialog.MOVE_CODE, Activity.RESULT_OK, intent);
        }

        // Runs for both buttons, so cancel needs no branch of its own.
        dismissAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix.hideKeyboard(getActivity());
    }
}
