/*
 * Lists workers, each with a checkbox, and keeps the checked states in a Boolean list that runs
 * parallel to the workers, index for index. setWorkers refreshes the list, but setVisibilities
 * only swaps the state list. Both lists must be set before layout, because getItemCount and
 * binding read them without null checks, and visibilities must be at least as long as workers.
 * Ticking a box writes straight into the list object the caller handed in, so the caller reads the
 * choices from that list.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.Worker;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.FormatUtils;

public class ChooseWorkerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Worker> workers;
    /**
     * Checked state per worker index; this is the caller's own list object, not a copy.
     */
    private ArrayList<Boolean> visibilities;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_choose_workers, parent, false);
        return new ChooseWorkerHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChooseWorkerHolder viewHolder = (ChooseWorkerHolder) holder;
        Worker worker = workers.get(position);
        viewHolder.name.setText(worker.getName());
        setupUserIcon(worker, viewHolder);
        // The listener is detached while the stored value is applied, so setChecked on a recycled
        // holder does not call onCheckedChanged and write back into the list.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(visibilities.get(position));
        viewHolder.checkBox.setOnCheckedChangeListener(viewHolder);
    }

    private void setupUserIcon(Worker worker, ChooseWorkerHolder holder) {
        // With no thumbnail the two-character badge is shown. Otherwise it is made INVISIBLE
        // rather than GONE, so it keeps its space, and the icon view is never hidden here.
        if (worker.getThumb() == null) {
            holder.shortName.setVisibility(View.VISIBLE);
            holder.shortName.setText(FormatUtils.getShortName(worker.getUsername(), 2));
            holder.shortName.setBackground(ColorUtils.createFixedBackground(worker.getID()));
        } else
            holder.shortName.setVisibility(View.INVISIBLE);
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.icon, Garnetix.getRoundOptions());
    }

    public void setWorkers(ArrayList<Worker> workers) {
        this.workers = workers;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // setWorkers must have been called before the list is laid out.
        return workers.size();
    }

    public void setVisibilities(ArrayList<Boolean> visibilities) {
        // No refresh is triggered; rows already shown reflect its values only once they are
        // bound again.
        this.visibilities = visibilities;
    }

    class ChooseWorkerHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private final TextView name;
        private final TextView shortName;
        private final ImageView icon;
        private final CheckBox checkBox;

        ChooseWorkerHolder(View v) {
            super(v);
            shortName = (TextView) v.findViewById(R.id.worker_short_name);
            icon = (ImageView) v.findViewById(R.id.worker_icon);
            name = (TextView) v.findViewById(R.id.worker_name);
            checkBox = (CheckBox) v.findViewById(R.id.check_box);
            checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
            // Position is -1 while a row is being removed, and set(-1) throws.
            visibilities.set(getAdapterPosition(), checked);
        }
    }

}
