/*
 * Adapts a list of phone-code entries for a spinner. The closed spinner shows only "+code" in the
 * country-code row layout, while each drop-down row shows "(+code)" next to the country's name.
 * setCountries swaps the whole list and tells the spinner to redraw, and getCount reads that same
 * list's size.
 */
package net.garnetix.ui.custom.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.data.model.MobileCode;

public class PhoneAdapter extends ArrayAdapter {

    /**
     * Starts empty, so getCount returns 0 until setCountries runs.
     */
    private List<MobileCode> countries = new ArrayList<>();

    public PhoneAdapter(Context context) {
        // The base class is given no items; getCount is overridden to count countries instead.
        super(context, R.layout.list_item_country_code, android.R.id.text1);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @NonNull
    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        final ViewGroup layout =
                (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country_code, parent, false);
        final TextView text = (TextView) layout.findViewById(android.R.id.text1);
        // With an empty list there is no entry to read, so the row stays blank instead of calling
        // get.
        if (!countries.isEmpty()) {
            text.setText("+" + countries.get(position).getCode());
        }

        return layout;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        final View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mobile_code, parent, false);
        final TextView tvCode = (TextView) view.findViewById(R.id.tv_code);
        final TextView tvName = (TextView) view.findViewById(R.id.tv_name);

        final MobileCode mobileCode = countries.get(position);

        tvCode.setText("(+" + mobileCode.getCode() + ")");
        tvName.setText(mobileCode.getCountry().getValue());

        return view;
    }

    public void setCountries(List<MobileCode> countries) {
        // The caller's list is kept by reference, not copied; notifyDataSetChanged makes the
        // spinner query getCount and the row views again.
        this.countries = countries;
        notifyDataSetChanged();
    }

}
