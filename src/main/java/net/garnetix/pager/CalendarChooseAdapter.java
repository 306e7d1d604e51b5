/*
 * Renders a month grid for picking a date. Each cell shows its day number and is styled by four
 * checks: whether it lies in the adapter's month, whether calendarModel contains its date string,
 * whether it is the checked date, and whether it equals today. Clicking a cell passes its
 * timestamp to the listener set on the base adapter. The colors are read from Garnetix once per
 * adapter instance.
 */
package net.garnetix.pager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.CalendarModel;
import net.garnetix.util.DateUtil;

public class CalendarChooseAdapter extends CalendarAdapter {
    private final int whiteColor = Garnetix.getClr(R.color.white);
    private final int accentColor = Garnetix.getClr(R.color.theme_accent_2);
    private final int disableBackground = Garnetix.getClr(R.color.day_non_working_background);
    private final int disableTextColor = Garnetix.getClr(R.color.day_non_working_text);
    private final int defaultTextColor = Garnetix.getClr(R.color.body_text_1);
    private final int notInMonthColor = Garnetix.getClr(R.color.body_text_4);

    public CalendarChooseAdapter(int month, int year, int startDayOfWeek, CalendarModel calendarModel) {
        super(month, year, startDayOfWeek, calendarModel);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gridview_item_entry_date, parent, false);
        return new IntensityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IntensityViewHolder viewHolder = (IntensityViewHolder) holder;
        Long date = datesList.get(position);
        viewHolder.dateText.setText(String.valueOf(DateUtil.getDayFromDate(date)));
        // Days from the neighbouring months get a white background and faded text, and skip all
        // model checks.
        if (DateUtil.getCalendarMonthFromDate(date) == month) {
            setupView(date, viewHolder);
        } else {
            viewHolder.itemView.setBackgroundColor(whiteColor);
            viewHolder.dateText.setTextColor(notInMonthColor);
        }
    }

    /**
     * The order matters. Enable or disable styling comes first, then the checked date overrides
     * background and text, and setupDayText sets the final text color.
     */
    private void setupView(long date, IntensityViewHolder holder) {
        final String dateString = DateUtil.createDate(date);
        if (calendarModel.containsKey(dateString)) {
            setupEnableDate(holder);
        } else {
            setupDisableDate(holder);
        }
        if (dateString.equals(calendarModel.getCheckedDate())) {
            holder.itemView.setBackgroundColor(accentColor);
            holder.dateText.setTextColor(whiteColor);
        }
        setupDayText(date, holder, dateString);
    }

    /**
     * The checked date keeps white text. Otherwise today gets accent text, matched by exact
     * millisecond equality with the midnight grid timestamp.
     */
    private void setupDayText(long date, IntensityViewHolder holder, String date2) {
        if (date2.equals(calendarModel.getCheckedDate())) {
            holder.dateText.setTextColor(whiteColor);
        } else if (date == today) {
            holder.dateText.setTextColor(accentColor);
        }
    }

    /**
     * Dates missing from the model get the non-working colors and their intensity view hidden.
     */
    private void setupDisableDate(IntensityViewHolder holder) {
        holder.itemView.setBackgroundColor(disableBackground);
        holder.dateText.setTextColor(disableTextColor);
        holder.intensity.setVisibility(View.GONE);
    }

    private void setupEnableDate(IntensityViewHolder holder) {
        holder.dateText.setTextColor(defaultTextColor);
        holder.itemView.setBackgroundColor(whiteColor);
    }


    private class IntensityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView dateText;
        private final View intensity;

        IntensityViewHolder(View view) {
            super(view);
            intensity = view.findViewById(R.id.worker_day_intensity);
            dateText = (TextView) view.findViewById(R.id.day_number);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The date is looked up by layout position in the current datesList. The listener must
            // be set before any click, since it is called here without a null check.
            listener.onDateClicked(datesList.get(getLayoutPosition()));
        }
    }

}
