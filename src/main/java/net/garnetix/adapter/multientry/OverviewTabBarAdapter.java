/*
 * Shows a row of day tabs, one per JournalDay, each with a day name, day number and month, plus a
 * strip of four period markers drawn as free or reserved for OverviewDay items. The owner fills
 * the list through setTabDays, which rebinds every tab. Binding picks colours from the day-of-week
 * value and from comparing each date with a value fixed when the adapter is built. Taps go from
 * each holder straight to the SimpleItemClickListener with the tapped position.
 */
package net.garnetix.adapter.multientry;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.JournalDay;
import net.garnetix.model.OverviewDay;
import net.garnetix.util.DateUtil;

public class OverviewTabBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<JournalDay> tabDays = new ArrayList<>();
    private final SimpleItemClickListener listener;
    /**
     * Computed once in the constructor from DateUtil.resetTimeToMidnight, so every later bind
     * compares dates against that same value for as long as the adapter lives.
     */
    private final Long now;

    OverviewTabBarAdapter(SimpleItemClickListener listener) {
        this.now = DateUtil.resetTimeToMidnight(System.currentTimeMillis());
        this.listener = listener;
    }

    public void setTabDays(ArrayList<JournalDay> tabDays) {
        // The list is kept by reference, not copied, so changes the caller later makes to it
        // appear on the next rebind.
        this.tabDays = tabDays;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OverviewDayHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_overview_day_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OverviewDayHolder dayHolder = (OverviewDayHolder) holder;

        JournalDay item = tabDays.get(position);

        // Only OverviewDay items carry the night, morning, day and evening flags; plain JournalDay
        // items hide the whole period area.
        if (item instanceof OverviewDay) {
            setupDayTimesVisibility(dayHolder, (OverviewDay) item);
        } else {
            dayHolder.dayTimeArea.setVisibility(View.GONE);
        }

        setupDayNameTextColor(item, dayHolder);

        dayHolder.dayName.setText(DateUtil.getDayName(item.getDayOfWeek()));
        dayHolder.dayNumber.setText(String.valueOf(item.getDayNumber()));
        dayHolder.month.setText(DateUtil.getMonth(item.getMonth()));
    }

    private void setupDayNameTextColor(JournalDay item, OverviewDayHolder dayHolder) {
        // Each colour is set in both branches because holders are recycled; without the else
        // branches a view would keep the colour of the day it showed before. Day-of-week values 1
        // and 7 take calendar_failure_text, and every other value takes body_text_2.
        if (item.getDayOfWeek() == 1 || item.getDayOfWeek() == 7) {
            dayHolder.dayName.setTextColor(Garnetix.getClr(R.color.calendar_failure_text));
        } else {
            dayHolder.dayName.setTextColor(Garnetix.getClr(R.color.body_text_2));
        }

        dayHolder.month.setTextColor(Garnetix.getClr(R.color.body_text_1));

        // equals compares against the boxed Long in now, so only a date with exactly that value
        // gets the accent colour on its number.
        if (item.getDate().equals(now)) {
            dayHolder.dayNumber.setTextColor(Garnetix.getClr(R.color.theme_accent_2));
        } else {
            dayHolder.dayNumber.setTextColor(Garnetix.getClr(R.color.body_text_1));
        }
    }

    private void setupDayTimesVisibility(OverviewDayHolder dayHolder, OverviewDay item) {
        // All four markers map their flag the same way: true gives bckg_round_day_free, false
        // gives bckg_round_day_resereved.
        dayHolder.night.setBackground(Garnetix.getImage(
                item.hasNight() ? R.drawable.bckg_round_day_free : R.drawable.bckg_round_day_resereved));

        dayHolder.morning.setBackground(Garnetix.getImage(
                item.hasMoring() ? R.drawable.bckg_round_day_free : R.drawable.bckg_round_day_resereved));

        dayHolder.day.setBackground(Garnetix.getImage(
                item.hasDay() ? R.drawable.bckg_round_day_free : R.drawable.bckg_round_day_resereved));

        dayHolder.evening.setBackground(Garnetix.getImage(
                item.hasEvening() ? R.drawable.bckg_round_day_free : R.drawable.bckg_round_day_resereved));
    }

    @Override
    public int getItemCount() {
        return tabDays.size();
    }

    class OverviewDayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View dayTimeArea;

        private final TextView dayName;
        private final TextView dayNumber;
        private final TextView month;

        private final View night;
        private final View morning;
        private final View day;
        private final View evening;

        OverviewDayHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            dayTimeArea = itemView.findViewById(R.id.day_time_area);

            dayName = itemView.findViewById(R.id.entry_day_name);
            dayNumber = itemView.findViewById(R.id.entry_day);
            month = itemView.findViewById(R.id.month_text);

            night = itemView.findViewById(R.id.night);
            morning = itemView.findViewById(R.id.morning);
            day = itemView.findViewById(R.id.day);
            evening = itemView.findViewById(R.id.evening);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as getAdapterPosition returns it, which is
            // RecyclerView.NO_POSITION if the holder has no bound position at tap time.
            listener.onItemClick(view, getAdapterPosition());
        }
    }
}
