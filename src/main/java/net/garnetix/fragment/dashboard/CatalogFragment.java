/*
 * Shows a paged list of companies for the stored city, fetched as multipart POST requests whose
 * body carries the filter, search words and last stored coordinates. A Paging object drives each
 * request, and the listener built by loadCatalog appends each page to both the companies list and
 * the adapter. It toggles between the list, an empty message and an error view. Activity results,
 * city changes, permission answers and location updates change the filter, rating or stored point
 * and then either reload at once or set needUpdate so the list is rebuilt when the view is next
 * created.
 */
package net.garnetix.fragment.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.CatalogAdapter;
import net.garnetix.fragment.ChooseCityFragment;
import net.garnetix.fragment.LocationFragment;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.dashboard.CompanyClickListener;
import net.garnetix.model.Company;
import net.garnetix.model.Filter;
import net.garnetix.model.Review;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.AnimatorUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.Paging;
import net.garnetix.util.displayer.RoundedRightCornersDisplayer;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, toolbar-menu and company-click listener, so every tap in this screen is
 * routed through the onClick, onMenuItemClick and onCompanyClicked methods below.
 */
public class CatalogFragment extends LocationFragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener, CompanyClickListener {

    /**
     * Request code that onActivityResult routes to updateAfterFilterAplly.
     */
    public static final int FILTER_CODE = 2122222;

    protected CatalogAdapter adapter;
    protected LinearLayoutManager layoutManager;

    protected View fragmentView;
    protected Filter filter = new Filter();

    private Paging paging;

    /**
     * Search text that postParams splits into query[] parts; the shown code only ever resets it to
     * the empty string.
     */
    private String currentQuery = "";
    private View onlineShopView;
    /**
     * Every company received since the last reset, across all pages and VIP entries; it feeds the
     * map screen and rating lookups, and refills the adapter when the view is recreated.
     */
    private ArrayList<Parcelable> companies = new ArrayList<>();
    /**
     * Set by updateState and updateAfterFilterAplly so onActivityCreated clears the list; cleared
     * again when a page arrives.
     */
    private boolean needUpdate = false;
    /**
     * Becomes true once a page arrives while the offset is 0; location callbacks are ignored until
     * then.
     */
    private boolean loaded = false;

    /**
     * The empty message needs both an empty page and no companies so far. A page with VIP entries
     * but an empty catalog still shows the list, because loadCatalog adds to companies before
     * calling here.
     */
    private void setupMessage(JSONArray catalog) {
        if (catalog.size() == 0 && companies.isEmpty()) {
            fragmentView.findViewById(R.id.nothing_to_find).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.INVISIBLE);
            return;
        }

        fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.nothing_to_find).setVisibility(View.INVISIBLE);
    }

    /**
     * The view changes happen before the detached check, so the list is hidden even when no
     * activity is left.
     */
    protected void showError(String msg, int code) {
        fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);

        if (getContext() == null)
            return;

        getContext().showApp();

        if (msg != null)
            Garnetix.showToast(msg);

        // Code 666 ends the session through the activity's logout.
        if (code == 666)
            getContext().logout();

        // Code 999 replaces the whole activity screen with error_screen and disables the drawer.
        if (code == 999) {
            getContext().findViewById(R.id.main_parent_view).setVisibility(View.GONE);
            getContext().hideToolbar();
            getContext().findViewById(R.id.container).setVisibility(View.GONE);
            getContext().disableDrawer();
            getContext().findViewById(R.id.error_screen).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Title and drawer are set before super.onResume on each return to this screen.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.catalog));
        getContext().enableDrawer();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final CatalogFragment fragment = this;
        // The lambda ignores its limit and offset arguments and reads paging, filter and
        // fragmentView when it runs, so a filter swapped in later is picked up. postParams and a
        // fresh listener bound to the current limit are built again for every request.
        paging = new Paging((limit, offset) -> new MultiPartQuery(Queries.companies(Preferences.getInstance().getCity(), paging.getLimit(), paging.getOffset(), filter, Preferences.getInstance().getToken()), fragment.loadCatalog(paging.getLimit()), postParams(), fragmentView).execute());
        paging.setLimit(50);
        // LocationFragment.onCreate may ask for the location permission, whose answer (at once
        // when another request is pending) reaches onRequestPermissionsResult, which uses paging.
        super.onCreate(savedInstanceState);
        adapter = new CatalogAdapter();
        adapter.setCompanyClick(this);
    }

    @Override
    public void onCompanyClicked(int i, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("bsID", i);
        getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), bundle, true);
    }

    /**
     * The limit is captured when the request is created and is used to size the page reported back
     * to paging.
     */
    protected HttpResponseListener loadCatalog(final int limit) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject response) throws JSONException {
                // Responses arriving after the fragment is detached are dropped before any view or
                // context access.
                if (!isAdded())
                    return;

                JSON result = new JSON(response.getJSONObject("data"));

                JSONArray catalog = result.getArray("catalog");
                JSONArray vip = result.getArray("vip");

                ArrayList<Parcelable> beautyShops = new ArrayList<>();

                // VIP entries come first on each page and are flagged with true; the array may be
                // absent.
                if (vip != null) {
                    for (int i = 0; i < vip.size(); i++)
                        beautyShops.add(new Company(vip.getJSONObject(i), true));
                }

                for (int i = 0; i < catalog.size(); i++) {
                    JSON beautyShop = catalog.getJSONObject(i);

                    // Catalog entries with an advertising key are skipped and never reach the
                    // adapter.
                    if (beautyShop.contains("advertising"))
                        continue;

                    beautyShops.add(new Company(beautyShop, false));

                }

                companies.addAll(beautyShops);
                adapter.addItems(beautyShops);
                setupMessage(catalog);

                if (paging.getOffset() == 0) {
                    loaded = true;
                    getContext().showApp();
                }

                // With a limit of 50, a page of 3 VIP and 48 catalog entries reports 51. A page of
                // 30 reports 50, so short pages are counted as full.
                paging.updateState(beautyShops.size() <= limit ? limit : beautyShops.size());
                needUpdate = false;

                // The online shop card is revealed only once, when a link exists and at least one
                // company has been received.
                if (Garnetix.getOnlineShopLink() != null && onlineShopView.getVisibility() == View.GONE) {
                    if (companies.size() > 0) {
                        onlineShopView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(String error, int code) {
                showError(error, code);
            }
        };
    }

    /**
     * Builds the multipart body that postParams supplies to each MultiPartQuery. District and
     * metro ids are repeated as array fields, one part per id.
     */
    private HttpEntity postParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        builder.addTextBody("city_id", String.valueOf(Preferences.getInstance().getCity().getId()));
        builder.addTextBody("limit", String.valueOf(paging.getLimit()));
        builder.addTextBody("offset", String.valueOf(paging.getOffset()));

        builder.addTextBody("sort", filter.getSortType());

        for (SimpleItem district : filter.getDistricts())
            builder.addTextBody("district[]", String.valueOf(district.getId()));

        for (SimpleItem metro : filter.getMetros())
            builder.addTextBody("metro[]", String.valueOf(metro.getId()));

        if (!currentQuery.isEmpty()) {
            // Splitting on single spaces keeps empty middle parts, so "a  b" sends "a", "", "b".
            // Each part is sent as bytes in the platform default charset.
            String[] query = currentQuery.split(" ");
            if (query.length != 0) {
                for (String q : query)
                    builder.addBinaryBody("query[]", q.getBytes());
            }
        }

        // Coordinates come from the stored geo point, which updateLocation overwrites before
        // reloading.
        LatLng old = Preferences.getInstance().getLastGeoPoint();
        builder.addTextBody("lat", String.valueOf(old.latitude));
        builder.addTextBody("lng", String.valueOf(old.longitude));

        return builder.build();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_catalog, container, false);
        onlineShopView = fragmentView.findViewById(R.id.online_shop_card);

        onlineShopView.setOnClickListener(this);

        return fragmentView;
    }

    /**
     * Decodes images at a quarter of their width and height (one sixteenth of the pixels), two
     * bytes per pixel, with corners rounded by twice the screen density, for example 6 px at
     * density 3.
     */
    private DisplayImageOptions createOptions() {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inSampleSize = 4;
        bfo.inJustDecodeBounds = false;

        return new DisplayImageOptions.Builder()
                .decodingOptions(bfo)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedRightCornersDisplayer((int) (Garnetix.getDensity() * 2.0F)))
                .build();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Menu items are inflated into the activity toolbar, and their clicks come back through
        // onMenuItemClick.
        getContext().getToolbar().inflateMenu(R.menu.catalog_menu);
        getContext().getToolbar().setOnMenuItemClickListener(this);

        // The icon is set on the item looked up in the menu passed in, not the toolbar menu.
        setupFilterIcon(menu.findItem(R.id.filter_settings));
    }

    private void setupFilterIcon(MenuItem filterIcon) {
        filterIcon.setIcon(R.drawable.ic_action_filter);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.filter_settings)
            startFilter();

        if (item.getItemId() == R.id.map) {
            startMapFragment();
        }

        // Returns true for every item, so the click is treated as handled.
        return true;
    }

    private void startMapFragment() {
        MapCatalogFragment mapCatalogFragment = new MapCatalogFragment();
        Bundle bundle = new Bundle();

        // Passes the accumulated list, VIP entries included, so the map shows only what has been
        // loaded so far.
        bundle.putParcelableArrayList("companies", companies);
        getWrapper().setFragment(mapCatalogFragment, bundle, true);
    }

    /**
     * Opens the city chooser, and the empty-list button does the same.
     */
    private void startFilter() {
        getWrapper().setFragment(new ChooseCityFragment(), null, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fragmentView.findViewById(R.id.error_view).setOnClickListener(this);
        fragmentView.findViewById(R.id.empty_button).setOnClickListener(this);

        RecyclerView recyclerView = fragmentView.findViewById(R.id.beauty_shop_list);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // When the view is recreated, the retained companies refill the new adapter so earlier
        // pages are not fetched again.
        if (!companies.isEmpty()) {
            fragmentView.findViewById(R.id.catalog_layout).setVisibility(View.VISIBLE);
            adapter.setItems(companies);

            if (Garnetix.getOnlineShopLink() != null && onlineShopView.getVisibility() == View.GONE) {
                if (companies.size() > 0) {
                    onlineShopView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs before paging is bound so the new RecyclerView starts from an empty list and a
        // reset paging state.
        if (needUpdate)
            reset();

        paging.bindRecyclerView(recyclerView);
    }

    /**
     * Clears paging, adapter and companies together so later pages are not appended to stale
     * results.
     */
    private void reset() {
        paging.reset();
        adapter.clear();
        companies.clear();
    }

    @Override
    public LatLng getLastKnownLocation() {
        return Preferences.getInstance().getLastGeoPoint();
    }

    @Override
    public void onLastLocationDetected(LatLng latLng) {
        if (loaded)
            updateLocation(new LatLng(latLng.latitude, latLng.longitude));
    }

    @Override
    public void onLocationChange(Location location) {
        // Location updates before the first page has loaded are ignored.
        if (!loaded)
            return;

        LatLng newPoint = new LatLng(location.getLatitude(), location.getLongitude());

        // A reload happens only when calculateRange returns more than 1000 between the stored
        // point and the new fix.
        if (GarnetixUtils.calculateRange(Preferences.getInstance().getLastGeoPoint(), newPoint) > 1000) {
            updateLocation(newPoint);
        }
    }

    /**
     * The point is stored first because postParams reads it when building the reloaded request.
     */
    protected void updateLocation(LatLng newPoint) {
        Preferences.getInstance().setLastLat(newPoint.latitude);
        Preferences.getInstance().setLastLng(newPoint.longitude);
        reset();
        paging.load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 88 adds a rating, 8 removes one, FILTER_CODE swaps the filter and 11
            // changes the city. Nothing happens unless the result is RESULT_OK.
            if (requestCode == 88)
                addNewRating(data);

            if (requestCode == 8)
                removeRating(data);

            if (requestCode == FILTER_CODE)
                updateAfterFilterAplly(data);

            if (requestCode == 11)
                updateState(data);
        }
    }

    public void addNewRating(Intent data) {
        Review review = data.getParcelableExtra("review");

        // A missing bsID becomes 0, and an id not in companies leaves the list untouched.
        Company company = findBeautyShopByID(data.getIntExtra("bsID", 0));

        if (company == null)
            return;

        company.addRating(review.getRating());

        // Redraws the whole list because the changed position is not tracked.
        adapter.notifyDataSetChanged();
    }

    public void removeRating(Intent data) {
        Review review = data.getParcelableExtra("review");

        Company company = findBeautyShopByID(data.getIntExtra("bsID", 0));

        if (company == null)
            return;

        company.removeRating(review.getRating());

        adapter.notifyDataSetChanged();
    }

    private Company findBeautyShopByID(int id) {
        // Linear search over the accumulated list that skips entries that are not Company objects.
        for (Parcelable parcelable : companies) {
            if (!(parcelable instanceof Company))
                continue;

            Company company = (Company) parcelable;

            if (company.getId() == id)
                return company;
        }

        return null;
    }

    /**
     * The reload is deferred: needUpdate makes the next onActivityCreated reset the list.
     */
    public void updateState(Intent data) {
        SimpleItem city = data.getParcelableExtra("city");
        Preferences.getInstance().setCity(city);
        currentQuery = "";
        filter.toDefaultInstanceState();
        needUpdate = true;
    }

    public void updateAfterFilterAplly(Intent data) {
        // Replaces the filter object instead of mutating it; the paging lambda reads the field on
        // each call.
        filter = data.getParcelableExtra("filter");
        needUpdate = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.error_view) {
            // Tapping the error view only hides it and does not retry the request.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }

        if (id == R.id.empty_button) {
            startFilter();
        }

        if (id == R.id.online_shop_card) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Garnetix.getOnlineShopLink())));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled, and other codes skip the super call as well. With
        // location enabled, results switch to distance sorting and a load starts.
        if (requestCode == 1) {
            if (Garnetix.isLocationEnabled()) {
                filter.setSortType("distance");
                paging.load();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected AlphaAnimation show(View view) {
        return AnimatorUtil.show(view, 0, 0.8f, 500);
    }

    /**
     * True once onCreateView has inflated the layout.
     */
    public boolean isInit() {
        return fragmentView != null;
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

}
