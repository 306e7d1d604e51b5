/*
 * Shows a simple strip of workers, each as a round thumbnail with its username, and handles no
 * clicks. The list arrives only through the package-private setWorkerList, so another class in
 * this package must fill it.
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
import net.garnetix.model.Worker;

public class WorkersIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Worker> workerList = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_simple_worker, parent, false);
        return new WorkerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WorkerViewHolder w = (WorkerViewHolder)holder;
        // Uses getUsername, whereas the other worker adapters here show getName.
        w.name.setText(workerList.get(position).getUsername());
        ImageLoader.getInstance().displayImage(workerList.get(position).getThumb(), w.icon, Garnetix.getRoundOptions());
    }


    @Override
    public int getItemCount() {
        return workerList.size();
    }


    /**
     * Stores the list as given and redraws every item; until this is called, the empty default
     * list shows nothing.
     */
    void setWorkerList(ArrayList<Worker> workerList) {
        this.workerList = workerList;
        notifyDataSetChanged();
    }

    class WorkerViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;

        private final TextView name;

        WorkerViewHolder(View v) {
            super(v);
            icon = (ImageView)v.findViewById(R.id.worker_icon);
            name = (TextView)v.findViewById(R.id.worker_name);
        }
    }

}
