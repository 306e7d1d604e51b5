/*
 * Builds one row for each pairing of an entry with a worker whose ID equals the entry's worker ID,
 * using the argument lists "worker_list" and "entries". The row flags start false and are handed
 * to the adapter. On OK, the entries of flagged rows, each added once, go to the parent fragment's
 * onActivityResult under "entries" with code 123312. Cancel only dismisses.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.adapter.multientry.ChooseWorkerAdapter;
import net.garnetix.model.Entry;
import net.garnetix.model.Worker;

public class ChooseWorkerDialog extends DialogFragment implements View.OnClickListener {

    private View dialogView;
    /**
     * Created in onCreate, which runs before onCreateDialog, so it exists when setupRecyclerViews
     * fills it.
     */
    private ChooseWorkerAdapter adapter;

    private ArrayList<Worker> workers;
    private ArrayList<Entry> entries;

    /**
     * These lists grow in step, one item per matching entry and worker pair, and they share indexes
     * with the adapter.
     */
    private final ArrayList<Worker> adapterWorkers = new ArrayList<>();
    private final ArrayList<Boolean> checkedItemsPositions = new ArrayList<>();
    private final ArrayList<Entry> adapterEntries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.adapter = new ChooseWorkerAdapter();

        // Both lists must be present, because setupRecyclerViews iterates them without null
        // checks.
        this.workers = getArguments().getParcelableArrayList("worker_list");
        this.entries = getArguments().getParcelableArrayList("entries");
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_worker, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog
                .Builder(getActivity())
                .setView(dialogView);

        dialogView.findViewById(R.id.ok_button).setOnClickListener(this);
        dialogView.findViewById(R.id.cancel_button).setOnClickListener(this);

        // Fills the three parallel lists, so it must run before any click can read them.
        setupRecyclerViews();

        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialogBuilder.create();
    }

    private void setupRecyclerViews() {

        // Entries are walked in their own order; adapterEntries records the entry behind each
        // adapter position, since an entry may match no worker or several.
        for (Entry e : entries) {
            for (Worker w : workers) {
                // Example: entries A(worker 5) and B(worker 9) with workers 5 and 7 give one row,
                // A/worker 5, and B gets no row.
                if (e.getWorkerID() == w.getID()) {
                    adapterWorkers.add(w);
                    adapterEntries.add(e);
                    checkedItemsPositions.add(false);
                }
            }
        }

        // The adapter gets the same flag list that onClick reads, so the row states it shows and
        // the OK result share one source.
        this.adapter.setVisibilities(checkedItemsPositions);
        this.adapter.setWorkers(adapterWorkers);

        RecyclerView workersList = (RecyclerView) dialogView.findViewById(R.id.workers_list);
        workersList.setLayoutManager(new LinearLayoutManager(getContext()));
        workersList.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.ok_button) {

            ArrayList<Entry> toDelete = new ArrayList<>();
            // Walks rows by index, relying on the three lists having equal length.
            for (int i = 0; i < checkedItemsPositions.size(); i++) {
                // Each adapter position maps to its entry through adapterEntries.
                if (this.checkedItemsPositions.get(i) && !toDelete.contains(adapterEntries.get(i))) {
                    toDelete.add(adapterEntries.get(i));
                }
            }

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("entries", toDelete);
            // Requires a parent fragment, because the result is sent to it directly rather than
            // through a target fragment.
            getParentFragment().onActivityResult(123312, Activity.RESULT_OK, intent);
            dismissAllowingStateLoss();
        }

        if(view.getId() == R.id.cancel_button) {
            dismissAllowingStateLoss();
        }
    }
}
