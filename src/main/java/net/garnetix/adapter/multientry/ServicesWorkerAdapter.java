/*
 * Shows a drag-sortable list of entries, one row per entry, each showing the name, price and
 * duration of the entry's first service plus a horizontal row of icons for the workers able to
 * perform it. Each row holder owns a nested WorkerIconsAdapter that reads the outer entries list
 * and calls the outer listener, so both adapters work on the same entries and row position.
 * Picking a worker icon reports the row and worker ID through the listener and refreshes the whole
 * list. Once a worker is selected, the shown price comes from servicesWorkers, a map from service
 * ID to a map from worker ID to that worker's Service. Dragging reorders entries in place and
 * calls the listener's onMove.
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
import java.util.HashMap;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.dragadapter.DragSortAdapter;
import net.garnetix.adapter.dragadapter.NoForegroundShadowBuilder;
import net.garnetix.fragment.multientry.MultipleWorkerFragment;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

public class ServicesWorkerAdapter extends DragSortAdapter {
    private final MultipleWorkerFragment.ServiceWorkerClick listener;
    private final ArrayList<Worker> workersList;
    private final Currency currency;
    /**
     * Keyed first by service ID, then by worker ID; it stays null until setServicesWorkers is
     * called, and it is read whenever a row has a selected worker or a row is clicked.
     */
    private HashMap<Integer, HashMap<Integer, Service>> servicesWorkers;
    /**
     * setEntries stores the caller's list itself, and move() reorders that same list, so the
     * caller sees the new order.
     */
    private ArrayList<Entry> entries = new ArrayList<>();

    public ServicesWorkerAdapter(ArrayList<Worker> workersList, RecyclerView recyclerView, MultipleWorkerFragment.ServiceWorkerClick listener, Currency currency) {
        super(recyclerView);
        this.workersList = workersList;
        this.listener = listener;
        this.currency = currency;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_choose_for_services, parent, false);

        return new ViewHolderWorkerChoose(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ViewHolderWorkerChoose h = (ViewHolderWorkerChoose) holder;

        // Only the first service of the entry is shown, and its ID also serves as the row's item
        // ID.
        Entry entry = entries.get(i);
        ArrayList<CategoryService> services = entry.getServices();

        CategoryService service = services.get(0);
        h.serviceName.setText(service.getName());


        // The parent position has to be set before createServiceWorkers, because setWorkers reads
        // entries.get(parentPosition) to find the worker to preselect; in the other order a
        // recycled holder would preselect from the previous row's entry.
        h.workersAdapter.setParentPosition(i);
        h.workersAdapter.createServiceWorkers(service);

        // With no selected worker the category service itself is shown; otherwise the price and
        // time come from the worker-specific Service, e.g. service ID 7 with worker 3 reads
        // servicesWorkers.get(7).get(3).
        if (h.workersAdapter.getSelectedPosition() == -1) {
            setupItem(h, service);
        } else {
            HashMap<Integer, Service> ser = servicesWorkers.get(service.getID());
            setupItem(h, ser.get(entry.getWorkerID()));
        }


        // The row being dragged is hidden so only the drag shadow is seen; every other row is set
        // visible again because holders are recycled.
        holder.itemView.setVisibility(getDraggingId() == service.getID()
                ? View.INVISIBLE
                : View.VISIBLE);
        holder.itemView.postInvalidate();
    }


    /**
     * Chooses between the discounted and plain layout; a CategoryService can be passed here
     * because it is used as a Service.
     */
    private void setupItem(ViewHolderWorkerChoose holder, Service service) {
        if (service.hasDiscount()) {
            setupDiscountService(holder, service);
        } else {
            setupService(holder, service);
        }
    }

    /**
     * Shows the discount price as the current cost and the regular price in the old-price area,
     * e.g. a non-floating service priced 1200 with discount 900 gives cost "900" and old price
     * "1200", each followed by a space and the currency abbreviation. Floating prices are prefixed
     * with the from_ot string.
     */
    private void setupDiscountService(ViewHolderWorkerChoose holder, Service service) {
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
     * Hides the old-price area, which a recycled holder may still show from an earlier discounted
     * row.
     */
    private void setupService(ViewHolderWorkerChoose holder, Service service) {
        String text = (service.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + service.getPrice() :
                String.valueOf(service.getPrice()))
                + " " + currency.getAbbr();
        holder.cost.setText(text);
        holder.time.setText(DateUtil.getUiTime(service.getTime(), true));
        holder.oldPriceArea.setVisibility(View.GONE);
    }


    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void setServicesWorkers(HashMap<Integer, HashMap<Integer, Service>> servicesWorkers) {
        this.servicesWorkers = servicesWorkers;
    }

    /**
     * Does not notify; the caller has to refresh the list after replacing the entries.
     */
    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
    }

    /**
     * Returns the index of the first entry whose first service has this ID; an unknown ID yields
     * 0.
     */
    @Override
    public int getPositionForId(long id) {
        for (Entry entry : entries) {
            if (entry.getServices().get(0).getID() == id)
                return entries.indexOf(entry);
        }
        return 0;
    }

    @Override
    public boolean move(int fromPosition, int toPosition) {
        Entry remove = entries.remove(fromPosition);
        entries.add(toPosition, remove);
        listener.onMove();

        return true;
    }

    /**
     * Uses the first service's ID, the same key that getPositionForId and the dragging check in
     * onBindViewHolder compare against.
     */
    @Override
    public long getItemId(int position) {
        return entries.get(position).getServices().get(0).getID();
    }

    /**
     * Holds one row's views and its own WorkerIconsAdapter; the drag button's long press starts
     * the drag.
     */
    class ViewHolderWorkerChoose extends DragSortAdapter.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private final ImageView dragButton;
        private final RecyclerView workersList;
            private final TextView serviceName;
        private final TextView cost;
        private final TextView time;
        private final RelativeLayout oldPriceArea;
        private final TextView oldPriceText;
        private final WorkerIconsAdapter workersAdapter;

        ViewHolderWorkerChoose(View view, DragSortAdapter adapter) {
            super(adapter, view);
            dragButton = view.findViewById(R.id.drag_button);
            dragButton.setOnLongClickListener(this);

            workersList = view.findViewById(R.id.workers_icons);
            serviceName = view.findViewById(R.id.service_name);
            cost = view.findViewById(R.id.service_cost);
            oldPriceArea = (RelativeLayout) view.findViewById(R.id.old_cost_area);
            oldPriceText = (TextView) view.findViewById(R.id.old_cost);

            // The icons scroll horizontally inside the row, and each row has its own nested
            // adapter instance.
            workersList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            workersList.setItemAnimator(new DefaultItemAnimator());
            workersAdapter = new WorkerIconsAdapter();
            workersList.setAdapter(workersAdapter);

            time = (TextView) view.findViewById(R.id.service_time);
        }

        /**
         * Resolves the worker-specific Service for the selected worker, using key 0 when none is
         * selected, hands it to the listener with the row position, then rebinds every row.
         */
        @Override
        public void onClick(View v) {
            ArrayList<CategoryService> services = entries.get(getAdapterPosition()).getServices();
            HashMap<Integer, Service> serviceHashMap = servicesWorkers.get(services.get(0).getID());
            int selectedWorkerID = workersAdapter.getSelectedWorkerID();
            Service service = serviceHashMap.get(selectedWorkerID);
            listener.onServiceChangeClick(service, getAdapterPosition());
            notifyDataSetChanged();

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
     * Lists the workers who can perform one row's service and tracks which one is selected; it
     * reads the outer entries through parentPosition, so that position must be set before workers
     * are loaded.
     */
    class WorkerIconsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Worker> serviceWorkers;
        /**
         * -1 means no worker is selected. It is reset to -1 whenever the workers are set, so a
         * recycled holder does not keep an earlier row's selection.
         */
        private int selectedPosition = -1;
        private int parentPosition;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_worker_icon, parent, false);
            return new ViewHolderWorkerIcon(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolderWorkerIcon h = (ViewHolderWorkerIcon) holder;
            Worker worker = serviceWorkers.get(position);
            // Binding also moves the selection to the icon of the entry's current worker.
            if (worker.getID() == entries.get(parentPosition).getWorkerID()) {
                selectedPosition = serviceWorkers.indexOf(worker);
            }
            h.workerName.setText(worker.getName());
            setupWorkerIcon(worker, h);
            setupSelectedIcon(position, h);
        }

        /**
         * Builds the worker list from the service's string worker IDs; Integer.valueOf throws on a
         * non-numeric ID, and IDs with no matching worker in workersList are skipped.
         */
        private void createServiceWorkers(CategoryService service) {
            ArrayList<Worker> workerList = new ArrayList<>();
            for (String workerId : service.getWorkerIDs()) {
                Worker worker = GarnetixUtils.findWorkerByID(Integer.valueOf(workerId), workersList);
                if (worker == null)
                    continue;
                workerList.add(worker);
            }
            setWorkers(workerList);
        }

        private void setupWorkerIcon(Worker worker, ViewHolderWorkerIcon h) {
            if (worker.getThumb() == null) {
                h.shortName.setVisibility(View.VISIBLE);
                h.workerIcon.setVisibility(View.GONE);
            } else {
                if (worker.getThumb() == null) {
                    h.shortName.setVisibility(View.VISIBLE);
                    h.workerIcon.setVisibility(View.GONE);
                } else {
                    h.shortName.setVisibility(View.GONE);
                    h.workerIcon.setVisibility(View.VISIBLE);
                }
                // The image is requested only when a thumbnail exists.
                ImageLoader.getInstance().displayImage(worker.getThumb(), h.workerIcon, Garnetix.getRoundOptions());
            }
        }

        /**
         * The selected icon shows its background and the accent text color; the others hide the
         * background but keep its space (INVISIBLE) and use the body text color.
         */
        private void setupSelectedIcon(int position, ViewHolderWorkerIcon h) {
            if (position == selectedPosition) {
                h.background.setVisibility(View.VISIBLE);
                h.workerName.setTextColor(Garnetix.getClr(R.color.theme_accent_2));
            } else {
                h.background.setVisibility(View.INVISIBLE);
                h.workerName.setTextColor(Garnetix.getClr(R.color.body_text_2));
            }
        }

        @Override
        public int getItemCount() {
            return serviceWorkers.size();
        }

        /**
         * Preselects the icon whose worker ID equals the parent entry's worker ID; if none
         * matches, the selection stays -1.
         */
        public void setWorkers(ArrayList<Worker> serviceWorkers) {
            this.serviceWorkers = serviceWorkers;
            selectedPosition = -1;
            for (Worker worker : this.serviceWorkers) {
                if (worker.getID() == entries.get(parentPosition).getWorkerID()) {
                    selectedPosition = this.serviceWorkers.indexOf(worker);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns 0 when nothing is selected, otherwise the ID of the worker at the selected
         * position.
         */
        int getSelectedWorkerID() {
            if (selectedPosition == -1) {
                return 0;
            } else {
                Worker worker = serviceWorkers.get(getSelectedPosition());
                return worker.getID();
            }
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        void setParentPosition(int parentPosition) {
            this.parentPosition = parentPosition;
        }

        class ViewHolderWorkerIcon extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView workerIcon;
            private final TextView workerName;
            private final View background;
            private final TextView shortName;

            ViewHolderWorkerIcon(View view) {
                super(view);
                view.setOnClickListener(this);
                this.background = view.findViewById(R.id.background);
                workerIcon = view.findViewById(R.id.worker_icon);
                workerName = view.findViewById(R.id.worker_name);
                shortName = view.findViewById(R.id.worker_short_name);
            }

            /**
             * Stores the clicked position, reports the parent row and worker ID, then refreshes
             * the outer list. That rebind runs setWorkers again, which recomputes the selection
             * from the entry's worker ID, so the highlight shown afterwards follows what the
             * listener did to the entry.
             */
            @Override
            public void onClick(View view) {
                selectedPosition = getAdapterPosition();
                listener.onServiceWorkerClick(parentPosition, getSelectedWorkerID());
                ServicesWorkerAdapter.this.notifyDataSetChanged();
            }
        }

    }

}
