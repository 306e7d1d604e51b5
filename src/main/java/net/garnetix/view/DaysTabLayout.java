/*
 * Keeps a strip of day tabs and a day pager in step. setTabModel fills the strip's adapter and
 * notes today's day number. setViewPager registers one page listener that moves the strip while
 * paging and rebinds every tab when a page is selected. The adapter stores no selection: each bind
 * asks the pager for its current item. A tab click only sets that item, and the change comes back
 * through the listener.
 */
package net.garnetix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.JournalDay;
import net.garnetix.util.DateUtil;

/**
 * Strip of day tabs (week day, day number, month) over a pager with one page per day: a tab click
 * opens its page, and paging moves the selection and keeps the selected tab in view.
 */
public class DaysTabLayout extends JournalTabBar {

    private final DaysAdapter adapter = new DaysAdapter();
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Hands the strip the page and the fraction scrolled toward the next one on every
            // scroll step, so the strip moves during a swipe, not only once a page is selected.
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            setSelectedPosition(position);
            // Every tab is rebound, because both the old and the new selected tab change colour.
            adapter.notifyDataSetChanged();
        }
    };
    private ViewPager viewPager;
    /**
     * Day number of the current date, taken when the model is set; the tab whose date has this
     * number gets the accent on its number.
     */
    private int today;

    public DaysTabLayout(Context context) {
        this(context, null);
    }

    public DaysTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DaysTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAdapter(adapter);
    }

    public void setTabModel(ArrayList<JournalDay> days) {
        // Today is read once per model, so a strip left open past midnight keeps the old day until
        // setTabModel runs again.
        today = DateUtil.getDayNumber(System.currentTimeMillis());
        adapter.setDays(days);
    }

    /**
     * Can be called again with the same pager; the listener is added only once.
     */
    public void setViewPager(ViewPager pager) {
        // Removing the listener first also detaches a former pager, which would otherwise keep
        // moving this strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        // Places the strip at the page the pager already shows, since adding the listener reports
        // no page event for it.
        initScroll(pager.getCurrentItem());
        adapter.notifyDataSetChanged();
    }

    private int getSelected() {
        // Without a pager, the first tab counts as selected.
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    private class DaysAdapter extends RecyclerView.Adapter<DayHolder> {

        private ArrayList<JournalDay> days = new ArrayList<>();

        void setDays(ArrayList<JournalDay> days) {
            // The list is kept as given, not copied, so a caller that changes it later must set it
            // again for the strip to update.
            this.days = days;
            notifyDataSetChanged();
        }

        @Override
        public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DayHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_overview_day_tab, parent, false));
        }

        @Override
        public void onBindViewHolder(DayHolder holder, int position) {
            JournalDay day = days.get(position);
            holder.dayName.setText(DateUtil.getDayName(day.getDayOfWeek()));
            holder.dayNumber.setText(String.valueOf(day.getDayNumber()));
            holder.month.setText(DateUtil.getMonth(day.getMonth()));

            // Saturday and Sunday (Calendar numbering) get the weekend colour, today's number the
            // accent, the selected day's labels the accent as well.
            boolean weekend = day.getDayOfWeek() == 1 || day.getDayOfWeek() == 7;
            boolean selected = position == getSelected();
            holder.dayName.setTextColor(Garnetix.getClr(selected ? R.color.theme_accent_2
                    : weekend ? R.color.calendar_failure_text : R.color.body_text_2));
            // Today's number keeps the accent even when its tab is not selected; its day name and
            // month still use the normal colours.
            holder.dayNumber.setTextColor(Garnetix.getClr(selected
                    || DateUtil.getDayNumber(day.getDate()) == today ? R.color.theme_accent_2 : R.color.body_text_1));
            holder.month.setTextColor(Garnetix.getClr(selected ? R.color.theme_accent_2 : R.color.body_text_1));
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    private class DayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView dayName;
        private final TextView dayNumber;
        private final TextView month;

        DayHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            dayName = itemView.findViewById(R.id.entry_day_name);
            dayNumber = itemView.findViewById(R.id.entry_day);
            month = itemView.findViewById(R.id.month_text);
            // The tab shows no free parts of the day here.
            for (int id : new int[]{R.id.night, R.id.morning, R.id.day, R.id.evening}) {
                View part = itemView.findViewById(id);
                if (part != null) part.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition gives NO_POSITION while the holder is being rebound or removed,
            // so such a click is ignored.
            if (viewPager != null && position != RecyclerView.NO_POSITION) {
                // Only the pager is moved; the tab colours then follow through the listener's
                // onPageSelected.
                viewPager.setCurrentItem(position);
            }
        }
    }
}
