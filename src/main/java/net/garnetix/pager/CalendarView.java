/*
 * Hosts a month calendar made of a header with arrows and a title, a week-day row, and a month
 * grid pager that scrolls in both directions without a practical end. Four CalendarAdapter
 * instances, made by the subclass's createCalendarAdapter, are reused in a ring: pager position
 * pos uses slot pos % 4. MonthChangeListener rebuilds the neighbouring slot when a page is
 * selected and tracks the shown month in currentDateTime. setupFragments must be called after
 * construction to bind the adapters to fragments and attach the pager adapter. Heights of the
 * pager plus the header are reported through HeightChangeListener.
 */
package net.garnetix.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.CalendarModel;
import net.garnetix.util.DateUtil;

public abstract class CalendarView extends LinearLayout implements View.OnClickListener {

    /**
     * Must match the number of adapters added in setupAdapters and the number of fragments bound
     * in setupFragments.
     */
    public static final int NUMBER_OF_PAGES = 4;
    private final ArrayList<CalendarAdapter> datePagerAdapters = new ArrayList<>();
    private LinearLayout rootView;
    private InfiniteViewPager monthViewPager;
    private TextView monthTitle;
    private CalendarListener calendarListener;
    /**
     * A timestamp inside the shown month. MonthChangeListener and moveToDateTime move it.
     */
    private long currentDateTime;
    private RelativeLayout monthArea;
    protected final int startDayOfWeek = 2;

    protected CalendarModel model = new CalendarModel();
    private MonthChangeListener pageChangeListener;
    private HeightChangeListener heightChangeListener;
    /**
     * True while the pager is not idle; arrow clicks are ignored during that time.
     */
    private boolean isScroll = false;
    public static final int DEFAULT_WIDTH = 0;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Layout children are read by index. Root child 0 is the month area (left arrow, title,
        // right arrow), child 1 is the week-day list, and child 2 is the month pager.
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_month_calendar, this);
        rootView = (LinearLayout) view.getChildAt(0);
        monthArea = (RelativeLayout) rootView.getChildAt(0);

