/*
 * Lists workers next to the price and duration of a service, using two parallel lists matched by
 * position. setData replaces both lists and the currency together, then redraws. Row taps go to a
 * SimpleItemClickListener with the adapter position.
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
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;

public class WorkerServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Worker> workers = new ArrayList<>();

    private ArrayList<CategoryService> services = new ArrayList<>();

    private final SimpleItemClickListener listener;

    private Currency currency;

    public WorkerServicesAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_worker_service, parent, false);
        return new WorkerHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WorkerHolder h = (WorkerHolder)holder;
        ImageLoader.getInstance().displayImage(workers.get(position).getThumb(), h.icon, Garnetix.getRoundOptions());
        h.name.setText(workers.get(position).getName());
        // services is read at the same position as workers, so it must hold at least as many
        // entries. The cost is the price followed by the abbreviation, for example "500" and then
        // the currency abbreviation.
        h.cost.setText(services.get(position).getPrice() + " " + currency.getAbbr());
        h.post.setText(workers.get(position).getPost());
        h.time.setText(DateUtil.getUiTime(services.get(position).getTime(), true));
    }

    @Override
    public int getItemCount() {
        // The row count comes from workers alone.
        return workers.size();
    }

    /**
     * Setting the currency here keeps it in step with the data, since every bound row appends its
     * abbreviation.
     */
    public void setData(ArrayList<CategoryService> serv, ArrayList<Worker> work, Currency currency) {
        services = serv;
        workers = work;
        this.currency = currency;
        notifyDataSetChanged();
    }

    class WorkerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView icon;

        private final TextView time;

        private final TextView cost;

        private final TextView post;

        private final TextView name;

        WorkerHolder(View v) {
            super(v);
            icon = (ImageView)v.findViewById(R.id.worker_icon);
            time = (TextView)v.findViewById(R.id.time);
            cost = (TextView)v.findViewById(R.id.cost);
            post = (TextView)v.findViewById(R.id.worker_specialization);
            name = (TextView)v.findViewById(R.id.worker_name);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
