/*
 * Shows a drag-sortable list of entries, one row per worker, with the worker's name, category and
 * avatar and a nested vertical list of the services chosen for that entry, each with price and
 * duration. Row IDs are worker IDs, so dragging, getPositionForId and the hidden-while-dragging
 * check all key on the entry's worker. The row button reports the worker ID and row position
 * through onServicesClick. Tapping a service in the nested list reports that service, its index
 * and the entry's row position through onServiceChangeClick. Moving a row reorders entries in
 * place and calls onMove.
 */
package net.garnetix.adapter.multientry;

import android.graphics.Point;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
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
import net.garnetix.adapter.dragadapter.DragSortAdapter;
import net.garnetix.adapter.dragadapter.NoForegroundShadowBuilder;
import net.garnetix.fragment.multientry.MultipleServiceFragment;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.FormatUtils;

public class WorkersServicesAdapter extends DragSortAdapter {
    private final MultipleServiceFragment.ServicesClickListener serviceClick;
    private final Currency currency;
    /**
     * Workers used to look up names and avatars; the constructor fills it from its services
     * argument.
     */
    private ArrayList<Worker> workers = new ArrayList<>();
    private ArrayList<Entry> entries = new ArrayList<>();

    public WorkersServicesAdapter(ArrayList<Worker> services, MultipleServiceFragment.ServicesClickListener serviceClick, RecyclerView v, Currency currency) {
        super(v);
        this.currency = currency;
        workers = services;
        this.serviceClick = serviceClick;
    }


