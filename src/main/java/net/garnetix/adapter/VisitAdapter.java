/*
 * Lists visits as cards with a round shop icon, name and full address. Taps on a card's close
 * button and review button become calls on the VisitFragment listener. setVisits replaces the
 * whole list and redraws every item. The review button's label and the callback it fires both
 * depend on whether the visit already has a review, so binding and click handling read the same
 * flag.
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
import net.garnetix.fragment.VisitFragment;
import net.garnetix.listener.AnimateFirstDisplayListener;
import net.garnetix.model.Visit;

public class VisitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final VisitFragment.OnItemClickListener listener;

    private ArrayList<Visit> visits = new ArrayList<>();

    public VisitAdapter(VisitFragment.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the caller's list as given and refreshes all rows; clicks look up visits in this same
     * list.
     */
    public void setVisits(ArrayList<Visit> visits) {
        this.visits = visits;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_visit, parent, false);
        return new ViewHolderVisit(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolderVisit h = (ViewHolderVisit)holder;
        // Universal Image Loader fills the recycled ImageView asynchronously with round options,
        // and a new first-display listener is made for each bind.
        ImageLoader.getInstance().displayImage(visits.get(position).getIcon(), h.beautyShopIcon, Garnetix.getRoundOptions(), new AnimateFirstDisplayListener());
        h.beautyShopName.setText(visits.get(position).getName());
        h.beautyShopAddress.setText(visits.get(position).getFullAddress());
        // Example: a visit that has a review shows its_ok and a tap calls allOk; a visit without
        // one shows add_review and a tap calls addReview.
        if (visits.get(position).isWithReview()) {
            h.addReviewButton.setText(Garnetix.getStr(R.string.its_ok));
        } else {
            h.addReviewButton.setText(Garnetix.getStr(R.string.add_review));
        }
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    /**
     * Only the close and review buttons get click listeners; taps elsewhere on the card are not
     * handled.
     */
    class ViewHolderVisit extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView closeButton;

        private final TextView beautyShopAddress;

        private final TextView addReviewButton;

        private final ImageView beautyShopIcon;

        private final TextView beautyShopName;

        ViewHolderVisit(View v) {
            super(v);

            closeButton = (ImageView)v.findViewById(R.id.close_button);
            closeButton.setOnClickListener(this);

            beautyShopAddress = (TextView)v.findViewById(R.id.beauty_shop_address);

            addReviewButton = (TextView)v.findViewById(R.id.add_review_button);
            addReviewButton.setOnClickListener(this);

            beautyShopIcon = (ImageView)v.findViewById(R.id.beauty_shop_icon);
            beautyShopName = (TextView)v.findViewById(R.id.beauty_shop_name);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Can be NO_POSITION (-1) while the data is changing. In that case the click is
            // ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (id == R.id.close_button) {
                listener.onCloseListener(v, position);
            } else if (id == R.id.add_review_button) {
                // Reads the flag from the data at tap time rather than from the label, so the
                // callback matches the data even if the row has not been rebound.
                if (visits.get(position).isWithReview()) {
                    listener.allOk(v, position);
                } else {
                    listener.addReview(v, position);
                }
            }
        }
    }

}
