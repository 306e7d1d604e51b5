/*
 * Shows a list of MultiEntry groups, each row holding a nested list of that group's source
 * entries. The outer adapter prepares each group's internal times and hands its sources, together
 * with the row's position, to the inner adapter owned by that row's holder. Inner rows show worker
 * details, time, services, comment and a reminder chooser, but the reminder area appears only on
 * the first entry of each group. Comment taps report both the inner and the outer position to the
 * ChangeEntryListener.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.LinearLayoutManager;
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

public class MultiOneTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final SuperEntrySummary.ChangeEntryListener listener;

    /**
     * Null until setMultiEntries is called, and getItemCount reads its size, so it must be set
     * before layout.
     */
    private ArrayList<MultiEntry> multiEntries;
    /**
     * Shared by every inner adapter for worker lookups by ID; setting it does not trigger a
     * rebind.
     */
    private ArrayList<Worker> workers;


    public MultiOneTimeAdapter(SuperEntrySummary.ChangeEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_multi_one_time, parent, false);

        return new MultiOneHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MultiOneHolder oneHolder = (MultiOneHolder) holder;
        MultiEntry multiEntry = multiEntries.get(position);
        // Runs before the sources are passed on, so the inner rows bind against times already
        // prepared on this group.
        multiEntry.setupInternalTimes();

        oneHolder.internalAdapter.setEntries(multiEntry.getSources());
        // Stores the outer row index so that comment taps inside the nested list can say which
        // group they belong to.
        oneHolder.internalAdapter.setOneTimePosition(position);
    }


    public void setWorkers(ArrayList<Worker> workers) {
        this.workers = workers;
    }

    public void setMultiEntries(ArrayList<MultiEntry> multiEntries) {
        this.multiEntries = multiEntries;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return multiEntries.size();
    }

    class MultiOneHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final RecyclerView entryList;
        /**
         * Each outer holder owns one inner adapter for its whole life; rebinding swaps the entry
         * list instead of creating a new adapter.
         */
        private final InternalEntriesAdapter internalAdapter  = new InternalEntriesAdapter();
        MultiOneHolder(View view) {
            super(view);
            entryList = (RecyclerView) view.findViewById(R.id.entry_list);
            entryList.setLayoutManager(new LinearLayoutManager(view.getContext()));
            entryList.setAdapter(internalAdapter);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.delete) {
                listener.onDelete(getAdapterPosition());
            }
        }
    }


    /**
     * Non-static, so it reads the outer adapter's workers and listener directly; a group with n
     * sources gives n inner rows.
     */
    public class InternalEntriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Entry> entries;
        private final ArrayList<Boolean> visibilities = new ArrayList<>();
        private int oneTimePosition;

        public void setEntries(ArrayList<Entry> entries) {
            this.entries = entries;
            if (visibilities.isEmpty()) {
                for (int i = 0; i < entries.size(); i++) {
                    visibilities.add(i == 0);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_multy_entry_simple, parent, false);
            return new EntryHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EntryHolder entryHolder = ((EntryHolder) holder);
            Entry entry = entries.get(position);
            Worker worker = GarnetixUtils.findWorkerByID(entry.getWorkerID(), workers);

            entryHolder.workerName.setText(worker.getUsername());
            // Only the group's first entry shows the reminder controls; for the others the area is
            // GONE and takes no space.
            entryHolder.remindArea.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            entryHolder.entryStartTime.setText(DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd()));
            entryHolder.services.setText(entry.generateServicesString());
            entryHolder.comment.setText(entry.getComment());
            setupUserIcon(worker, entryHolder);
            setupNotification(entry, entryHolder);

        }

        /**
         * Same steps as the single-list adapter: the options are based on the entry's start time,
         * and the selection comes from the stored remind value.
         */
        private void setupNotification(Entry entry, EntryHolder holder) {
            RemindAdapter remindAdapter = new RemindAdapter(holder.itemView.getContext());
            remindAdapter.setStartDate(entry.getTimeBegin());
            holder.remindSpinner.setAdapter(remindAdapter);
            holder.remindSpinner.setSelection(GarnetixUtils.getRemindIndexByValue(entry.getRemind()));
        }

        /**
         * Initials with a background derived from the worker ID are shown only when there is no
         * thumbnail; the image load is requested in both cases.
         */
        private void setupUserIcon(Worker worker, EntryHolder holder) {
            if (worker.getThumb() == null) {
                holder.shortName.setVisibility(View.VISIBLE);
                holder.shortName.setText(FormatUtils.getShortName(worker.getUsername(), 2));
                holder.shortName.setBackground(ColorUtils.createFixedBackground(worker.getID()));
            } else {
                holder.shortName.setVisibility(View.INVISIBLE);
            }
            ImageLoader.getInstance().displayImage(worker.getThumb(), holder.workerIcon, Garnetix.getRoundOptions());
        }



        @Override
        public int getItemCount() {
            return entries.size();
        }

        /**
         * Set on every outer bind, because a recycled outer holder can move to a different group.
         */
        void setOneTimePosition(int position) {
            oneTimePosition = position;
        }

        class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener {
            private final TextView services;
            private final TextView shortName;
            private final ImageView workerIcon;
            private final TextView entryStartTime;
            private final TextView workerName;
            private final Spinner remindSpinner;
            private final View remindArea;
            private final TextView comment;

            EntryHolder(View view) {
                super(view);
                services = (TextView) view.findViewById(R.id.services_names);
                shortName = (TextView) view.findViewById(R.id.worker_short_name);
                workerIcon = (ImageView) view.findViewById(R.id.worker_icon);
                entryStartTime = (TextView) view.findViewById(R.id.entry_start_time);
                workerName = (TextView) view.findViewById(R.id.worker_name);
                remindSpinner = (Spinner) view.findViewById(R.id.remind_chooser);
                remindArea = view.findViewById(R.id.remind_area);
                remindSpinner.setOnItemSelectedListener(this);
                comment = (TextView) view.findViewById(R.id.note);
                comment.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                if (view.getId() == R.id.note) {
                    // The first index is the entry inside the group and the second is the group's
                    // row in the outer list.
                    listener.onCommentClicked(getAdapterPosition(), oneTimePosition);
                }
            }
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (adapterView.getId() == R.id.remind_chooser) {
                    // Writes the chosen remind value into the group's source entry at this inner
                    // position.
                    entries.get(getAdapterPosition()).setRemind(GarnetixUtils.getRemindValueAt(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        }
    }
}