        // Runs before setupViewPager so the pager gets a model with the styled attributes already
        // applied.
        readParams(context, attrs);
        monthTitle = (TextView) monthArea.getChildAt(1);
        monthArea.getChildAt(0).setOnClickListener(this);
        monthArea.getChildAt(2).setOnClickListener(this);
        setupViewPager();
        setupShowingMonthArea();
        setupWeekList();
        // Runs last because updateDatesParams inside it needs monthTitle. It calls
        // createCalendarAdapter during construction, before any subclass field initializers have
        // run.
        setupAdapters();
    }

    private void setupViewPager() {
        monthViewPager = (InfiniteViewPager) rootView.getChildAt(2);
        monthViewPager.setModel(model);
        monthViewPager.setupID();
        monthViewPager.setHeightChangeListener(createHeightChangeListener());
        pageChangeListener = new MonthChangeListener();
        monthViewPager.addOnPageChangeListener(pageChangeListener);
    }

    private HeightChangeListener createHeightChangeListener() {
        return new HeightChangeListener() {
            @Override
            public void onHeightChange(int height, int maxHeight) {
                if (heightChangeListener != null) {
                    // Adds the header height so listeners receive the height of the whole view,
                    // not just the pager.
                    heightChangeListener.onHeightChange(height + getHeaderHeight(), maxHeight + getHeaderHeight());
                }
            }
        };
    }

    @SuppressLint("ResourceAsColor")
    private void readParams(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        final boolean showMonthArea = a.getBoolean(R.styleable.CalendarView_show_month_area, true);
        // show_month_area and six_month both default to true, and the item height defaults to the
        // button_size dimension.
        final boolean sixMonth = a.getBoolean(R.styleable.CalendarView_six_month, true);
        final int itemHeight = (int) (a.getDimension(R.styleable.CalendarView_item_height, Garnetix.getDimen(R.dimen.button_size)));
        final int pagerId = a.getInteger(R.styleable.CalendarView_pager_id, View.NO_ID);
        model.setShowMonthArea(showMonthArea);
        model.setSixMonth(sixMonth);
        model.setItemHeight(itemHeight);
        model.setPagerID(pagerId);
        a.recycle();
    }

    public void setHeightChangeListener(HeightChangeListener heightChangeListener) {
        this.heightChangeListener = heightChangeListener;
    }

    private void setupWeekList() {
        final RecyclerView weekList = (RecyclerView) rootView.getChildAt(1);
        weekList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        weekList.setHasFixedSize(true);
        weekList.setAdapter(createAdapter());
    }

    public WeekAdapter createAdapter() {
        return new WeekAdapter(startDayOfWeek, DEFAULT_WIDTH);
    }

    /**
     * Slots are stored as current month, next month, the month after that, and previous month,
     * matching pos % 4 from page 1000. So 1000 % 4 = 0 is current, 1001 gives 1 (next), (1000 + 3)
     * % 4 = 3 is previous, and slot 2 is two months ahead.
     */
    private void setupAdapters() {
        final Calendar calendar = Calendar.getInstance();
        // Only the day is set, so currentDateTime keeps the present time of day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        currentDateTime = calendar.getTimeInMillis();
        // No calendar listener can be set yet during construction, so this call only sets the
        // title.
        updateDatesParams();
        final CalendarAdapter mainPagerAdapter = createCalendarAdapter(currentDateTime);
        calendar.add(Calendar.MONTH, 1);
        final CalendarAdapter afterAdapter = createCalendarAdapter(calendar.getTimeInMillis());
        calendar.add(Calendar.MONTH, 1);
        final CalendarAdapter afterNextAdapter = createCalendarAdapter(calendar.getTimeInMillis());
        // After +1, +1 and then -3, the calendar sits one month before the current month.
        calendar.add(Calendar.MONTH, -3);
        final CalendarAdapter beforeAdapter = createCalendarAdapter(calendar.getTimeInMillis());
        datePagerAdapters.add(mainPagerAdapter);
        datePagerAdapters.add(afterAdapter);
        datePagerAdapters.add(afterNextAdapter);
        datePagerAdapters.add(beforeAdapter);
    }

    /**
     * Pairs fragment i with adapter i and gives all adapters one shared click listener.
     * readFragments must return at least NUMBER_OF_PAGES fragments.
     */
    public void setupFragments(FragmentManager fragmentManager) {
        final MonthPagerAdapter pagerAdapter = new MonthPagerAdapter(fragmentManager);
        final ArrayList<DateGridFragment> fragments = pagerAdapter.readFragments();
        final DateClickListener listener = createOnItemListener();
        for (int i = 0; i < NUMBER_OF_PAGES; i++) {
            DateGridFragment fragment = fragments.get(i);
            CalendarAdapter adapter = datePagerAdapters.get(i);
            adapter.setListener(listener);
            fragment.setGridAdapter(adapter);
        }
        InfinitePagerAdapter infinitePagerAdapter = new InfinitePagerAdapter(pagerAdapter);
        monthViewPager.setAdapter(infinitePagerAdapter);
    }

    public CalendarModel getModel() {
        return model;
    }

    // Jumps one page towards the given date when it lies outside the shown month;
    // currentDateTime is shifted back by one month because the page change shifts it again.
    public void moveToDateTime(long dt) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(currentDateTime);
        startCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // minLimit and maxLimit are the first and last days of the shown month, at
        // currentDateTime's time of day.
        final long minLimit = startCalendar.getTimeInMillis();

        startCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        final long maxLimit = startCalendar.getTimeInMillis();
        startCalendar.setTimeInMillis(dt);

        // Example: showing June with dt in March, currentDateTime becomes a day in April. When pos
        // equals currentPage, refreshAdapters(pos) rebuilds the current slot as April, with March
        // before and May after. Selecting pos - 1 then runs updatePrevAdapter, which moves
        // currentDateTime to 1 March and loads February.
        if (dt < minLimit) {
            startCalendar.add(Calendar.MONTH, 1);
            currentDateTime = startCalendar.getTimeInMillis();
            int pos = monthViewPager.getCurrentItem();
            pageChangeListener.refreshAdapters(pos);
            monthViewPager.setCurrentItem(pos - 1);
        } else if (dt > maxLimit) {
            startCalendar.add(Calendar.MONTH, -1);
            currentDateTime = startCalendar.getTimeInMillis();
            int pos = monthViewPager.getCurrentItem();
            pageChangeListener.refreshAdapters(pos);
            monthViewPager.setCurrentItem(pos + 1);
        }

    }

    private void updateDatesParams() {
        // The listener hears every month change, even when the title is hidden.
        int month = DateUtil.getCalendarMonthFromDate(currentDateTime);
        int year = DateUtil.getYearFromDate(currentDateTime);
        if (calendarListener != null) {
            calendarListener.onChangeMonth(month, year);
        }
        if (!model.isShowMonthArea()) {
            return;
        }
        final String monthStr = DateUtil.getFullMonth(month) + " " + year;
        monthTitle.setText(monthStr);
    }

    public void prevMonth() {
        // Steps from the listener's page counter rather than getCurrentItem. The resulting
        // onPageSelected moves currentDateTime.
        monthViewPager.setCurrentItem(pageChangeListener.getCurrentPage() - 1);
    }

    public void nextMonth() {
        monthViewPager.setCurrentItem(pageChangeListener.getCurrentPage() + 1);
    }


    private void setupShowingMonthArea() {
        final int visibility = model.isShowMonthArea() ? View.VISIBLE : View.GONE;
        monthArea.setVisibility(visibility);
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }


    public class MonthChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * The starting pager position. Its slot is 1000 % 4 = 0, the current-month adapter from
         * setupAdapters.
         */
        private int currentPage = 1000;


        public int getCurrentPage() {
            return currentPage;
        }

        private int getNext(int pos) {
            return (pos + 1) % NUMBER_OF_PAGES;
        }

        private int getPrevious(int pos) {
            // Adds 3 instead of subtracting 1 so the result stays non-negative; for example, pos
            // 1000 gives slot 3.
            return (pos + 3) % NUMBER_OF_PAGES;
        }

        public int getCurrent(int pos) {
            return pos % NUMBER_OF_PAGES;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is idle, so any other state marks a scroll in progress.
            isScroll = state != 0;
        }

        @Override
        public void onPageSelected(int pos) {
            refreshAdapters(pos);
            updateDatesParams();
        }

        /**
         * pos is compared with the previous currentPage, so currentPage is updated only at the
         * end. Forward example: currentPage 1000 shows June, and selecting 1001 uses slot 1, which
         * already holds July. currentDateTime moves to July and slot 2 is reloaded with August.
         * Each call moves currentDateTime by at most one month.
         */
        public void refreshAdapters(int pos) {
            final CalendarAdapter currentAdapter = datePagerAdapters.get(getCurrent(pos));
            final CalendarAdapter beforeAdapter = datePagerAdapters.get(getPrevious(pos));
            final CalendarAdapter afterAdapter = datePagerAdapters.get(getNext(pos));
            final Calendar calendar = Calendar.getInstance();
            if (pos == currentPage) {
                updateCurrentAdapter(currentAdapter, afterAdapter, beforeAdapter, calendar);
            }
            if (pos > currentPage) {
                updateNextAdapter(afterAdapter, calendar);
            }
            if (pos < currentPage) {
                updatePrevAdapter(beforeAdapter, calendar);
            }
            // Gives the pager the current grid's row count so its height follows the shown month.
            monthViewPager.setRows(currentAdapter.getRows());
            currentAdapter.notifyDataSetChanged();
            currentPage = pos;
        }

        private void updateCurrentAdapter(CalendarAdapter currentAdapter, CalendarAdapter afterAdapter, CalendarAdapter beforeAdapter, Calendar calendar) {
            // Rebuilds all three slots around currentDateTime: its own month, the month before and
            // the month after.
            currentAdapter.updateAdapter(currentDateTime);

            calendar.setTimeInMillis(currentDateTime);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
            beforeAdapter.updateAdapter(calendar.getTimeInMillis());

            calendar.setTimeInMillis(currentDateTime);
            calendar.add(Calendar.MONTH, 1);
            afterAdapter.updateAdapter(calendar.getTimeInMillis());
        }

        /**
         * currentDateTime becomes the 1st of the next month, and the slot after it gets the month
         * beyond that.
         */
        private void updateNextAdapter(CalendarAdapter afterAdapter, Calendar calendar) {
            calendar.setTimeInMillis(currentDateTime);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
            currentDateTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            afterAdapter.updateAdapter(calendar.getTimeInMillis());
        }

        private void updatePrevAdapter(CalendarAdapter beforeAdapter, Calendar calendar) {
            calendar.setTimeInMillis(currentDateTime);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
            currentDateTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, -1);
            beforeAdapter.updateAdapter(calendar.getTimeInMillis());
        }
    }

    public DateClickListener createOnItemListener() {
        return new DateClickListener() {
            @Override
            public void onDateClicked(long date) {
                // Ignored if no CalendarListener was set before a date is clicked.
                if (calendarListener != null) {
                    calendarListener.onSelectDate(date);
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Arrow taps are ignored while a swipe is still settling.
        if (isScroll) return;
        final int id = view.getId();
        if (id == R.id.left_arrow) {
            prevMonth();
        }
        if (id == R.id.right_arrow) {
            nextMonth();
        }
    }

    /**
     * Gives the week-day list a fresh adapter and redraws all four grids without regenerating
     * their dates.
     */
    public void refreshView() {
        setupWeekList();
        for (CalendarAdapter datePagerAdapter : datePagerAdapters) {
            datePagerAdapter.notifyDataSetChanged();
        }
    }

    public abstract CalendarAdapter createCalendarAdapter(long ts);

    /**
     * The adapters only store the model; their date lists keep their old length until
     * updateAdapter runs again.
     */
    public void setModel(CalendarModel model) {
        this.model = model;
        for (CalendarAdapter adapter : datePagerAdapters) {
            adapter.setModel(model);
        }
        monthViewPager.setModel(model);
        setupShowingMonthArea();
    }

    public int getCurrentHeight() {
        return monthViewPager.getViewHeight() + getHeaderHeight();
    }

    /**
     * The month area height, when that area is shown, plus one button_size row for the week-day
     * list.
     */
    private int getHeaderHeight() {
        return (int) ((model.isShowMonthArea() ? (int) Garnetix.getDimen(R.dimen.sub_toolbar_height) : 0)
                + Garnetix.getDimen(R.dimen.button_size));
    }
}
