/*
 * Lists the workers who offer a service, each row showing a name, initials or thumbnail, the
 * service cost and time, and a floating marker. workers and workerServices are parallel lists read
 * at the same position; setModels replaces them together and clear empties them. The row whose
 * worker ID equals checkedWorkerID gets an accent background and white text, and
 * setCheckedWorkerID rebinds all rows to move the highlight. Row taps go to the
 * SimpleItemClickListener with the position.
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
import net.garnetix.model.CategoryService;
import net.garnetix.model.Worker;
import net.garnetix.util.FormatUtils;

public class ServiceWorkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SimpleItemClickListener listener;
    /**
     * Parallel to workerServices: index i of each list describes the same row.
     */
    private ArrayList<Worker> workers;
    private ArrayList<CategoryService> workerServices;
    /**
     * Holds 0 until setCheckedWorkerID is called.
     */
    private int checkedWorkerID;

    public ServiceWorkersAdapter(SimpleItemClickListener listener) {
        this.workers = new ArrayList<>();
        this.workerServices = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderService(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choose_service_worker, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Worker worker = workers.get(position);
        // The row count comes from workers, so workerServices must hold at least as many entries
        // or this lookup throws IndexOutOfBoundsException.
        CategoryService service = workerServices.get(position);
        ViewHolderService viewHolder = (ViewHolderService) holder;

        setupWorkerIcon(worker, viewHolder);

        // Background and text colours are recomputed on every bind so a recycled row drops the
        // highlight when another worker is checked.
        holder.itemView.setBackgroundColor(getBackgroundColor(worker));

        viewHolder.workerName.setText(worker.getUsername());
        // Initials are set even when a thumbnail is shown, so they are ready if the row is rebound
        // for a worker without one.
        viewHolder.shortName.setText(FormatUtils.getShortName(worker.getUsername(), 2));
        viewHolder.floating.setVisibility(service.isFloating() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.cost.setText(String.valueOf(service.getCost()));
        viewHolder.time.setText(service.getTimeString());

        viewHolder.cost.setTextColor(getSecondaryTextColor(worker));
        viewHolder.time.setTextColor(getSecondaryTextColor(worker));
        viewHolder.workerName.setTextColor(getMainTextColor(worker));
    }

    private int getBackgroundColor(Worker worker) {
        // The checked row gets theme_accent_2 behind it and white text from the two colour helpers
        // below, keeping the text readable on the accent.
        return worker.getID() == checkedWorkerID ? Garnetix.getClr(R.color.theme_accent_2) : Garnetix.getClr(R.color.white);
    }

    private int getMainTextColor(Worker worker) {
        return worker.getID() == checkedWorkerID ? Garnetix.getClr(R.color.white) : Garnetix.getClr(R.color.body_text_1);
    }

    public int getSecondaryTextColor(Worker worker) {
        return worker.getID() == checkedWorkerID ? Garnetix.getClr(R.color.white) : Garnetix.getClr(R.color.body_text_2);
    }

    public void setCheckedWorkerID(int checkedWorkerID) {
        this.checkedWorkerID = checkedWorkerID;
        notifyDataSetChanged();
    }

    private void setupWorkerIcon(Worker worker, ViewHolderService viewHolder) {
        // With no thumbnail, the initials replace the image and no load is started.
        if (worker.getThumb() == null) {
            viewHolder.shortName.setVisibility(View.VISIBLE);
            viewHolder.workerIcon.setVisibility(View.GONE);
            return;
        }

        if (worker.getThumb() == null) {
            viewHolder.shortName.setVisibility(View.VISIBLE);
            viewHolder.workerIcon.setVisibility(View.GONE);
        } else {
            viewHolder.shortName.setVisibility(View.GONE);
            viewHolder.workerIcon.setVisibility(View.VISIBLE);
        }

        // Universal Image Loader loads the thumbnail asynchronously into the ImageView using the
        // round display options from Garnetix.
        ImageLoader.getInstance().displayImage(worker.getThumb(), viewHolder.workerIcon, Garnetix.getRoundOptions());
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    public void setModels(ArrayList<Worker> workers, ArrayList<CategoryService> services) {
        // Both lists are copied, so later changes to the caller's lists do not alter the rows
        // until setModels runs again.
        this.workers = new ArrayList<>(workers);
        this.workerServices = new ArrayList<>(services);
        notifyDataSetChanged();
    }

    public void clear() {
        // The RecyclerView is notified so it drops the old item count at once.
        this.workers = new ArrayList<>();
        this.workerServices = new ArrayList<>();
        notifyDataSetChanged();
    }

    class ViewHolderService extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView time;
        private final TextView cost;
        private final TextView workerName;
        private final TextView shortName;
        private final TextView floating;
        private final ImageView workerIcon;

        ViewHolderService(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            time = itemView.findViewById(R.id.duration_text);
            cost = itemView.findViewById(R.id.cost_text);
            floating = itemView.findViewById(R.id.floating);
            workerIcon = itemView.findViewById(R.id.worker_icon);
            workerName = itemView.findViewById(R.id.worker_name);
            shortName = itemView.findViewById(R.id.worker_short_name);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as getAdapterPosition returns it, which is
            // RecyclerView.NO_POSITION if the holder has no bound position at tap time.
            listener.onItemClick(view, getAdapterPosition());
        }
    }
}
