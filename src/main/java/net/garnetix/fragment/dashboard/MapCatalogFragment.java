/*
 * Shows a list of companies both as markers on a Google map and as swipeable pages, and keeps the
 * two in step. The company list comes from the fragment arguments and is filtered before the pager
 * adapter receives it. Once the map is ready, markers are added in the same order as the list, so
 * a company's list index is also its marker's index. Selecting a page recentres the map and
 * highlights that marker, while tapping a marker moves the pager to the matching page. Page
 * buttons and a popup menu open the company screen, a route, booking, a review or a chat.
 */
package net.garnetix.fragment.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.CompanyPagerAdapter;
import net.garnetix.dialog.entry.PreCreateEntryDialog;
import net.garnetix.fragment.LocationFragment;
import net.garnetix.fragment.review.AddReviewFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.CreateDialogUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.PermissionUtils;

public class MapCatalogFragment extends LocationFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    protected GoogleMap map;

    /**
     * Zoom level used for every camera move that centres on a company.
     */
    protected float zoom = 14.0f;

    /**
     * Index of the highlighted company, shared by the pager and the map; it starts at 0 until a
     * marker is chosen.
     */
    private int selectedPos;

    /**
     * Marker for the user's own position; it stays null until onMapReady adds it.
     */
    private Marker meMarker;

    private CompanyPagerAdapter adapter;

    /**
     * Marker that currently has the active icon, so changePosition can reset it before
     * highlighting another.
     */
    private Marker clickedMapItem;

    private ViewPager pager;

    /**
     * Replaced by removeAds with a filtered list; the same reference is handed to the adapter, so
     * the order here defines pager positions.
     */
    private ArrayList<Company> companies = new ArrayList<>();

    protected MapView mapView;

    /**
     * Filled by writeToMap in company order, so markers.get(i) belongs to companies.get(i).
     */
    private final ArrayList<Marker> markers = new ArrayList<>();

    private View fragmentView;

    @Override
    public void onResume() {
        // MapView needs the host's lifecycle calls forwarded to it; the other lifecycle overrides
        // below forward the rest.
        mapView.onResume();
        ((GarnetixActivity) getContext()).disableDrawer();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is built here, before any view exists, and only receives its company list
        // later in setupPager.
        adapter = new CompanyPagerAdapter(createItemClick());
    }

    private SimpleItemClickListener createItemClick() {
        // One listener serves every clickable view on a page: the popup anchor, the route button,
        // and any other view, which opens the company screen.
        return (v, pos) -> {
            if (v.getId() == R.id.popup) {
                popupClick(v, pos);
            } else if (v.getId() == R.id.route_button) {
                startRoute(companies.get(pos));
            } else {
                Company company = companies.get(pos);
                Bundle args = new Bundle();
                args.putString("title", company.getName());
                args.putInt("bsID", company.getId());
                getWrapper().setFragmentWithoutTransition(new CompanyWrapper(), args, true);
            }
        };
    }

    private void popupClick(View v, int pos) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.getMenuInflater().inflate(R.menu.catalog_item_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(createPopupClick(companies.get(pos)));
        popup.show();
    }

    private void startRoute(Company comp) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q="+ comp.getMarker().getPosition().latitude + "," + comp.getMarker().getPosition().longitude + " (" + comp.getName() + ")"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Garnetix.showToast("Не установлено ни одного приложения для навигации");
        }
    }

    protected PopupMenu.OnMenuItemClickListener createPopupClick(final Company company) {
        return item -> {
            // Returning false when checkAuth fails leaves the menu item unhandled. Otherwise the
            // item whose id matches runs its action, and true is returned even when none matches.
            if(!GarnetixUtils.checkAuth(getChildFragmentManager())) return false;
            if (item.getItemId() == R.id.entry) {
                startEntry(company);
            }
            if (item.getItemId() == R.id.add_review) {
                startAddReview(company);
            }
            if (item.getItemId() == R.id.write) {
                startChat(company);
            }
            return true;
        };
    }

    private void startEntry(Company company) {
        // A worker company goes straight to EntryActivity with the company and worker id. Any
        // other company first gets the PreCreateEntryDialog as a child dialog.
        if (company.isWorker()) {
            Intent intentEntry = new Intent(getContext(), EntryActivity.class);
            intentEntry.putExtra("beauty_shop", company);
            intentEntry.putExtra("master_id", company.getWorkerID());
            getContext().startActivityForResult(intentEntry, 2002);
        } else {
            PreCreateEntryDialog dialog = new PreCreateEntryDialog();

            Bundle args = new Bundle();
            args.putParcelable("beauty_shop", company);
            dialog.setArguments(args);
            dialog.show(getChildFragmentManager(), PreCreateEntryDialog.class.getSimpleName());
        }
    }

    private void startAddReview(Company company) {
        Bundle args = new Bundle();
        args.putInt("bsID", company.getId());

        AddReviewFragment review = new AddReviewFragment();
        // Setting this fragment as the target with request code 88 lets the review screen report
        // back to it.
        review.setTargetFragment(this, 88);
        getWrapper().setFragment(review, args, true);
    }

    private void startChat(Company company) {
        CreateDialogUtil dialogUtil = new CreateDialogUtil(company);
        dialogUtil.createDialog();
        // The listener only runs after the dialog finishes. The getContext check skips navigation
        // if the fragment is no longer attached by then.
        dialogUtil.setDialogListener(dialogArgs -> {
            if (getContext() == null) return;
            getWrapper().setFragmentWithoutTransition(new ChatWrapper(), dialogArgs, true);
        });
    }
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_catalog_map, container, false);
        mapView = fragmentView.findViewById(R.id.map);
        Bundle mapSaveState = null;
        if (savedInstanceState != null) {
            // The map state is kept in its own nested bundle under the key written by
            // onSaveInstanceState.
            mapSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }
        mapView.onCreate(mapSaveState);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run before setupPager, because setupPager passes the companies field to the
        // adapter and removeAds replaces that field.
        removeAds(getArguments().getParcelableArrayList("companies"));
        pager = fragmentView.findViewById(R.id.company_pager);
        fragmentView.findViewById(R.id.find_me_button).setOnClickListener(this);
        pager.setClipToPadding(false);
        setupPager();
        if(Garnetix.isPlayServicesAvailable(getActivity())) {
            // Without Play services the map is never requested, so map stays null and the null
            // checks elsewhere skip all map work.
            mapView.getMapAsync(this);
        }
    }

    private void setupPager() {
        int horizontalMargin = (int) Garnetix.getDimen(R.dimen.horizontal_margin);
        int pageMargin = (int) Garnetix.getDimen(R.dimen.middle_margin);
        pager.setPageMargin(pageMargin);
        pager.setPadding(horizontalMargin, 0, horizontalMargin, 0);
        adapter.setCompanies(companies);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages can be swiped before the map is ready; in that case only the pager moves.
                if (map == null) return;
                LatLng position1 = companies.get(position).getMarker().getPosition();
                changePosition(position1);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(position1, zoom));
            }
        });
    }

    // Keeps only the Company entries, dropping any other items from the list
    private void removeAds(ArrayList<Parcelable> parcelable) {
        companies = new ArrayList<>();
        for (int i = 0; i < parcelable.size(); i++) {
            if(parcelable.get(i) instanceof Company) {
                companies.add((Company) parcelable.get(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.find_me_button) {
            // Does nothing until a location has been detected and the map is ready.
            if (myLastLocation == null || map == null) return;
            LatLng latLng = new LatLng(myLastLocation.getLatitude(), myLastLocation.getLongitude());
            // The zoom is left as it is here, unlike the company moves, which use newLatLngZoom.
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
        if (viewId == R.id.error_view) {
            // Tapping the error view only hides it.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }
    }

    @Override
    public LatLng getLastKnownLocation() {
        // The last location comes from stored preferences, not from a fresh fix.
        return Preferences.getInstance().getLastGeoPoint();
    }

    @Override
    public void onLastLocationDetected(LatLng latLng) {

    }

    @Override
    public void onLocationChange(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Updates arriving before onMapReady are ignored, because there is no marker yet to move.
        if(meMarker != null)
            meMarker.setPosition(latLng);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Finds the list index by comparing the marker's position with each company's marker
        // position. A marker that matches no company gives -1.
        int position = changePosition(marker.getPosition());
        pager.setCurrentItem(position);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
        // Returning true consumes the click, so the map does not run its default marker behaviour
        // and this handler controls the camera.
        return true;
    }

    private LatLng getOldPos() {
        return clickedMapItem == null ? null : clickedMapItem.getPosition();
    }

    /**
     * Returns the company index for the position, or -1. The previous marker is always reset to
     * the plain icon. A new marker is only highlighted, and selectedPos updated, when a match is
     * found.
     */
    private int changePosition(LatLng newLatLng) {
        int newPosition = findPositionByMarker(newLatLng);
        if (clickedMapItem != null) {
            clickedMapItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_point));
        }
        if (newPosition >= 0) {
            selectedPos = newPosition;
            // This relies on writeToMap having filled markers in company order, so this must not
            // run before writeToMap.
            clickedMapItem = markers.get(newPosition);
            clickedMapItem.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_point_active));
        }
        return newPosition;
    }

    private int findPositionByMarker(LatLng latLng) {
        if (latLng == null) return -1;
        for (int i = 0; i < companies.size(); i++) {
            // Uses exact LatLng equality and returns the first match, so two companies at the same
            // coordinates always resolve to the lower index.
            if (companies.get(i).getMarker().getPosition().equals(latLng)) {
                return i;
            }
        }
        return -1;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setOnMarkerClickListener(this);
        detectLastLocation(Preferences.getInstance().getCity().getValue());
        // Markers must exist before changePosition below, since it reads markers by index.
        writeToMap();
        // Skipped when there are no companies. selectedPos
        // starts at 0, so the first company is centred unless a marker was already chosen.
        if (!companies.isEmpty()) {
            MarkerOptions clickedMapModel = companies.get(selectedPos).getMarker();
            // moveCamera jumps without animation, which suits the first view. Later selections use
            // animateCamera.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(clickedMapModel.getPosition(), zoom));
            changePosition(clickedMapModel.getPosition());
        }
        meMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_point_me))
                .position(Preferences.getInstance().getLastGeoPoint()));
    }

    private void writeToMap() {
        mapView.setVisibility(View.VISIBLE);
        // The list is cleared before the map check, so with no map it stays empty instead of
        // keeping markers from an earlier map.
        markers.clear();
        if (map == null) {
            return;
        }
        for (int i = 0; i < companies.size(); i++) {
            Company point = companies.get(i);
            markers.add(map.addMarker(point.getMarker()));
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled. The super call sits inside this branch, so other codes
        // are ignored completely.
        if (requestCode == 1) {
            if (PermissionUtils.isLocationGranted()) {
                map.setMyLocationEnabled(true);
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // MapView writes into a separate bundle built from outState. That bundle is stored under
        // the key onCreateView reads back.
        Bundle mapViewSaveState = new Bundle(outState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        mapView.onSaveInstanceState(mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 2212221 is acted on. The returned intent is
        // relaunched with request code 2002, the same code startEntry uses.
        if (resultCode == Activity.RESULT_OK && requestCode == 2212221 && getContext() != null) {
            getContext().startActivityForResult(data, 2002);
        }

    }
}
