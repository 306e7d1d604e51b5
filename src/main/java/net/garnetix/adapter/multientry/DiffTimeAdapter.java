/*
 * Shows one card for each entry of a MultiEntry and a trailing add-entry row at index allSize().
 * Each card asks the server for the dates open to its single entry, fills a tab bar and a pager of
 * time slots with them, and lets the user jump to a date through a CalendarDialog. A Boolean list
 * parallel to the entries records which cards have their time picker expanded, and it is rebuilt
 * from the model so that entries without a begin time start expanded. setModel must come before
 * any layout, because the item count, the view types and the holder constructors read the model.
 * Add, delete and time choices go to the TimeChooseListener.
 */
package net.garnetix.adapter.multientry;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.EntryWorkerView;
import net.garnetix.dialog.CalendarDialog;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SelectDateListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.model.JournalDay;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.OverviewDay;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.view.JournalTabBar;
import net.garnetix.view.time.ResizableViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class DiffTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final TimeChooseListener listener;
    private MultiEntry model;
    private ArrayList<Worker> workers;
    /**
     * Expanded state per entry index; it is rebuilt by createVisibilityArray whenever the model is
     * set.
     */
    private ArrayList<Boolean> visibilities = new ArrayList<>();
    /**
     * Shared by all holders: it decides which day starts selected, and each dates response
     * overwrites it with the date of that entry's begin time.
     */
    private String date;
    private final FragmentManager fragmentManager;

    public DiffTimeAdapter(TimeChooseListener listener,
                           FragmentManager fragmentManager) {
        this.listener = listener;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        View v;
        // The view type is the layout resource id itself, so it can be inflated directly.
        if (viewType == R.layout.list_item_add_new_entry) {
            v = inflater.inflate(viewType, parent, false);
            holder = new AddEntryHolder(v);
        } else {
            v = inflater.inflate(viewType, parent, false);
            holder = new EntryHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 entries positions 0 to 2 are entry cards and position 3 is the add
        // row.
        return position == model.allSize()
                ? R.layout.list_item_add_new_entry
                : R.layout.list_item_super_time;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EntryHolder) {
            EntryHolder viewHolder = (EntryHolder) holder;
            if (position == model.allSize()) return;
            Entry entry = model.getEntryAt(position);

            viewHolder.workersView.setData(entry, workers);
            setupHeader(viewHolder, position);
            ArrayList<Entry> entries = new ArrayList<>();
            entries.add(entry);

            setupButton(visibilities.get(position), viewHolder, entry.getTimeBegin(), position);
            // A recycled holder that already has days is set up at once for the new entry, before
            // the fresh query below answers.
            if (viewHolder.isInit())
                viewHolder.setupHolder(entries);

            // A new dates request is sent on every bind, including rebinds caused by
            // notifyDataSetChanged.
            viewHolder.queryDates();
        }
    }

    private void setupButton(boolean visibility, EntryHolder viewHolder, long begin, int position) {
        // Delete is hidden on the first card and whenever the entries list has one element. With
        // two entries, only the second card shows it.
        viewHolder.deleteButton.setVisibility(model.getEntries().size() == 1 || position == 0
                ? View.GONE : View.VISIBLE);
        viewHolder.visibilityButton.setText(visibility
                ? R.string.collapse
                : R.string.change_time);
        // An entry with begin time 0 has no toggle; createVisibilityArray starts such entries
        // expanded, so they stay open.
        viewHolder.visibilityButton.setVisibility(begin == 0
                ? View.GONE : View.VISIBLE);
        viewHolder.content.setVisibility(visibility
                ? View.VISIBLE : View.GONE);
    }

    private void setupHeader(EntryHolder viewHolder, int position) {
        // The visit number is 1-based, so position 0 is shown as visit 1.
        viewHolder.visitLabel.setText(Garnetix.getStr(R.string.visit_with_colon, String.valueOf(position + 1)));
    }

    @Override
    public int getItemCount() {
        // The extra row is the add-entry row.
        return model.allSize() + 1;
    }

    public void setModel(MultiEntry model) {
        this.model = model;
        // Rebuilding here keeps the visibilities list the same length as model.allSize().
        createVisibilityArray();
    }

    public void setWorkers(ArrayList<Worker> workers) {
        this.workers = workers;
    }

    /**
     * Rebuilds the states from the model and then collapses one card; position must be below
     * allSize(), or set throws IndexOutOfBoundsException.
     */
    public void buildVisibilityArray(int position) {
        createVisibilityArray();
        visibilities.set(position, false);
    }

    public void createVisibilityArray() {
        visibilities.clear();
        for (int i = 0; i < model.allSize(); i++) {
            Entry entry = model.getEntryAt(i);
            // An entry with no begin time (0) starts expanded and any other entry starts
            // collapsed.
            visibilities.add(entry.getTimeBegin() == 0);
        }
    }

    public void setDate(String date) {
        this.date = date;
    }

    class AddEntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AddEntryHolder(View v) {
            super(v);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onAddClicked(getAdapterPosition());
        }
    }

    class EntryHolder extends RecyclerView.ViewHolder implements SimpleItemClickListener, View.OnClickListener {
        private final EntryWorkerView workersView;
        private final RelativeLayout content;
        private final TextView deleteButton;
        private final TextView emptyMessage;
        private final TextView visibilityButton;
        private final TextView visitLabel;
        private final ResizableViewPager pager;
        private final JournalTabBar tabBar;
        private final ImageView calendarButton;
        private ViewTimePagerAdapter timeAdapter;
        private ArrayList<JournalDay> days = new ArrayList<>();
        private ArrayList<String> dates = new ArrayList<>();
        private OverviewTabBarAdapter adapter;
        private int selectedPosition;

        EntryHolder(View v) {
            super(v);
            visibilityButton = (TextView) v.findViewById(R.id.visibility_button);
            workersView = (EntryWorkerView) v.findViewById(R.id.workers_view);
            // The pager adapter takes the company and discount from the model when the holder is
            // built, so setModel must come first, and a later model change does not reach holders
            // that already exist.
            timeAdapter = new ViewTimePagerAdapter(model.getCompanyID());
            timeAdapter.setDiffTime(true);
            timeAdapter.setDiscountId(model.getDiscountId());
            emptyMessage = (TextView) v.findViewById(R.id.empty_message);
            visitLabel = (TextView) v.findViewById(R.id.visit_label);
            deleteButton = (TextView) v.findViewById(R.id.delete_button);
            calendarButton = (ImageView) v.findViewById(R.id.calendar_button);
            tabBar = (JournalTabBar) v.findViewById(R.id.header);
            pager = (ResizableViewPager) v.findViewById(R.id.schedule_pager);
            content = (RelativeLayout) v.findViewById(R.id.time_content);

            timeAdapter.setTimeChooseListener(listener);
            pager.addOnPageChangeListener(new InternalViewPagerListener());
            pager.setAdapter(timeAdapter);
            adapter = new OverviewTabBarAdapter(this);
            tabBar.setAdapter(adapter);

            calendarButton.setOnClickListener(this);
            visibilityButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        private void queryDates() {
            ArrayList<Entry> oneEntry = new ArrayList<>();
            // The request covers only this holder's entry, so each card loads its own dates.
            oneEntry.add(model.getEntryAt(getAdapterPosition()));
            new MultiPartQuery(Queries.getMultiDates(), createDatesCallback(oneEntry),
                    POST.chooseDateParams(oneEntry, model.getCompanyID(), model.getDiscountId()),
                    dates.isEmpty() ? itemView : null)
                    .execute();
        }

        public boolean isInit() {
            return !days.isEmpty();
        }

        private HttpResponseListener createDatesCallback(ArrayList<Entry> oneEntry) {
            return new HttpResponseListener() {
                @Override
                public void onAnswerReceived(JSONObject response) throws JSONException {
                    JSONArray jsonDates = new JSONArray(response.getJSONArray("data"));
                    // A response for an entry this holder no longer shows is ignored.
                    if (getAdapterPosition() != -1
                            && model.getEntryAt(getAdapterPosition()) != oneEntry.get(0)) return;
                    // Fresh lists are used so that readDates appends to empty lists rather than to
                    // the previous entry's days.
                    days = new ArrayList<>();
                    dates = new ArrayList<>();
                    Entry entry = model.getEntryAt(getAdapterPosition());
                    if (getAdapterPosition() == -1) return;
                    if (entry == null) return;
                    // Setting the shared date to this entry's begin day lets readDates pick that
                    // day as selectedPosition.
                    date = DateUtil.createDate(model.getEntryAt(getAdapterPosition()).getTimeBegin());
                    readDates(jsonDates);
                    // The pager is filled only if the card is expanded; a collapsed card keeps its
                    // parsed days and is set up on a later bind.
                    setupVisibility(jsonDates, oneEntry);
                }

                @Override
                public void onError(String error, int errorCode) {
                    // Only positive error codes change the card; any other code leaves it
                    // unchanged.
                    if (errorCode > 0) {
                        emptyMessage.setVisibility(View.VISIBLE);
                        emptyMessage.setText(error);
                        content.setVisibility(View.GONE);
                    }
                }
            };
        }

        private void setupVisibility(JSONArray jsonDates, ArrayList<Entry> oneEntry) {
            // The state is read by the holder's current position, which assumes that position is
            // still valid when the response arrives.
            if (visibilities.get(getAdapterPosition())) {
                if (jsonDates.size() == 0) {
                    emptyMessage.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                } else {
                    content.setVisibility(View.VISIBLE);
                    emptyMessage.setVisibility(View.GONE);
                    setupHolder(oneEntry);
                }
            }
        }


        /**
         * The order of the server array sets the order of the tabs and pages. If no day matches
         * the shared date, selectedPosition keeps its earlier value, which starts at 0.
         */
        private void readDates(JSONArray datesArray) {
            for (int i = 0; i < datesArray.size(); i++) {
                JSON jsonObject = datesArray.getJSONObject(i);
                readDatesWithTimeOfDay(jsonObject, i);
            }
        }

        private void readDatesWithTimeOfDay(JSON datesArray, int position) {
            Calendar calendar = Calendar.getInstance();
            if (itemView == null) return;
            String date = datesArray.getString("day");
            if (DiffTimeAdapter.this.date != null && date.equals(DiffTimeAdapter.this.date))
                selectedPosition = position;
            dates.add(date);
            calendar.setTimeInMillis(DateUtil.getMillis(date));
            // Each day also carries the response's "writable" object for the tab bar.
            days.add(new OverviewDay(calendar, datesArray.getJSONObject("writable")));
        }

        private void readSimpleDates(String datesArray, int position) {
            Calendar calendar = Calendar.getInstance();
            if (itemView == null) return;
            String day = datesArray;
            if (DiffTimeAdapter.this.date != null && day.equals(DiffTimeAdapter.this.date))
                selectedPosition = position;
            dates.add(day);
            calendar.setTimeInMillis(DateUtil.getMillis(day));
            days.add(new JournalDay(calendar));
        }


        private void setupHolder(ArrayList<Entry> oneEntry) {
            // Tabs and pages are filled before setCurrentItem, so the selected index has a page to
            // land on.
            adapter.setTabDays(days);
            timeAdapter.setData(days, oneEntry, getAdapterPosition());
            pager.setCurrentItem(selectedPosition);
            itemView.findViewById(R.id.super_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClick(View v, int position) {
            // A tab tap moves the pager without animation and records the index for later setups.
            selectedPosition = position;
            pager.setCurrentItem(position, false);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.time_header)
                listener.onHeaderClicked(getAdapterPosition());
            if (v.getId() == R.id.delete_button)
                listener.onDeleteClicked(getAdapterPosition());
            if (v.getId() == R.id.visibility_button) {
                // The state is flipped, then every row is rebound, so setupButton refreshes this
                // card's label and content and the card queries its dates again.
                visibilities.set(getAdapterPosition(), !visibilities.get(getAdapterPosition()));
                notifyDataSetChanged();
            }
            if (v.getId() == R.id.calendar_button)
                setupDialogFragment();
        }

        private void setupDialogFragment() {
            CalendarDialog dialog = new CalendarDialog();
            Bundle bundle = new Bundle();
            dialog.setDateSelectedListener(createDateListener());
            // The dialog receives the same date strings as the tabs, under the key "date".
            bundle.putStringArrayList("date", dates);
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, CalendarDialog.class.getSimpleName());
        }

        private SelectDateListener createDateListener() {
            // The chosen day is formatted like the entries in dates so that indexOf finds its
            // page.
            return selected -> pager.setCurrentItem(dates.indexOf(DateUtil.createDate(selected)));
        }

        private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The tab bar follows the pager while it is dragged and settles on the selected
                // page.
                tabBar.scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabBar.setSelectedPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        }
    }

}
