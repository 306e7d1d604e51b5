/*
 * Lists workers in a RecyclerView, with each row showing a username, a post and a round thumbnail
 * loaded through ImageLoader. setWorkerList swaps in the list and refreshes, and setCheckActivity
 * turns on an entry button in every row. Taps on a row and on its button both reach the same
 * SimpleItemClickListener with the clicked view and the adapter position, so the listener tells
 * them apart by the view.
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

public class AllWorkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Worker> workerList = new ArrayList<>();
    private SimpleItemClickListener listener;
    /**
     * Set only by setCheckActivity; once true it stays true, since no code here resets it.
     */
    private boolean checkActivity;

    public AllWorkersAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.list_item_worker_old,
                        parent,
                        false);
        return new WorkerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        WorkerViewHolder workerHolder = (WorkerViewHolder) holder;

        workerHolder.name.setText(workerList.get(position).getUsername());
        workerHolder.type.setText(workerList.get(position).getPost());

        // Visibility is set on every bind, so a recycled row always matches the current flag.
        workerHolder.imageButton.setVisibility(checkActivity ? View.VISIBLE : View.GONE);

        ImageLoader.getInstance().displayImage(
                workerList.get(position).getThumb(),
                workerHolder.icon,
                Garnetix.getRoundOptions());
    }

    @Override
    public int getItemCount() {
        return workerList.size();
    }

    public void setWorkerList(ArrayList<Worker> workerList) {
        // Keeps the caller's list itself, not a copy; later changes to that list reach the screen
        // only after another notify.
        this.workerList = workerList;
        notifyDataSetChanged();
    }

    /**
     * There is no notify here, so rows already on screen change only when they are next bound.
     */
    public void setCheckActivity() {
        this.checkActivity = true;
    }

    class WorkerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView icon;
        private final TextView name;
        private final TextView type;
        private final ImageView imageButton;

        WorkerViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.worker_icon);
            name = (TextView) itemView.findViewById(R.id.worker_name);
            type = (TextView) itemView.findViewById(R.id.worker_specialization);
            imageButton = (ImageView) itemView.findViewById(R.id.worker_entry_button);

            itemView.setOnClickListener(this);
            imageButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
