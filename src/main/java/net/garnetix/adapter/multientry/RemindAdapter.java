/*
 * Supplies reminder choices to a spinner, with labels and hour values read from GarnetixUtils by
 * position. The closed button shows only the label. Each dropdown row is enabled or made clickable
 * by comparing the option's hours with the time left until startDate, and the option equal to
 * entryValue is shown in bold.
 */
package net.garnetix.adapter.multientry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.garnetix.R;
import net.garnetix.util.GarnetixUtils;

public class RemindAdapter extends ArrayAdapter<String> {
    private long startDate;
    /**
     * Milliseconds in one hour, multiplied by an option's value to compare with diff.
     */
    private static final int HOUR = 3600000;

    private final Context context;
    private int entryValue;

    RemindAdapter(Context context) {
        super(context, R.layout.spinner_button_remind, android.R.id.text1);
        this.context = context;
    }

    public void setEntryValue(int entryValue) {
        this.entryValue = entryValue;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    @Override
    public int getCount() {
        return GarnetixUtils.remindSize();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused, which the
        // SuppressLint annotation covers.
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_button_remind, parent, false);
        ((TextView) view.findViewById(R.id.remind_text)).setText(GarnetixUtils.getRemindLabelAt(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_item_remind, parent, false);

        TextView text = view.findViewById(R.id.remind_text);

        long now = System.currentTimeMillis();
        // Milliseconds from now until startDate; this goes negative once the start has passed,
        // which disables every option whose scaled value is above it.
        long diff = startDate - now;

        text.setText(GarnetixUtils.getRemindLabelAt(position));
        setupFirstPosition(text, diff, position);
        if (position > 0) {
            setupPositionClickable(text, diff, position);
        }

        return view;
    }

    private void setupPositionClickable(TextView text, long diff, int position) {
        int value = GarnetixUtils.getRemindValueAt(position);
        // An option is enabled only if its offset fits before the start: value 2 gives 7,200,000,
        // so it stays enabled while diff is at least that.
        text.setEnabled(HOUR * value <= diff);

        if (entryValue == value && entryValue != 0) {
            text.setClickable(false);
            text.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        } else {
            text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            text.setClickable(!(HOUR * value < diff));
        }
    }

    private void setupFirstPosition(TextView text, long diff, int position) {
        // Position 0 changes only when an entry value is set, and it uses entryValue's hours in
        // place of a per-position value.
        if (entryValue != 0 && position == 0) {
            text.setEnabled(HOUR * entryValue <= diff);
            text.setClickable(HOUR * entryValue >= diff);
        }
    }
}
