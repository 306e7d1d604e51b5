/*
 * Spinner adapter over countries that shows only the country name, both in the closed state and in
 * the dropdown, each with its own row layout. The base ArrayAdapter is given no items; the count
 * and the rows come from the list passed to setCountries, which also triggers a rebind.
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

public class CountryNamesAdapter extends ArrayAdapter {

	private ArrayList<Country> countries = new ArrayList<>();

	public CountryNamesAdapter(Context context) {
		super(context, R.layout.list_item_country_name, android.R.id.text1);
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so rows are never
		// reused.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country_name, parent, false);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		Country country = countries.get(position);
		text.setText(country.getName());
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View dropView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_country_without_code, parent, false);
		TextView countryName = (TextView) dropView.findViewById(R.id.country_name);
		countryName.setText(countries.get(position).getName());
		return dropView;
	}

	public void setCountries(ArrayList<Country> countries) {
		this.countries = countries;
		notifyDataSetChanged();
	}
}
