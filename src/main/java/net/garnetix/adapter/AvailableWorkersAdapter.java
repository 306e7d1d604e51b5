/*
 * Lists the workers free for a service on a chosen date. Each row shows the service price and
 * duration, the worker's round photo and name, and a MultiEntryTimeView of available slots.
 * setWorkerTimes supplies the rows and the currency and refreshes; setCheckedDate and
 * setDiscountId only store values that are read on the next bind. When a slot is picked in a row,
 * the internal TimeChooseListener turns the row position into that row's worker ID and Service,
 * and passes them with the date and time to the SingleTimeChooseListener.
 */
package net.garnetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SingleTimeChooseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Currency;
import net.garnetix.model.Service;
import net.garnetix.model.WorkerTime;
import net.garnetix.util.DateUtil;
import net.garnetix.view.time.MultiEntryTimeView;

public class AvailableWorkersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<WorkerTime> workerTimes = new ArrayList<>();
    private final SingleTimeChooseListener timeSelectListener;
    /**
     * Handed to every row's time view on bind; changing it does not refresh rows already shown.
     */
    private int discountId;
    private String checkedDate;
    private Currency currency;

    AvailableWorkersAdapter(SingleTimeChooseListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    /**
     * A new callback is made for each bind. Only the time choice is forwarded; add, delete and
     * header clicks do nothing.
     */
    private TimeChooseListener createInternalCallback() {
        return new TimeChooseListener() {
            @Override
            public void onTimeChoose(String date, String time, int position) {
                // position is the value the time view got from setAdapterPosition at bind and
                // indexes workerTimes here, so it must still be in range of the current list.
                timeSelectListener.onTimeChoose(
                        date,
                        time,
                        workerTimes.get(position).getWorkerID(),
                        workerTimes.get(position).getService());
            }

            @Override
            public void onAddClicked(int position) {

            }

            @Override
            public void onDeleteClicked(int position) {

            }

            @Override
            public void onHeaderClicked(int position) {

            }
        };
    }

    /**
     * Only stored; rows get the date through setDate on their next bind, so calling this before
     * setWorkerTimes lets that refresh pick it up.
     */
    public void setCheckedDate(String checkedDate) {
        this.checkedDate = checkedDate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.list_item_worker_with_time,
                        parent,
                        false);
        return new ViewHolderAvailableWorker(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolderAvailableWorker viewHolder = (ViewHolderAvailableWorker) holder;
        WorkerTime workerTime = workerTimes.get(position);
        setupHeader(workerTime, viewHolder, position);

    }

    /**
     * Fills the whole row, not just a header. Price and duration come first, then photo and name.
     * The time view then gets its position, date and diff flag before parseDates reads the
     * available times, and gets its listener and discount id after that.
     */
    private void setupHeader(WorkerTime workerTime, ViewHolderAvailableWorker viewHolder, int position) {
        setupItem(viewHolder, workerTime.getService());

        ImageLoader.getInstance().displayImage(
                workerTime.getImage(),
                viewHolder.workerIcon,
                Garnetix.getRoundOptions());
        viewHolder.workerName.setText(workerTime.getWorkerName());
        viewHolder.timeView.setAdapterPosition(position);
        viewHolder.timeView.setDate(checkedDate);
        viewHolder.timeView.setDiffTime(true);
        viewHolder.timeView.parseDates(workerTime.getAvailableTime());
        viewHolder.timeView.setTimeChooseListener(createInternalCallback());
        viewHolder.timeView.setDiscountId(discountId);
    }

    private void setupItem(ViewHolderAvailableWorker viewHolder, Service service) {
        // A discounted service shows the discount price as the cost and shows the old price area;
        // otherwise only the regular price is shown and that area is hidden.
        if (service.hasDiscount()) {
            setupDiscountService(viewHolder, service);
        } else {
            setupService(viewHolder, service);
        }
    }

    private void setupDiscountService(ViewHolderAvailableWorker viewHolder, Service service) {
        viewHolder.time.setText(DateUtil.getUiTime(service.getTime(), true));
        // The text is the from_ot string and a space when the price floats, then the price, a
        // space and the currency abbreviation: a fixed discount price of 900 gives 900, a space,
        // then the abbreviation. currency has to be set by setWorkerTimes before any row binds.
        viewHolder.cost.setText(new StringBuilder()
                .append(service.isFloating() ?
                        Garnetix.getStr(R.string.from_ot) + " " + service.getDiscountPrice()
                        :
                        service.getDiscountPrice())
                .append(" ")
                .append(currency.getAbbr())
                .toString());

        viewHolder.oldPriceText.setText(new StringBuilder()
                .append(service.isFloating() ?
                        Garnetix.getStr(R.string.from_ot) + " " + service.getPrice()
                        :
                        service.getPrice())
                .append(" ")
                .append(currency.getAbbr())
                .toString());
        viewHolder.oldPriceArea.setVisibility(View.VISIBLE);
    }

    private void setupService(ViewHolderAvailableWorker viewHolder, Service service) {
        viewHolder.cost.setText(new StringBuilder()
                .append(service.isFloating() ?
                        Garnetix.getStr(R.string.from_ot) + " " + service.getPrice()
                        :
                        service.getPrice())
                .append(" ")
                .append(currency.getAbbr())
                .toString());
        viewHolder.time.setText(DateUtil.getUiTime(service.getTime(), true));
        // Hidden explicitly so that a rebound row which showed a discount before does not keep the
        // old price area.
        viewHolder.oldPriceArea.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return workerTimes.size();
    }

    /**
     * currency is stored before the refresh because every price text reads its abbreviation; the
     * list is kept by reference, not copied.
     */
    void setWorkerTimes(ArrayList<WorkerTime> workerTimes, Currency currency) {
        this.currency = currency;
        this.workerTimes = workerTimes;
        notifyDataSetChanged();
    }

    /**
     * Only stored; each row picks it up on its next bind.
     */
    void setDiscountId(int discountId) {
        this.discountId = discountId;
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position and inflates a new holder for each distinct row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class ViewHolderAvailableWorker extends RecyclerView.ViewHolder  {

        private final TextView cost;
        private final TextView time;
        private final RelativeLayout oldPriceArea;
        private final TextView oldPriceText;
        private final ImageView workerIcon;
        private final TextView workerName;
        private final MultiEntryTimeView timeView;

        ViewHolderAvailableWorker(View itemView) {
            super(itemView);

            cost = (TextView) itemView.findViewById(R.id.service_cost);
            time = (TextView) itemView.findViewById(R.id.service_time);
            oldPriceArea = (RelativeLayout) itemView.findViewById(R.id.old_cost_area);
            oldPriceText = (TextView) itemView.findViewById(R.id.old_cost);
            workerIcon = (ImageView) itemView.findViewById(R.id.worker_icon);
            workerName = (TextView) itemView.findViewById(R.id.worker_name);
            timeView = (MultiEntryTimeView) itemView.findViewById(R.id.time_view);
        }
    }
}
