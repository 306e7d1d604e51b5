/*
 * Shows every entry of one MultiEntry as its own row, with the worker's name and picture, the time
 * range, the services, the comment and a reminder chooser. Rows are taken by position from the
 * model, and each entry's worker is looked up by ID in the separately supplied worker list.
 * Reminder choices are written straight back into the model's entries, and comment taps go to the
 * ChangeEntryListener. setWorkers and setModel must both have been called before rows are bound.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.multientry.SuperEntrySummary;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Worker;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.FormatUtils;

public class MultiDiffTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SuperEntrySummary.ChangeEntryListener listener;
    /**
     * Stays null until setModel is called, and getItemCount dereferences it, so setModel must come
     * before the list is laid out.
     */
    private  MultiEntry model;
    /**
     * Used only for lookups by worker ID during binding; setWorkers does not notify, so it should
     * be set before setModel for the rows to pick it up.
     */
    private ArrayList<Worker> workers;

    public MultiDiffTimeAdapter(SuperEntrySummary.ChangeEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_multi_diff_time, parent, false);

        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EntryHolder entryHolder = ((EntryHolder) holder);
        // Adapter position maps directly to the entry index, and the row count comes from allSize,
        // so both walk the same range.
        Entry entry = model.getEntryAt(position);
        Worker worker = GarnetixUtils.findWorkerByID(entry.getWorkerID(), workers);

        entryHolder.workerName.setText(worker.getUsername());
        entryHolder.entryStartTime.setText(DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd()));
        entryHolder.services.setText(entry.generateServicesString());
        setupUserIcon(worker, entryHolder);
        setupNotification(entry, entryHolder);
        entryHolder.comment.setText(entry.getComment());
    }

    /**
     * A new RemindAdapter is built on each bind so that its options are based on this entry's
     * start time, and the spinner is then set to the index matching the stored remind value.
     */
    private void setupNotification(Entry entry, EntryHolder holder) {
        RemindAdapter remindAdapter = new RemindAdapter(holder.itemView.getContext());
        remindAdapter.setStartDate(entry.getTimeBegin());
        holder.remindSpinner.setAdapter(remindAdapter);
        holder.remindSpinner.setSelection(GarnetixUtils.getRemindIndexByValue(entry.getRemind()));
    }

    /**
     * Without a thumbnail, two letters from the username are shown over a background derived from
     * the worker ID, so each worker always gets the same color.
     */
    private void setupUserIcon(Worker worker, EntryHolder holder) {
        if (worker.getThumb() == null) {
            holder.shortName.setVisibility(View.VISIBLE);
            holder.shortName.setText(FormatUtils.getShortName(worker.getUsername(), 2));
            holder.shortName.setBackground(ColorUtils.createFixedBackground(worker.getID()));
        } else {
            // INVISIBLE rather than GONE keeps the initials' space in the layout when a thumbnail
            // exists.
            holder.shortName.setVisibility(View.INVISIBLE);
        }
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.workerIcon, Garnetix.getRoundOptions());
    }



    @Override
    public int getItemCount() {
        return model.allSize();
    }

    public void setModel(MultiEntry entries) {
        this.model = entries;
        notifyDataSetChanged();
    }

    class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener {
        private final TextView services;
        private final TextView shortName;
        private final ImageView workerIcon;
        private final TextView entryStartTime;
        private final TextView workerName;
        private final Spinner remindSpinner;
        private final TextView comment;

        EntryHolder(View view) {
            super(view);
            services = (TextView) view.findViewById(R.id.services_names);
            shortName = (TextView) view.findViewById(R.id.worker_short_name);
            workerIcon = (ImageView) view.findViewById(R.id.worker_icon);
            entryStartTime = (TextView) view.findViewById(R.id.entry_start_time);
            workerName = (TextView) view.findViewById(R.id.worker_name);
            remindSpinner = (Spinner) view.findViewById(R.id.remind_chooser);
            remindSpinner.setOnItemSelectedListener(this);
            comment = (TextView) view.findViewById(R.id.note);
            comment.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.delete) {
                listener.onDelete(getAdapterPosition());
            }
            if (view.getId() == R.id.note) {
                // Reports 0 as the second index; the nested adapter in MultiOneTimeAdapter passes
                // its outer row position in that slot.
                listener.onCommentClicked(getAdapterPosition(), 0);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (adapterView.getId() == R.id.remind_chooser) {
                 // Converts the spinner index back to a remind value and stores it on the entry at
                 // this holder's current position.
                 model.getEntryAt(getAdapterPosition()).setRemind(GarnetixUtils.getRemindValueAt(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    public void setWorkers(ArrayList<Worker> workers) {
        this.workers = workers;
    }
}
