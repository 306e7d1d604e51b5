/*
 * Lists the countries cached in Preferences and, when one is tapped, stores its tag as the checked
 * country and pops back. That stored code is what ChooseCityFragment matches in setupCountries
 * when choosing its checked country. The list is built once in onCreate, so it reflects the cache
 * at creation time.
 */
package net.garnetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.ChooseCountryAdapter;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Country;
import net.garnetix.preferences.Preferences;

public class ChooseCountryFragment extends BaseFragment {

	private View fragmentView;
	private ArrayList<Country> countriesList;
	private ChooseCountryAdapter adapter;
	/**
	 * The position indexes countriesList, which is the same list, in the same order, that was
	 * given to the adapter.
	 */
	private final SimpleItemClickListener countryClick = new SimpleItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Country country = countriesList.get(position);

			Intent intent = new Intent();
			intent.putExtra("country", country);

			Preferences.getInstance().setCheckedCountry(country.getTag());
			getContext().getSupportFragmentManager().popBackStack();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (getContext() instanceof GarnetixActivity) {
			((GarnetixActivity) getContext()).disableDrawer();
		}
		getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_country));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Requires the countries JSON to be cached in Preferences before this fragment is created.
		setupCountries(Preferences.getInstance().getCountries());
		adapter = new ChooseCountryAdapter(countryClick);
		adapter.setCountries(countriesList);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_choose_country, container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RecyclerView recyclerView = fragmentView.findViewById(R.id.country_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Builds the list in keys() order and turns every key into a Country, the empty key included.
	 */
	private void setupCountries(JSON countries) {
		countriesList = new ArrayList<>();
		for (String key : countries.keys()) {
			Country country = new Country(countries.getJSONObject(key));
			countriesList.add(country);
		}
	}
}
