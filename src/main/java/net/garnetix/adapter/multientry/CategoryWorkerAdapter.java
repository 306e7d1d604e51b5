/*
 * Shows workers as selectable cards grouped under category headers, building on
 * RecyclerArrayAdapter, which supplies the items list, getItem and isSelected. Each row shows the
 * worker's category and username, plus either a thumbnail or a two-character badge, and its
 * selection state switches the card background, the text colours and the info icon. Header ids
 * come from the category string, so rows with equal categories get the same header id, and each
 * header shows that category. Clicks on a header, a row or a row's info icon all go to the one
 * listener with the adapter position, and the clicked view tells them apart.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Worker;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.FormatUtils;

public class CategoryWorkerAdapter extends RecyclerArrayAdapter<Worker, RecyclerView.ViewHolder> {

    /**
     * Receives every click from both holder types, together with the clicked view and the adapter
     * position.
     */
    private final SimpleItemClickListener listener;

    public CategoryWorkerAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_edit, parent, false);
        return new ViewHolderWorker(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderWorker viewHolder = (ViewHolderWorker) holder;
        // items is the list inherited from RecyclerArrayAdapter, the same one getItem reads.
        Worker worker = items.get(position);
        viewHolder.category.setText(worker.getCategory());
        viewHolder.name.setText(worker.getUsername());

        setupSelection(viewHolder, position);
        setupWorkerIcon(worker, viewHolder);
    }

    /**
     * Both branches set every styled property, because a recycled holder otherwise keeps the look
     * of the worker it showed before.
     */
    private void setupSelection(ViewHolderWorker viewHolder, int position) {
        // Selection is looked up by the worker's ID rather than by the row position.
        boolean selected = isSelected(getItem(position).getID());

        viewHolder.cardView.setBackground(selected
                ? Garnetix.getImage(R.drawable.background_card_selected)
                : Garnetix.getImage(R.drawable.background_card));
        viewHolder.name.setTextColor(Garnetix.getClr(selected ? R.color.white : R.color.body_text_1));
        viewHolder.category.setTextColor(Garnetix.getClr(selected ? R.color.white : R.color.body_text_1));
        viewHolder.infoIcon.setImageResource(selected ? R.drawable.discount_info_checked : R.drawable.discount_info);
    }

    /**
     * With no thumbnail, the badge shows two characters of the username on a background built from
     * the worker ID, and the image view is hidden; otherwise the badge is hidden.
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
        // This runs even when the thumbnail is null, so a recycled row's image view is still
        // handed to the loader for this worker.
        ImageLoader.getInstance().displayImage(worker.getThumb(), holder.workerIcon, Garnetix.getRoundOptions());
    }

    @Override
    public long getHeaderId(int position) {
        // Returns -1 when no item exists at the position.
        if (getItem(position) == null) return -1;
        // Rows whose category strings are equal always get equal ids, because equal strings have
        // equal hash codes.
        return Math.abs(items.get(position).getCategory().hashCode());
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_category, parent, false);
        return new ViewHolderCategory(v);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A header has no data of its own; it shows the category of the worker at the given
        // position.
        Worker worker = getItem(position);
        if (worker == null) return;
        ViewHolderCategory viewHolder = (ViewHolderCategory) holder;
        viewHolder.category.setText(worker.getCategory());
    }

    class ViewHolderCategory extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView category;

        ViewHolderCategory(View v) {
            super(v);
            v.setOnClickListener(this);
            category = (TextView) v.findViewById(R.id.category);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while the row is being removed, and that value is
            // passed on unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    class ViewHolderWorker extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView category;
        private final TextView shortName;
        private final ImageView workerIcon;
        private final ImageView infoIcon;
        private final RelativeLayout cardView;

        ViewHolderWorker(View v) {
            super(v);
            v.setOnClickListener(this);
            infoIcon = (ImageView) v.findViewById(R.id.info_icon);
            // The info icon has its own listener, so a tap on it reaches the listener with the
            // icon as the view, not the row.
            infoIcon.setOnClickListener(this);
            shortName = (TextView) v.findViewById(R.id.worker_short_name);
            workerIcon = (ImageView) v.findViewById(R.id.worker_icon);
            name = (TextView) v.findViewById(R.id.worker_name);
            category = (TextView) v.findViewById(R.id.worker_category);
            cardView = (RelativeLayout) v.findViewById(R.id.card_view);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
