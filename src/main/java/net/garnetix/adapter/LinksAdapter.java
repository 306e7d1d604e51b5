/*
 * Lists Link items as image-only rows, each showing the link's image resource, and reports row
 * taps to the SimpleItemClickListener with the tapped position. setLinks replaces the list and
 * refreshes all rows.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Link;

public class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final SimpleItemClickListener listener;

    public LinksAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stays null until setLinks runs, so setLinks is expected before the RecyclerView first asks
     * for the item count.
     */
    private ArrayList<Link> links;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_link, parent, false);
        return new ViewHolderLink(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderLink viewHolderLink = (ViewHolderLink) holder;
        Link link = links.get(position);
        viewHolderLink.image.setImageResource(link.getImageID());
    }

    public void setLinks(ArrayList<Link> links) {
        // Holds the caller's list itself, not a copy.
        this.links = links;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return links.size();
    }


    class ViewHolderLink extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView image;

        ViewHolderLink(View itemView) {
            super(itemView);
            // The whole row is the click target; the image view gets no handler of its own.
            itemView.setOnClickListener(this);
            this.image = (ImageView) itemView.findViewById(R.id.image);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
