/*
 * Lets the user pick a city in the checked country and hands it back to CatalogFragment. The city
 * comes either from a server list filtered by the search box or from a geocoded device location.
 * After the view exists, detectCheckedCountry reads the countries JSON from Preferences or fetches
 * it, sets checkedCountry from the stored code and then loads cities for that country's tag. The
 * adapter shows searchCities, a filtered copy of cities, and the confirmation button reads its
 * selected position from that list. The checked country code in Preferences is shared with
 * ChooseCountryFragment, which rewrites it.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.CityAdapter;
import net.garnetix.dialog.GpsSettingsDialog;
import net.garnetix.dialog.SpecifyCityDialog;
import net.garnetix.fragment.dashboard.CatalogFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Country;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseCityFragment extends LocationFragment implements View.OnClickListener {

	/**
	 * Request code sent with the chosen city through sendResultToTarget to CatalogFragment.
	 */
	public static final int CITY_CODE = 11;
	private View fragmentView;

	/**
	 * The full server list, with the "without city" placeholder at index 0; searchCities is the
	 * subset currently shown, and adapter positions index into it.
	 */
	private ArrayList<SimpleItem> cities = new ArrayList<>();
	private ArrayList<SimpleItem> searchCities = new ArrayList<>();
	private ArrayList<Country> countriesList = new ArrayList<>();
	private ImageView countryImage;
	private TextView countryNameText;
	private FloatingActionButton confirmationButton;
	private CityAdapter adapter;
	private Country checkedCountry;
	/**
	 * Set by the first location dialog run, so any later location updates are ignored.
	 */
	private boolean specifiedLocation;

	/**
	 * The city travels under the "city" extra; the result is sent and the back stack popped only
	 * when this fragment is nested in a parent fragment, otherwise nothing happens.
	 */
	private void closeFragment(SimpleItem city) {
		Intent intent = new Intent();
		intent.putExtra("city", city);
		if (getParentFragment() != null) {
			getWrapper().sendResultToTarget(CatalogFragment.class, CITY_CODE, Activity.RESULT_OK, intent);
			popBackStack();
		}
	}

	/**
	 * Both submitting and every keystroke refilter the list; returning true marks the event as
	 * handled.
	 */
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			onTextChange(query);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			onTextChange(newText);
			return true;
		}
	};

	/**
	 * Filters by case-insensitive substring in the default locale on trimmed text, so " ber" keeps
	 * "Berlin". Selection is cleared because positions shift. Empty text keeps every city, and the
	 * no-city message appears only for a non-empty query with no match.
	 */
	public void onTextChange(String text) {
		text = text.trim();
		adapter.setSelectedPosition(-1);
		confirmationButton.hide();
		searchCities = new ArrayList<>();
		for (SimpleItem city : cities) {
			if (city.getValue().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
				searchCities.add(city);
			}
		}
		fragmentView.findViewById(R.id.no_city).setVisibility(searchCities.isEmpty() && !text.isEmpty() ? View.VISIBLE : View.GONE);
		fragmentView.findViewById(R.id.city_layout).setVisibility(searchCities.isEmpty() && !text.isEmpty() ? View.GONE : View.VISIBLE);
		adapter.setCities(searchCities);
	}

	/**
	 * Returning false lets the SearchView collapse as it normally does.
	 */
	private SearchView.OnCloseListener closeListener = () -> false;

	@Override
	public void onResume() {
		super.onResume();
		// The drawer is disabled only when the host is a GarnetixActivity.
		if (getContext() instanceof GarnetixActivity) {
			((GarnetixActivity) getContext()).disableDrawer();
		}
		getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_city));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = new CityAdapter(createItemClickListener());
		// The city is found from the location only with location services on; the dialog's
		// answer comes back as GpsSettingsDialog.TURN_ON (2222) to onActivityResult.
		if (!Garnetix.isLocationEnabled())
			new GpsSettingsDialog().show(getChildFragmentManager(), GpsSettingsDialog.class.getSimpleName());
	}

	/**
	 * Tapping the selected row again deselects it and tapping another selects it, so the
	 * confirmation button is visible only while a row is selected.
	 */
	private SimpleItemClickListener createItemClickListener() {
		return (view, position) -> {
			if (adapter.getSelectedPosition() == position) {
				adapter.setSelectedPosition(-1);
				confirmationButton.hide();
			} else {
				adapter.setSelectedPosition(position);
				confirmationButton.show();
			}
		};
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_choose_city, container, false);
		return fragmentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.city_menu, menu);
		// The search view takes its searchable configuration from the host activity's component
		// and starts collapsed.
		MenuItem cityMenuItem = menu.findItem(R.id.search);
		SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) cityMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getContext().getComponentName()));
		searchView.setOnQueryTextListener(queryListener);
		searchView.setOnCloseListener(closeListener);
		searchView.setIconified(true);
	}

	/**
	 * Responses go to createCitiesListener; createParams reads checkedCountry, so a checked
	 * country must already be set.
	 */
	private void loadCities() {
		MultiPartQuery citiesQuery = new MultiPartQuery(Queries.getCityList(), createCitiesListener(), createParams(), fragmentView);
		citiesQuery.execute();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be bound before detectCheckedCountry, because setupCountries writes the
		// country name and image and the cities listener toggles views.
		initContentViews();
		setupCityList();
		// Retry re-requests cities for the current checked country.
		fragmentView.findViewById(R.id.retry_button).setOnClickListener(view -> loadCities());
		detectCheckedCountry();
		fragmentView.findViewById(R.id.no_city).setVisibility(View.GONE);
	}

	/**
	 * With no cached countries, the list is fetched and set up on arrival. With a cache, setup
	 * runs at once from it, and a background fetch refreshes the cache without running setup
	 * again.
	 */
	private void detectCheckedCountry() {
		if (Preferences.getInstance().getCountries() == null) {
			queryCountries(true);
		} else {
			setupCountries();
			queryCountries(false);
		}
	}

	/**
	 * Rebuilds countriesList from the stored JSON and skips the empty key. The country whose tag
	 * equals the stored code becomes checkedCountry. If none matches, the field keeps its earlier
	 * value. Name, flag and cities load only when a checked country is known.
	 */
	private void setupCountries() {
		JSON countries = Preferences.getInstance().getCountries();
		countriesList = new ArrayList<>();
		for (String key : countries.keys()) {
			if (key.isEmpty()) {
				continue;
			}
			Country country = new Country(countries.getJSONObject(key));
			countriesList.add(country);
			if (country.getTag().equals(Preferences.getInstance().getCheckedCountryCode())) {
				checkedCountry = country;
			}
		}
		if (checkedCountry != null) {
			countryNameText.setText(checkedCountry.getName());
			ImageLoader.getInstance().displayImage(checkedCountry.getImage(), countryImage, Garnetix.getPhotoOptions());
			loadCities();
		}
	}

	private void queryCountries(boolean setupCountries) {
		MultiPartQuery multiPartQuery = new MultiPartQuery(Queries.getCoutnries(), createCountriesListener(setupCountries));
		multiPartQuery.execute();
	}

	private HttpResponseListener createCountriesListener(boolean setupCountries) {
		return new HttpResponseListener() {
			@Override
			public void onAnswerReceived(JSONObject response) throws JSONException {
				JSON countries = new JSON(response.getJSONObject("data"));
				JSON oldCountries = Preferences.getInstance().getCountries();
				// The cache is replaced only when it is absent or the country count differs; a
				// same-sized list with changed entries leaves the old cache in place.
				if (oldCountries == null || countries.size() != oldCountries.size()) {
					Preferences.getInstance().setCountries(countries.toString());
				}
				if (setupCountries) {
					setupCountries();
				}
			}

			@Override
			public void onError(String answer, int errorCode) {
				if (answer != null) {
					Garnetix.showToast(answer);
				}
			}
		};
	}

	private void initContentViews() {
		countryNameText = fragmentView.findViewById(R.id.country_name);
		countryImage = fragmentView.findViewById(R.id.country_image);
		confirmationButton = fragmentView.findViewById(R.id.confirmation_button);
		confirmationButton.hide();
		TextView messageView = fragmentView.findViewById(R.id.message);
		// The error message is the city_error template filled with the not_found_your_city text.
		messageView.setText(Garnetix.getStr(R.string.city_error, Garnetix.getStr(R.string.not_found_your_city)));
		fragmentView.findViewById(R.id.country_layout).setOnClickListener(this);
		confirmationButton.setOnClickListener(this);
	}

	private void setupCityList() {
		adapter.setSelectedPosition(-1);
		RecyclerView recyclerView = fragmentView.findViewById(R.id.cities);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
	}

	/**
	 * TURN_ON opens the system location settings. The SpecifyCityDialog result stores its country
	 * code and closes with the parcelable city.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == GpsSettingsDialog.TURN_ON) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			if (requestCode == SpecifyCityDialog.CITY_CODE) {
				String checkedCountryTag = data.getStringExtra("country_code");
				Preferences.getInstance().setCheckedCountry(checkedCountryTag);
				closeFragment(data.getParcelableExtra("city"));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Request code 1 stops here; every other code goes on to the superclass.
		if (requestCode != 1) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * No last-known location is supplied or acted on; city detection here starts from
	 * onLocationChange.
	 */
	@Override
	public LatLng getLastKnownLocation() {
		return null;
	}

	@Override
	public void onLastLocationDetected(LatLng latLng) {
	}

	@Override
	public void onLocationChange(Location location) {
		// Every update schedules a dialog 3000 ms later on the view's handler; the checks in
		// showLocationDialog let only the first run through, and only while still added.
		fragmentView.postDelayed(() -> showLocationDialog(location), 3000);
	}

	private void showLocationDialog(Location location) {
		if (!isAdded()) {
			return;
		}
		if (specifiedLocation) {
			return;
		}
		specifiedLocation = true;
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(Garnetix.getStr(R.string.specifying_location));
		progressDialog.show();
		// A null address, meaning no match or an I/O error, just dismisses the progress dialog;
		// specifiedLocation stays true, so no further attempt is made.
		Address address = getAddress(location.getLatitude(), location.getLongitude());
		if (address == null) {
			progressDialog.dismiss();
			return;
		}
		String countryCode = address.getCountryCode();
		String countryName = address.getCountryName();
		String city = address.getLocality();
		// A result without a locality cannot name a city, so the user is only told that detection
		// failed.
		if (city == null) {
			Garnetix.showSnack(getContext(), Garnetix.getStr(R.string.unfortunately_location_not_specified));
		} else {
			processAddress(countryCode, countryName, city);
		}
		progressDialog.dismiss();
	}

	/**
	 * Countries not in countriesList are ignored silently. For a supported country, the code is
	 * stored and detection rerun so checkedCountry and the header follow it. The dialog then gets
	 * the code, country name and locality under the keys shown.
	 */
	private void processAddress(String countryCode, String countryName, String city) {
		boolean supportCountry = supportCountry(countryCode);
		if (supportCountry) {
			Preferences.getInstance().setCheckedCountry(countryCode);
			detectCheckedCountry();
			loadCities();
			SpecifyCityDialog specifyCityDialog = new SpecifyCityDialog();
			Bundle arguments = new Bundle();
			arguments.putString("country_code", countryCode);
			arguments.putString("country", countryName);
			arguments.putString("city", city);
			specifyCityDialog.setArguments(arguments);
			specifyCityDialog.show(getChildFragmentManager(), SpecifyCityDialog.class.getSimpleName());
		}
	}

	/**
	 * Linear match on tag; returns false while countriesList is still empty.
	 */
	private boolean supportCountry(String countryCode) {
		for (Country country : countriesList) {
			if (country.getTag().equals(countryCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests at most one result and returns null for an empty list or an IOException.
	 */
	private Address getAddress(double latitude, double longitude) {
		Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
		List<Address> addressList;
		try {
			addressList = geocoder.getFromLocation(latitude, longitude, 1);
			if (!addressList.isEmpty()) {
				return addressList.get(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.country_layout) {
			getContext().setFragment(new ChooseCountryFragment(), null, true);
		}
		if (v.getId() == R.id.confirmation_button) {
			// The adapter position indexes searchCities, the list currently displayed, not the
			// full cities list.
			SimpleItem selectedCity = searchCities.get(adapter.getSelectedPosition());
			closeFragment(selectedCity);
		}
	}

	/**
	 * Always puts the "without city" placeholder first, so cities is never empty here and the city
	 * list stays visible. The search resets to the full list.
	 */
	private HttpResponseListener createCitiesListener() {
		return new HttpResponseListener() {
			@Override
			public void onAnswerReceived(JSONObject response) throws JSONException {
				cities = new ArrayList<>();
				cities.add(createEmptyCity());
				JSONArray dataArray = new JSON(response).getArray("data");
				for (int i = 0; i < dataArray.size(); ++i) {
					cities.add(new SimpleItem(dataArray.getJSONObject(i)));
				}
				searchCities = new ArrayList<>(cities);
				adapter.setCities(searchCities);
				fragmentView.findViewById(R.id.no_city).setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
				fragmentView.findViewById(R.id.city_layout).setVisibility(cities.isEmpty() ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onError(String answer, int errorCode) {
				if (answer != null) {
					Garnetix.showToast(answer);
				}
				// The error view carries the retry button wired in onActivityCreated.
				fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Id 0 marks the option of choosing no city.
	 */
	private SimpleItem createEmptyCity() {
		return new SimpleItem(0, Garnetix.getStr(R.string.without_city));
	}

	/**
	 * Posts the checked country's tag plus city_type "int"; checkedCountry must be non-null.
	 */
	private HttpEntity createParams() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.addTextBody("country", checkedCountry.getTag())
				.addTextBody("city_type", "int");
		return builder.build();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard the search view may have opened.
		Garnetix.hideKeyboard(getActivity());
	}
}
