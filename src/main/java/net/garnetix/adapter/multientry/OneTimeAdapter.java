/*
 * Lists one time picker card per visit, followed by a final row that adds a visit. Each card asks
 * the server for the dates it can offer, builds the day tabs and a swipeable time pager from the
 * answer, and keeps the tab bar and the pager on the same day. A calendar dialog can jump to any
 * returned date. Header, delete and add taps go to the TimeChooseListener, which owns the changes
 * to the model.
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
import net.garnetix.model.JournalDay;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.OverviewDay;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.view.JournalTabBar;
import net.garnetix.view.time.ResizableViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for choosing visit times. It contains two different holders:
 * - TimePickerHolder for every visit, {@link TimePickerHolder#onClick(View)}
 * - AddEntryHolder as the last item, {@link AddEntryHolder#onClick(View)}
 */

public class OneTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives header, delete and add clicks, and is also handed to each card's time pager.
     */
    private final TimeChooseListener listener;
    /**
     * Starts empty, so before setModel the list shows only the add row.
     */
    private ArrayList<MultiEntry> model = new ArrayList<>();
    private ArrayList<Worker> workers;

    private final FragmentManager fragmentManager;
    /**
     * One value shared by all cards: each dates answer overwrites it with that card's visit day,
     * and readDays compares against it to pick the initially selected tab.
     */
    private String date;

    public OneTimeAdapter(TimeChooseListener listener, FragmentManager fragmentManager) {
        this.listener = listener;
        this.fragmentManager = fragmentManager;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View types are layout resource IDs, so the same value picks both the holder class and
        // the layout to inflate.
        if (viewType == R.layout.list_item_add_new_entry) {
            View view = inflater.inflate(viewType, parent, false);
            return new AddEntryHolder(view);
        }
        View view = inflater.inflate(viewType, parent, false);
        return new TimePickerHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 visits, positions 0 and 1 get time cards and position 2, equal to model.size(),
        // gets the add row.
        if (position == model.size()) {
            return R.layout.list_item_add_new_entry;
        } else {
            return R.layout.list_item_super_time;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TimePickerHolder) {
            MultiEntry entry = model.get(position);
            TimePickerHolder pickerHolder = (TimePickerHolder) holder;
            pickerHolder.workersView.setData(entry, workers);
            // Visits are numbered from 1 in the label, so position 0 reads as visit 1.
            pickerHolder.visitLabel.setText(Garnetix.getStr(R.string.visit_with_colon, String.valueOf(position + 1)));
            setupButton(entry.isVisible(), pickerHolder, entry.getTimeBegin(), position);
            // A recycled card that already has days shows them right away, and queryDates then
            // refreshes them from the server.
            if (pickerHolder.isInit()){
                pickerHolder.setupHolder();
            }
            pickerHolder.queryDates();

        }
    }

    private void setupButton(boolean visibility, TimePickerHolder holder, long date, int position) {
        // Deleting is hidden when only one visit is left and always for the first visit; the
        // change-time button is hidden while no begin time is set (0).
        holder.deleteButton.setVisibility(model.size() == 1 || position == 0 ? View.GONE : View.VISIBLE);
        holder.visibilityButton.setText(visibility ? R.string.collapse : R.string.change_time);
        holder.visibilityButton.setVisibility(date == 0 ? View.GONE : View.VISIBLE);
        holder.content.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // The extra row is the add-entry item at the end.
        return model.size() + 1;
    }

    public void setModel(ArrayList<MultiEntry> model, ArrayList<Worker> workers) {
        this.model = model;
        this.workers = workers;
        notifyDataSetChanged();
    }

    public void setDate(String date) {
        this.date = date;
    }


    class AddEntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AddEntryHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onAddClicked(getAdapterPosition());
        }
    }


    class TimePickerHolder extends RecyclerView.ViewHolder implements SimpleItemClickListener, View.OnClickListener {
        private final TextView visibilityButton;
        private final EntryWorkerView workersView;
        private ViewTimePagerAdapter timeAdapter;
        private final JournalTabBar tabBar;
        private final ResizableViewPager pager;
        private final TextView deleteButton;
        private final TextView visitLabel;
        private final ImageView calendarButton;
        private View emptyMessage;
        private final RelativeLayout content;

        private OverviewTabBarAdapter adapter;
        private ArrayList<String> dates = new ArrayList<>();
        private ArrayList<JournalDay> days = new ArrayList<>();
        private int selectedPosition;
        private int queryId;




        TimePickerHolder( View rootView) {
            super(rootView);
            visibilityButton = (TextView) rootView.findViewById(R.id.visibility_button);
            workersView = (EntryWorkerView) rootView.findViewById(R.id.workers_view);
            // Requires at least one visit in the model when a card is created, because the company
            // and discount IDs come from the first visit.
            timeAdapter = new ViewTimePagerAdapter(model.get(0).getCompanyID());
            emptyMessage = rootView.findViewById(R.id.empty_message);
            deleteButton = (TextView) rootView.findViewById(R.id.delete_button);
            visitLabel = (TextView) rootView.findViewById(R.id.visit_label);
            calendarButton = (ImageView) rootView.findViewById(R.id.calendar_button);
            tabBar = (JournalTabBar) rootView.findViewById(R.id.header);
            pager = (ResizableViewPager) rootView. findViewById(R.id.schedule_pager);
            content = (RelativeLayout) rootView.findViewById(R.id.time_content);

            timeAdapter.setTimeChooseListener(listener);
            timeAdapter.setDiscountId(model.get(0).getDiscountId());
            pager.addOnPageChangeListener(new InternalViewPagerListener());
            pager.setAdapter(timeAdapter);


            adapter = new OverviewTabBarAdapter(this);
            tabBar.setAdapter(adapter);
            visibilityButton.setOnClickListener(this);
            calendarButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        /**
         * Sends the current visit's entries, company and discount ID, and binds the answer through
         * a fresh callback each time.
         */
        private void queryDates() {
            new MultiPartQuery(Queries.getMultiDates(), createDatesCallback(),
                    POST.chooseDateParams(model.get(getAdapterPosition()).getEntries(),
                            model.get(getAdapterPosition()).getCompanyID(),
                            model.get(getAdapterPosition()).getDiscountId()),itemView).execute();
        }

        public boolean isInit() {
            return !days.isEmpty();
        }

        private HttpResponseListener createDatesCallback() {
            // Each request takes the next ID; if the card requests again before the answer
            // arrives, the older answer fails the check below and is dropped.
            final int requestId = ++queryId;
            return new HttpResponseListener() {
                @Override
                public void onAnswerReceived(JSONObject json) throws JSONException {
                    JSONArray array = new JSONArray(json.getJSONArray("data"));
                    if (requestId != queryId) {
                        return;
                    }
                    // Ignores answers for a position that no longer exists in the model, for
                    // example after a visit was deleted.
                    if (model.size() <= getAdapterPosition()) {
                        return;
                    }
                    days = new ArrayList<>();
                    dates = new ArrayList<>();
                    // The old lists are already cleared at this point, so a card that has left the
                    // list ends up with no days.
                    if (getAdapterPosition() == -1) {
                        return;
                    }
                    // Sets the shared date to this visit's day, which readDays uses to find the
                    // tab to select.
                    date = DateUtil.createDate(model.get(getAdapterPosition()).getTimeBegin());

                    for (int i = 0; i < array.size(); i++) {
                        readDays(array.getJSONObject(i), i);
                    }
                    // An empty day list hides the time content and shows the empty message in its
                    // place.
                    if (array.size() == 0) {
                        emptyMessage.setVisibility(View.VISIBLE);
                        content.setVisibility(View.GONE);
                    } else {
                        emptyMessage.setVisibility(View.GONE);
                        setupHolder();
                    }
                }

                @Override
                public void onError(String message, int errorCode) {}
            };
        }

        private void readDays(JSON json, int i) {
            Calendar calendar = Calendar.getInstance();
            String day = json.getString("day");
            // If the answer contains the visit's day at index 2, that tab becomes
            // selectedPosition; otherwise the previous value remains.
            if (date != null && day.equals(date)) {
                selectedPosition = i;
            }
            dates.add(day);
            calendar.setTimeInMillis(DateUtil.getMillis(day));
            // Each day keeps its calendar date together with its writable part of the answer.
            days.add(new OverviewDay(calendar, json.getJSONObject("writable")));
        }
        private void setupDialogFragment() {
            CalendarDialog dialog = new CalendarDialog();
            Bundle bundle = new Bundle();

            dialog.setDateSelectedListener(createDateListener());

            // The dialog receives the same date strings that index the pager pages.
            bundle.putStringArrayList("date", dates);
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, CalendarDialog.class.getSimpleName());
        }

        private SelectDateListener createDateListener() {
            // The lambda's date shadows the adapter field; the chosen date is formatted back into
            // a string and its index in dates becomes the pager page.
            return date -> pager.setCurrentItem(dates.indexOf(DateUtil.createDate(date)));
        }

        private void setupHolder() {
            adapter.setTabDays(days);
            // The pager gets the days, this visit's entries and the card position, so that chosen
            // times can be tied back to the right visit.
            timeAdapter.setData(days, model.get(getAdapterPosition()).getEntries(), getAdapterPosition());
            pager.setCurrentItem(selectedPosition);
            // The layout stays hidden until days are available.
            itemView.findViewById(R.id.super_layout).setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClick(View view, int position) {
            // Called by the tab bar adapter, which takes this holder as its click listener; the
            // pager jumps without animation.
            pager.setCurrentItem(position, false);
            selectedPosition = position;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.visibility_button){
                listener.onHeaderClicked(getAdapterPosition());
            }
            if (view.getId() == R.id.delete_button) {
                listener.onDeleteClicked(getAdapterPosition());
            }
            if (view.getId() == R.id.calendar_button) {
                setupDialogFragment();
            }
        }


        /**
         * Keeps the tab bar in step with the pager while it is dragged and after a page settles.
         */
        private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabBar.scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabBar.setSelectedPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        }
    }
}
