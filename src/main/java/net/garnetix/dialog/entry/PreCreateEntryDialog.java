/*
 * Offers two ways to start a new entry, by services or by workers. Each choice builds an
 * EntryActivity intent with "create_mode" 33 or 22 and, when arguments exist, the "beauty_shop"
 * Company. Without a parent fragment the intent goes to the host activity's
 * startEntryByServicesOrWorker; otherwise it goes to the parent's onActivityResult with code
 * 2212221.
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

import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.model.Company;

public class PreCreateEntryDialog extends DialogFragment implements View.OnClickListener {


    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_entry, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(contentView);

        contentView.findViewById(R.id.services_button).setOnClickListener(this);
        contentView.findViewById(R.id.workers_button).setOnClickListener(this);

        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        Intent startEntryIntent = new Intent(getActivity(), EntryActivity.class);
        // Arguments are optional here, unlike in the other dialogs.
        if (getArguments() != null) {
            startEntryIntent.putExtra("beauty_shop", (Company)getArguments().getParcelable("beauty_shop"));
        }

        // Only these two buttons have this listener, so create_mode is always set.
        if (id == R.id.services_button) {
            startEntryIntent.putExtra("create_mode", 33);
        } else if (id == R.id.workers_button) {
            startEntryIntent.putExtra("create_mode", 22);
        }

        if(getParentFragment() == null) {
            // getContext() is null once the fragment is detached, and the call is skipped in that
            // case.
            if(getContext() != null) getContext().startEntryByServicesOrWorker(startEntryIntent);
        } else {
            getParentFragment().onActivityResult(2212221, Activity.RESULT_OK, startEntryIntent);
        }

        dismiss();
    }

    @Override
    public GarnetixActivity getContext() {
        // Throws ClassCastException if the host is not a GarnetixActivity.
        return(GarnetixActivity) getActivity();
    }
}
