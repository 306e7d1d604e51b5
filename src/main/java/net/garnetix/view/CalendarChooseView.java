package net.garnetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.garnetix.R;
import net.garnetix.pager.CalendarAdapter;
import net.garnetix.pager.CalendarChooseAdapter;
import net.garnetix.pager.CalendarView;
import net.garnetix.pager.WeekAdapter;
import net.garnetix.util.DateUtil;

/**
 * Month calendar for choosing one of the days in its model (CalendarChooseAdapter pages); the
 * week day header can be fitted to a width given later, e.g. the width of a dialog.
 */
public class CalendarChooseView extends CalendarView {

    private int customWidth;
    /**
     * Width the view was last refreshed for; -1 before the first refresh.
     */
    private int refreshedWidth = -1;

    public CalendarChooseView(Context context, AttributeSet attrs) {
        // super builds the children, so the lookup comes after it; it relies on the pager being
        // the third child of the first child.
        super(context, attrs);
        // The month pages are fragments added to the pager, which needs an id: without a pager_id
        // attribute it gets one of its own.
        View pager = ((ViewGroup) getChildAt(0)).getChildAt(2);
        // Both -1 (NO_ID) and 0 count as no id; an id set in the layout is kept.
        if (pager.getId() == View.NO_ID || pager.getId() == 0) {
            pager.setId(R.id.calendar_choose_pager);
        }
    }

    @Override
    public CalendarAdapter createCalendarAdapter(long ts) {
        return new CalendarChooseAdapter(DateUtil.getCalendarMonthFromDate(ts), DateUtil.getYearFromDate(ts),
                startDayOfWeek, model);
    }

    @Override
    public WeekAdapter createAdapter() {
        // Reads customWidth at call time, so setCustomWidth has to come before refreshView.
        return new WeekAdapter(startDayOfWeek, customWidth);
    }

    /**
     * Width the week day header is divided into seven columns of; takes effect on refreshView.
     */
    public void setCustomWidth(int width) {
        customWidth = width;
    }

    /**
     * Rebuilds the week day header for the custom width and redraws the month pages, once per
     * width: the rebuild lays the view out again, and a caller that refreshes on every layout pass
     * (CalendarDialog) would otherwise refresh without end.
     */
    @Override
    public void refreshView() {
        // The -1 start makes the first call refresh even for width 0.
        if (refreshedWidth == customWidth) return;
        refreshedWidth = customWidth;
        super.refreshView();
    }
}
