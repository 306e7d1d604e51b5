/*
 * Dialog fragment that shows a calendar in which only the dates passed in the "date" argument list
 * can be picked. setupCalendarView builds the model from those strings, listens for selection, and
 * sizes the calendar to the dialog width after layout. A listed date goes either to a listener set
 * beforehand or, failing that, to the parent fragment's onActivityResult with CHOSEN_DATE, and the
 * dialog then closes.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.ArrayList;
import java.util.TreeMap;

import net.garnetix.R;
import net.garnetix.listener.SelectDateListener;
import net.garnetix.model.CalendarModel;
import net.garnetix.model.DayCharge;
import net.garnetix.pager.CalendarListener;
import net.garnetix.util.DateUtil;
import net.garnetix.view.CalendarChooseView;

public class CalendarDialog extends DialogFragment {
    /**
     * Request code passed to the parent fragment's onActivityResult when no listener is set.
     */
    public static final int CHOSEN_DATE = 999;
    private View dialogView;
    private SelectDateListener dateSelectedListener;
    /**
     * Starts empty so selection checks work without arguments; in that case every date is
     * rejected.
     */
    private ArrayList<String> availableDates = new ArrayList<>();

    public CalendarDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_calendar, container, false);
        // Removes the dialog's title area so the calendar fills the window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setupCalendarView();

        return dialogView;
    }

    private void setupCalendarView() {
        final CalendarChooseView calendarView = (CalendarChooseView) dialogView.findViewById(R.id.calendar_view);
        calendarView.setupFragments(getChildFragmentManager());
        calendarView.setCalendarListener(calendarListener());

        CalendarModel calendarModel = calendarView.getModel();

        // Keys are the date strings from the arguments, each mapped to an empty DayCharge; the
        // TreeMap keeps them in string order and drops duplicates.
        final TreeMap<String, DayCharge> map = new TreeMap<>();
        if (getArguments() != null) {
            // The argument must hold strings in the same format that DateUtil.createDate produces,
            // or no tap will ever match.
            availableDates = getArguments().getStringArrayList("date");
            for (String date : availableDates) {
                map.put(date, new DayCharge());
            }
        }
        setupWidth(calendarView);
        calendarModel.setCalendarModel(map);
    }

    private void setupWidth(final CalendarChooseView calendarView) {
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Posting defers the measurement until after the current layout pass, so
                // dialogView.getWidth() reports the laid-out width. The listener stays registered,
                // so each later layout pass sets the width and refreshes again.
                calendarView.post(new Runnable() {
                    @Override
                    public void run() {
                        int width = dialogView.getWidth();
                        calendarView.setCustomWidth(width);
                        calendarView.refreshView();
                    }
                });
            }
        });
    }

    private CalendarListener calendarListener() {
        return new CalendarListener() {
            @Override
            public void onSelectDate(long dateInMillis) {
                // A tap on a date missing from the list is ignored, and the dialog stays open.
                if (availableDates.contains(DateUtil.createDate(dateInMillis))) {
                    sendResult(dateInMillis);
                    getDialog().dismiss();
                }
            }

            // Month changes need no handling here.
            @Override
            public void onChangeMonth(int newYear, int newMonth) {

            }
        };
    }

    private void sendResult(long date) {
        // A listener set through setDateSelectedListener takes priority; otherwise the dialog must
        // be shown as a child of a fragment, which receives the millis in the "date" extra.
        if (dateSelectedListener != null) {
            dateSelectedListener.onSelectDate(date);
        } else {
            Intent data = new Intent();
            data.putExtra("date", date);
            getParentFragment().onActivityResult(CHOSEN_DATE, Activity.RESULT_OK, data);
        }
    }

    public void setDateSelectedListener(SelectDateListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }
}
