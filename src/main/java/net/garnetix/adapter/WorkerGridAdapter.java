/*
 * Shows workers in a grid of cards, each with an avatar, name, post and services count, and
 * reports card taps to a SimpleItemClickListener. A worker with no thumbnail gets a text badge in
 * place of the photo: a short form of the name on a background built from the worker's ID.
 * setWorkers swaps in a new list and redraws all cards.
 */
package net.garnetix.adapter;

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

public class WorkerGridAdapter extends RecyclerView.Adapter<WorkerGridAdapter.WorkerHolder> {

    private final SimpleItemClickListener itemClickListener;

    private ArrayList<Worker> workers = new ArrayList<>();

    public WorkerGridAdapter(SimpleItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    @Override
    public WorkerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_worker_1, parent, false);
        return new WorkerHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkerHolder holder, int position) {
        Worker worker = workers.get(position);
        // services_with_colon is formatted with the count as a string argument; for example, a
        // worker with 5 services fills it with "5".
        holder.services.setText(Garnetix.getStr(R.string.services_with_colon, String.valueOf(worker.getServices())));
        holder.category.setText(worker.getPost());
        holder.name.setText(worker.getName());
        // Both branches set the badge's visibility because holders are recycled between workers
        // with and without thumbnails.
        if (worker.getThumb() == null) {
            holder.shortName.setBackground(ColorUtils.createFixedBackground(worker.getID()));
            holder.shortName.setText(createShortName(worker));
            holder.shortName.setVisibility(View.VISIBLE);
        } else {
            holder.shortName.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(worker.getThumb(), holder.icon, Garnetix.getRoundOptions());
        }
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.icon, Garnetix.getRoundOptions());
    }

    private String createShortName(Worker worker) {
        return FormatUtils.getShortName(worker.getName(), 2);
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    /**
     * Keeps the caller's list as given; the item count and binding read it directly.
     */
    public void setWorkers(ArrayList<Worker> workers) {
        this.workers = workers;
        notifyDataSetChanged();
    }

    public class WorkerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView shortName;

        private final ImageView icon;

        private final TextView name;

        private final TextView category;

        private final TextView services;

        WorkerHolder(View v) {
            super(v);
            // The whole card is the click target, and the listener receives getAdapterPosition,
            // which is NO_POSITION while data is changing.
            v.setOnClickListener(this);
            shortName = (TextView)v.findViewById(R.id.worker_short_name);
            icon = (ImageView)v.findViewById(R.id.worker_icon);
            name = (TextView)v.findViewById(R.id.worker_name);
            category = (TextView)v.findViewById(R.id.worker_category);
            services = (TextView)v.findViewById(R.id.services_count);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

}
