/*
 * Builds the list of midnight day timestamps shown on one month page of a seven-column grid and
 * keeps it tied to a month and year. The constructor and updateAdapter both call
 * generateDaysOfMonth, which appends in order the tail of the previous month, every day of the
 * month, the days up to the end of the last week, and optionally extra weeks. rows is then taken
 * as the list size over seven. Subclasses supply the view holders and binding, reading datesList,
 * month, today and calendarModel.
 */
package net.garnetix.pager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.Calendar;

import net.garnetix.Garnetix;
import net.garnetix.model.CalendarModel;
import net.garnetix.util.DateUtil;

public abstract class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected CalendarModel calendarModel;
    protected final LayoutInflater inflater;
    protected int startDayOfWeek;
    protected int month;
    protected int year;
    protected long today;
    protected DateClickListener listener;
    protected final int oneItemWidth;
    protected ArrayList<Long> datesList;
    private int rows;

    public CalendarAdapter(int month, int year, int startDayOfWeek, CalendarModel calendarModel) {
        this.setHasStableIds(true);
        this.calendarModel = calendarModel;
        this.inflater = LayoutInflater.from(Garnetix.getAppContext());
        this.startDayOfWeek = startDayOfWeek;
        this.month = month;
        this.year = year;
        this.oneItemWidth = Garnetix.getWidth() / 7;
        // generateDaysOfMonth reads calendarModel, startDayOfWeek, month and year, so those must
        // be assigned before this call.
        this.datesList = generateDaysOfMonth();
        this.today = DateUtil.createToday();
        // A 35-entry list gives 5 rows and a 42-entry list gives 6.
        rows = this.datesList.size() / 7;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Only the month and year are taken from d, so its day and time do not matter. startDayOfWeek
     * is unchanged, and rows is recomputed before the grid is notified.
     */
    public void updateAdapter(long d) {
        this.month = DateUtil.getCalendarMonthFromDate(d);
        this.year = DateUtil.getYearFromDate(d);
        this.datesList = generateDaysOfMonth();
        rows = this.datesList.size() / 7;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return datesList.size();
    }

    public void setListener(DateClickListener listener) {
        this.listener = listener;
    }

    // Builds the grid: tail of the previous month, the whole month, head of the next month
    // (padded to six weeks when the model asks for it).
    private ArrayList<Long> generateDaysOfMonth() {
        // Replaces the field with a fresh list for the add steps below. All of them share one
        // Calendar, and each resets its time before using it.
        datesList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Midnight local time on the first of the month, so every generated date falls at
        // midnight.
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
        Long firstDateOfMonth = calendar.getTimeInMillis();

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
        Long lastDateOfMonth = calendar.getTimeInMillis();

        addEndOfPrevious(firstDateOfMonth, calendar);
        addCurrent(calendar, lastDateOfMonth, firstDateOfMonth);
        addStartOfNextMonth(lastDateOfMonth, calendar);
        if (calendarModel.isSixMonth()) {
            addSixWeek(calendar);
        }
        return datesList;
    }

    /**
     * Counts wd down and adds the first date minus (wd - startDayOfWeek) days until that offset
     * reaches zero, which gives wd - startDayOfWeek earlier days in ascending order. Example: with
     * startDayOfWeek 2 and the first on weekday 4, it adds the two days before it. With the first
     * on weekday 1, wd becomes 8 and six days are added.
     */
    private void addEndOfPrevious(Long firstDateOfMonth, Calendar calendar) {
        calendar.setTimeInMillis(firstDateOfMonth);
        int wd = DateUtil.getWeekDayFromDate(firstDateOfMonth);
        if (wd < startDayOfWeek) {
            wd += 7;
        }
        for (; wd > 0; wd--) {
            calendar.setTimeInMillis(firstDateOfMonth);
            calendar.add(Calendar.DATE, -(wd - startDayOfWeek));
            Long date = calendar.getTimeInMillis();
            if (date >= firstDateOfMonth) {
                break;
            }
            datesList.add(date);
        }
    }

    /**
     * days is the day-of-month of the last date, i.e. the month length. Each day is set on the
     * first-of-month calendar, which keeps it at midnight.
     */
    private void addCurrent(Calendar calendar, Long lastDateOfMonth, long firstDateOfMonth) {
        calendar.setTimeInMillis(lastDateOfMonth);
        final int days = calendar.get(Calendar.DATE);
        calendar.setTimeInMillis(firstDateOfMonth);
        for (int day = 1; day <= days; day++) {
            calendar.set(Calendar.DATE, day);
            datesList.add(calendar.getTimeInMillis());
        }
    }

    /**
     * Appends the days after the last date, one by one, until it appends one on the weekday just
     * before startDayOfWeek (wrapping 1 to 7). With startDayOfWeek 2 it stops on weekday 1, and
     * nothing is added if the last date already falls on that weekday.
     */
    private void addStartOfNextMonth(Long lastDateOfMonth, Calendar calendar) {
        calendar.setTimeInMillis(lastDateOfMonth);
        int startDayNextMonth = startDayOfWeek - 1;
        if (startDayNextMonth == 0) {
            startDayNextMonth = 7;
        }

        int wdLast = DateUtil.getWeekDayFromDate(lastDateOfMonth);
        calendar.setTimeInMillis(wdLast);
        if (wdLast != startDayNextMonth) {
            int day = 1;
            long date;
            do {
                calendar.setTimeInMillis(lastDateOfMonth);
                calendar.add(Calendar.DATE, day);
                date = calendar.getTimeInMillis();
                datesList.add(date);
                wdLast = DateUtil.getWeekDayFromDate(date);
                day++;
            } while (wdLast != startDayNextMonth);
        }
    }

    private void addSixWeek(Calendar calendar) {
        int count = datesList.size();
        // Example: 35 entries get (6 - 5) * 7 = 7 more days, and 42 entries get none.
        int rows = (6 - (count / 7)) * 7;
        calendar.setTimeInMillis(datesList.get(count - 1));
        for (int row = 1; row <= rows; row++) {
            calendar.add(Calendar.DATE, 1);
            Long date = calendar.getTimeInMillis();
            datesList.add(date);
        }
    }

    /**
     * Only swaps the model; the date list is rebuilt with it on the next updateAdapter call.
     */
    public void setModel(CalendarModel calendarModel) {
        this.calendarModel = calendarModel;
    }
}
