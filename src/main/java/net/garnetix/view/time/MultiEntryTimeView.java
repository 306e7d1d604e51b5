/*
 * Shows the free times for one date as up to four rows of spinners, one row for each part of the
 * day. When the view is attached it either asks the server for times or rebuilds the rows from
 * data it already holds. With diffTime set it uses the worker schedule query, otherwise the
 * multi-date query. The response is parsed into dayModel, and setupView turns each bucket into a
 * DayTimeLine row and each slot into a spinner. Picking a spinner item sends the date, the chosen
 * string and adapterPosition to the TimeChooseListener. The date, entries, company and discount
 * must be set before attaching, because queryDates reads them.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiEntryTimeView extends LinearLayout {
    /**
     * Keys 0–3 are parts of the day (hours 0–5, 6–11, 12–17, 18–23), and each value is a list of
     * slots whose first string is a time of day; SparseArray keeps its keys in ascending order, so
     * keyAt walks the buckets from earliest to latest.
     */
    private SparseArray<ArrayList<ArrayList<String>>> dayModel = new SparseArray<>();
    private View container;
    /**
     * ResizableViewPager matches pagerPosition to find the current page, and adapterPosition is
     * passed back with every choice.
     */
    private int pagerPosition, adapterPosition;
    private DayTimeView dayTimeView;
    private String date;
    private ArrayList<Entry> entries;
    private boolean diffTime;
    private int discountId;
    private int company;


    private TimeChooseListener timeChooseListener;

    public MultiEntryTimeView(Context context, int company) {
        super(context);
        container = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_day_time, this);
        this.company = company;
    }

    public MultiEntryTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_day_time, this);
    }

    public MultiEntryTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDiffTime(boolean diff) {
        this.diffTime = diff;
    }

    public void setDiscountId(int id) {
        this.discountId = id;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        dayTimeView = (DayTimeView) container.findViewById(R.id.spinners_area);
        // An empty model means nothing has been loaded yet, so a view that is reattached with data
        // keeps it and sends no new request.
        if (dayModel.size() == 0) queryDates(true);
        else setupView();
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
    }

    public void queryDates(boolean layoutChanges) {
        if (!diffTime) {
            new MultiPartQuery(Queries.getMultiDates(), createDatesCallback(), POST.chooseTimeParams(entries, date, company, discountId), layoutChanges ? container : null).execute();
        } else {
            // Only the first entry is used here, so entries must hold at least one item when
            // diffTime is set.
            Entry entry = entries.get(0);
            new MultiPartQuery(Queries.getWorkersSchedule(date, entry, company, entry.getWorkerID(), discountId), createDatesCallback(), layoutChanges ? container : null).execute();
        }
    }

    private HttpResponseListener createDatesCallback() {
        return new HttpResponseListener() {

            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSONArray array = new JSON(answer).getArray("data");
                // Empty data leaves the earlier model and rows as they were and shows no error
                // view.
                if (array.size() == 0) return; // no dates available
                // The worker schedule response keeps its slots under the first item's "worktime"
                // array.
                parseDates(diffTime ? array.getJSONObject(0).getArray("worktime") : array);
                setupView();
            }

            @Override
            public void onError(String error, int errorCode) {
                Garnetix.showToast(error);
                container.findViewById(R.id.error_view).setVisibility(VISIBLE);
            }
        };
    }

    public void parseDates(JSONArray array) {
        // A new model is built on each parse so that slots from a previous response do not pile
        // up.
        dayModel = new SparseArray<>();
        for (int i = 0; i < array.size(); i++) {
            JSONArray dayJson = array.getArray(i);
            ArrayList<String> date = new ArrayList<>();
            for (int t = 0; t < dayJson.size(); t++) date.add(dayJson.getString(t));
            addDayTimeToModel(date);
        }
    }

    private void addDayTimeToModel(ArrayList<String> date) {
        String time = date.get(0);

        // The slot's first string is joined to this.date to read its hour; for example "09:30"
        // gives hour 9, which goes to bucket 1.
        long timestamp = DateUtil.getMillisWithTime(this.date + " " + time);
        int hour = DateUtil.getHourFromDate(timestamp);

        if (hour >= 0 && hour <= 5) addHourToDayModel(0, date);
        if (hour >= 6 && hour <= 11) addHourToDayModel(1, date);
        if (hour >= 12 && hour <= 17) addHourToDayModel(2, date);
        if (hour >= 18 && hour <= 23) addHourToDayModel(3, date);
    }

    private void addHourToDayModel(int hourIndex, ArrayList<String> date) {
        if (dayModel.get(hourIndex) == null) dayModel.put(hourIndex, new ArrayList<ArrayList<String>>());
        dayModel.get(hourIndex).add(date);
    }

    private void setupView() {
        dayTimeView.setNumRows(dayModel.size());
        // 4 is a maximum number of day rows in DayTimeView
        for (int i = 0; i < 4; i++) {
            DayTimeLine line = (DayTimeLine) dayTimeView.getChildAt(i);
            line.setVisibility(i < dayModel.size() ? VISIBLE : GONE);

            // now set label
            TextView timeLabel = line.getLabel();
            timeLabel.setVisibility(VISIBLE);
            ArrayList<ArrayList<String>> dates;
            try {
                // Row i shows the i-th bucket that exists, so with only buckets 1 and 3, row 0
                // shows bucket 1 and row 1 shows bucket 3; rows 2 and 3 are already hidden, their
                // keyAt index is past the model's size, and they fall into the catch.
                timeLabel.setText(GarnetixUtils.getLabel(dayModel.keyAt(i)));

                dates = dayModel.get(dayModel.keyAt(i));
                if (dates == null) continue;
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            }

            // Each line holds three spinners; for example 5 slots give 2 lines, spinners 1 to 5
            // are shown and the sixth is hidden, and only the first six slots of a bucket are ever
            // shown.
            line.setLines(dates.size() <= 3 ? 1 : 2);
            for (int t = 0; t < 6; t++) {
                // this means that date for spinner doesn't exist and it should be hidden
                if (dates.size() < t + 1) {
                    // Slot t sits in child t+1 of the line.
                    line.getChildAt(t + 1).setVisibility(GONE);
                    continue;
                }

                Spinner spinner = line.getSpinnerAt(t + 1);
                spinner.setVisibility(VISIBLE);
                setupSpinner(spinner, dates.get(t));
            }
        }
        dayTimeView.setVisibility(VISIBLE);
    }

    public void setupSpinner(Spinner spinner, final ArrayList<String> hourList) {
        // The listener is removed before the adapter is swapped and added again afterwards, so
        // rebuilding the rows reports no choice.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, hourList));
        // the spinner's own first selection is no choice of the user's
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position picks one string out of this slot's list, and that string is the value
                // reported.
                timeChooseListener.onTimeChoose(date, hourList.get(position), adapterPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public int getLineCount() {
        int amount = 0;
        for (int i = 0; i < dayModel.size(); i++) {
            // This must follow the same rule as setLines in setupView; for example buckets with 2
            // and 5 slots give 1 + 2 = 3 lines.
            int dayModelSize = dayModel.get(dayModel.keyAt(i)).size();
            amount += dayModelSize > 3 ? 2 : 1;
        }
        return amount;
    }

    public void setPosition(int pagerPosition) {
        this.pagerPosition = pagerPosition;
    }

    public int getPosition() {
        return pagerPosition;
    }

    public void setTimeChooseListener(TimeChooseListener listener) {
        this.timeChooseListener = listener;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }
}
