/*
 * Shows the chosen workers with name, category and avatar, and gives each row a delete button. A
 * tap on delete only reports the adapter position to itemClick; the owner then calls removeItem,
 * which takes the worker out of the list and animates the row away. setWorkers keeps the caller's
 * list object rather than copying it, so removals here also change the caller's list, and it sends
 * no refresh.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Worker;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.FormatUtils;

public class DropDownWorkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SimpleItemClickListener itemClick;
    /**
     * Starts empty, so the count is 0 until setWorkers is called.
     */
    private ArrayList<Worker> workers = new ArrayList<>();

    public DropDownWorkersAdapter(SimpleItemClickListener itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_drop_down, parent, false);
        return new ViewHolderWorker(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolderWorker viewHolder = (ViewHolderWorker) holder;
        Worker worker = workers.get(position);
        viewHolder.workerName.setText(worker.getName());
        viewHolder.workerCategory.setText(worker.getCategory());

        setupWorkerIcon(worker, viewHolder);
    }

    public void setWorkers(ArrayList<Worker> workers) {
        // No notify call is made; the caller must refresh or set the list before layout.
        this.workers = workers;
    }

    /**
     * Changes the data first and then announces the removal, so getItemCount already reflects the
     * smaller list when the animation runs.
     */
    public void removeItem(int position) {
        removeService(position);
        notifyItemRemoved(position);
    }

    /**
     * Changes only the data and sends no notification; callers must notify the adapter themselves.
     */
    public void removeService(int position) {
        // A null element at the position stays in the list; a position outside the list throws
        // IndexOutOfBoundsException.
        if (workers.get(position) != null)
            workers.remove(position);
    }

    /**
     * With no thumbnail the two-character badge on an ID-based background replaces the image view;
     * otherwise the image view is shown.
     */
    private void setupWorkerIcon(Worker worker, ViewHolderWorker holder) {
        if (worker.getThumb() == null) {
            holder.shortName.setVisibility(View.VISIBLE);
            holder.workerIcon.setVisibility(View.GONE);
            holder.shortName.setText(FormatUtils.getShortName(worker.getUsername(), 2));
            holder.shortName.setBackground(ColorUtils.createFixedBackground(worker.getID()));
        } else {
            holder.shortName.setVisibility(View.GONE);
            holder.workerIcon.setVisibility(View.VISIBLE);
        }
        // The loader is called in both branches, even when the thumbnail is null.
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.workerIcon, Garnetix.getRoundOptions());
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    class ViewHolderWorker extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView workerIcon;
        private final TextView workerName;
        private final TextView workerCategory;
        private final TextView shortName;

        ViewHolderWorker(View v) {
            super(v);
            workerIcon = (ImageView) v.findViewById(R.id.worker_icon);
            workerName = (TextView) v.findViewById(R.id.worker_name);
            workerCategory = (TextView) v.findViewById(R.id.worker_category);
            shortName = (TextView) v.findViewById(R.id.user_short_name);
            // Only the delete button is clickable, so onClick always receives that button, not the
            // row.
            v.findViewById(R.id.delete_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be -1 while the row is being removed, and it is passed on
            // unchanged.
            itemClick.onItemClick(v, getAdapterPosition());
        }
    }
}
