/*
 * Feeds a spinner of countries whose closed state shows only the country code and whose dropdown
 * rows show the code in parentheses next to the name. The ArrayAdapter base is given no items;
 * getCount and both view methods read a separate list set by setCountries, which also triggers a
 * rebind.
 */
package net.garnetix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.model.Country;

public class CountriesAdapter extends ArrayAdapter {

	private ArrayList<Country> countries = new ArrayList<>();

	public CountriesAdapter(Context context) {
		super(context, R.layout.list_item_country_code, android.R.id.text1);
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView, which is what the ViewHolder
		// lint suppression covers.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country_code, parent, false);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		Country country = countries.get(position);
		text.setText(country.getCode());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View dropView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country, parent, false);
		TextView code = (TextView) dropView.findViewById(R.id.country_code);
		TextView name = (TextView) dropView.findViewById(R.id.country_name);
		Country country = countries.get(position);
		// A code of 44, for example, is shown as "(44)".
		code.setText("(" + country.getCode() + ")");
		name.setText(country.getName());
		return dropView;
	}

	public void setCountries(ArrayList<Country> countries) {
		this.countries = countries;
		notifyDataSetChanged();
	}
}