    @Override
    public ViewHolderServiceChoose onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_worker_services, parent, false);
        return new ViewHolderServiceChoose(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        Entry entry = entries.get(i);
        ViewHolderServiceChoose h = (ViewHolderServiceChoose) holder;

        // The worker views are filled only when the entry's worker ID is found in workers.
        Worker match = GarnetixUtils.findWorkerByID(entry.getWorkerID(), workers);
        if (match != null) {
            h.workerName.setText(match.getName());
            h.workerCategory.setText(match.getCategory());
            setupWorkerIcon(match, h);
        }

        // The nested adapter takes the entry's own services list, and the entry position it keeps
        // is read only when a service is clicked.
        h.adapter.setServices(entry.getServices());
        h.adapter.setEntryPosition(i);
        // An empty service list shows the choose-service label, otherwise the change-choice label.
        h.serviceButton.setText(entry.getServices().isEmpty() ? Garnetix.getStr(R.string.to_choose_service) :
                Garnetix.getStr(R.string.change_choice));

        // The dragged row is hidden so only its shadow shows; other rows are set visible again
        // because holders are recycled.
        holder.itemView.setVisibility(getDraggingId() == entry.getWorkerID()
                ? View.INVISIBLE
                : View.VISIBLE);
        holder.itemView.postInvalidate();

    }

    /**
     * Without a thumbnail, a short text label derived from the username is shown on a background
     * built from the worker ID; with one, the image view is shown instead. displayImage is called
     * in both branches.
     */
    private void setupWorkerIcon(Worker worker, ViewHolderServiceChoose h) {
        if (worker.getThumb() == null) {
            h.shortName.setVisibility(View.VISIBLE);
            h.workerIcon.setVisibility(View.GONE);
            h.shortName.setText(FormatUtils.getShortName(worker.getUsername(), 2));
            h.shortName.setBackground(ColorUtils.createFixedBackground(worker.getID()));
        } else {
            h.shortName.setVisibility(View.GONE);
            h.workerIcon.setVisibility(View.VISIBLE);
        }
        ImageLoader.getInstance().displayImage(worker.getThumb(), h.workerIcon, Garnetix.getRoundOptions());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }


    /**
     * Returns the index of the first entry with this worker ID, or 0 when none has it.
     */
    @Override
    public int getPositionForId(long id) {
        for (Entry entry : entries) {
            if (entry.getWorkerID() == id)
                return entries.indexOf(entry);
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).getWorkerID();
    }

    /**
     * Removing and then inserting shifts the rows between, e.g. moving 2 to 0 in [A, B, C] gives
     * [C, A, B]; the reordered list is the one passed to setEntries.
     */
    @Override
    public boolean move(int fromPosition, int toPosition) {
        Entry remove = entries.remove(fromPosition);
        entries.add(toPosition, remove);
        serviceClick.onMove();

        return true;
    }

    /**
     * Keeps the given list itself rather than a copy, so move() also changes the caller's list;
     * the view refreshes right away.
     */
    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    /**
     * Sends the button's clicks to onClick, and a long press on the drag button starts dragging.
     */
    class ViewHolderServiceChoose extends DragSortAdapter.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private final ImageView workerIcon;
        private final TextView workerName;
        private final TextView workerCategory;
        private final TextView shortName;
        private final RecyclerView servicesList;
        private final ServicesAdapter adapter;
        private final TextView serviceButton;
        private final ImageView dragButton;

        ViewHolderServiceChoose(WorkersServicesAdapter parentAdapter, View view) {
            super(parentAdapter, view);

            dragButton = view.findViewById(R.id.drag_button);
            workerIcon = view.findViewById(R.id.worker_icon);
            workerName = view.findViewById(R.id.worker_name);
            workerCategory = view.findViewById(R.id.worker_category);
            shortName = view.findViewById(R.id.worker_short_name);
            servicesList = view.findViewById(R.id.services_list);

            adapter = new ServicesAdapter();
            servicesList.setAdapter(adapter);
            servicesList.setLayoutManager(new LinearLayoutManager(view.getContext()));
            servicesList.setItemAnimator(new DefaultItemAnimator());

            serviceButton = view.findViewById(R.id.change_button);
            serviceButton.setOnClickListener(this);

            dragButton.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Reports the row's worker ID along with its current adapter position.
            serviceClick.onServicesClick(entries.get(getAdapterPosition()).getWorkerID(), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            startDrag();
            return true;
        }

        @Override
        public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
            return new NoForegroundShadowBuilder(itemView, touchPoint);
        }
    }

    /**
     * Lists the services of one entry, using the outer currency and serviceClick; entryPosition
     * tells the click handler which outer row these services belong to.
     */
    public class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<CategoryService> services = new ArrayList<>();
        private int entryPosition;

        /**
         * Holds the entry's list itself and refreshes at once.
         */
        public void setServices(ArrayList<CategoryService> services) {
            this.services = services;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_service_simple, parent, false);
            return new ViewHolderService(inflate);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolderService h = (ViewHolderService) holder;
            Service service = services.get(position);
            h.serviceName.setText(service.getName());

            setupItem(h, service);

            holder.itemView.setVisibility(getDraggingId() == services.get(position).getID()
                    ? View.INVISIBLE
                    : View.VISIBLE);
        }


        /**
         * Discounted services show two prices, the others one.
         */
        private void setupItem(ViewHolderService holder, Service service) {
            if (service.hasDiscount()) {
                setupDiscountService(holder, service);
            } else {
                setupService(holder, service);
            }
        }

        /**
         * The current cost is the discount price and the old-price area shows the regular price,
         * e.g. a floating service priced 1200 with discount 900 shows the from_ot string, then
         * 900, then the currency abbreviation, with the same form for 1200 in the old-price area.
         */
        private void setupDiscountService(ViewHolderService holder, Service service) {
            holder.time.setText(DateUtil.getUiTime(service.getTime(), true));
            String text =
                    (service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getDiscountPrice() :
                            String.valueOf(service.getDiscountPrice()))
                            + " " + currency.getAbbr();
            holder.cost.setText(text);

            String oldPrice =
                    (service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getPrice() :
                            String.valueOf(service.getPrice()))
                            + " " + currency.getAbbr();
            holder.oldPriceText.setText(oldPrice);
            holder.oldPriceArea.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the old-price area so a recycled holder does not keep a discount line.
         */
        private void setupService(ViewHolderService holder, Service service) {
            String text = (service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getPrice() :
                    String.valueOf(service.getPrice()))
                    + " " + currency.getAbbr();
            holder.cost.setText(text);
            holder.time.setText(DateUtil.getUiTime(service.getTime(), true));

            holder.oldPriceArea.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return services.size();
        }

        /**
         * The click handler is registered on the whole item view.
         */
        class ViewHolderService extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView serviceName;
            private final TextView cost;
            private final TextView time;
            private final RelativeLayout oldPriceArea;
            private final TextView oldPriceText;

            ViewHolderService(View inflate) {
                super(inflate);
                serviceName = (TextView) inflate.findViewById(R.id.service_name);
                cost = (TextView) inflate.findViewById(R.id.service_cost);
                oldPriceArea = (RelativeLayout) inflate.findViewById(R.id.old_cost_area);
                oldPriceText = (TextView) inflate.findViewById(R.id.old_cost);
                time = (TextView) inflate.findViewById(R.id.service_time);
                inflate.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Passes the clicked service, its index within this entry's list and the entry's
                // row in the outer list.
                serviceClick.onServiceChangeClick(services.get(getAdapterPosition()), getAdapterPosition(), entryPosition);
            }
        }

        @Override
        public long getItemId(int position) {
            // Item IDs here are service IDs.
            return services.get(position).getID();
        }

        public void setEntryPosition(int entryPosition) {
            this.entryPosition = entryPosition;
        }
    }
}
