/*
 * Shows a Google map inside a MapView, forwarding each lifecycle call to the view and keeping its
 * saved state in a nested bundle. Once the map is ready it places the marker passed in the
 * arguments, zooms to it, wires a find-me button to the fragment's last known fix, and turns on
 * the my-location layer. The location callbacks inherited from LocationFragment are left empty, so
 * location only feeds myLastLocation for the button.
 */
package net.garnetix.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.util.PermissionUtils;

/**
 * Map fragment
 */

public class MapFragment extends LocationFragment implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private MapView mapView;

    protected View fragmentView;

    private ImageButton findMeButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_map, container, false);

        // Restores the state written by onSaveInstanceState under the same key; null on first
        // creation.
        Bundle mapViewSaveState = savedInstanceState == null ? null : savedInstanceState.getBundle("mapViewSaveState");
        mapView = fragmentView.findViewById(R.id.mapBig);
        // MapView needs onCreate before getMapAsync, and onMapReady fires later with the map.
        mapView.onCreate(mapViewSaveState);
        findMeButton = fragmentView.findViewById(R.id.find_me_button);
        mapView.getMapAsync(this);
        return fragmentView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored first because setupMap, setupFindMe and setupLocationLayer all use
        // this field.
        MapFragment.this.googleMap = googleMap;
        setupMap();
        setupFindMe();
        setupLocationLayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The nested bundle is put into outState before the MapView fills it; the outer bundle
        // keeps that same object, so the map's writes are still saved.
        Bundle mapViewSaveState = new Bundle(outState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        mapView.onSaveInstanceState(mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    private void setupLocationLayer() {
        PermissionUtils.applyMyLocationLayer(googleMap);
    }

    private void setupFindMe() {
        findMeButton.setOnClickListener(view -> {
            // Pressing before any fix has arrived does nothing.
            if (myLastLocation == null) return;
            LatLng latLng = new LatLng(myLastLocation.getLatitude(),
                    myLastLocation.getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        });
    }

    private void setupMap() {
        // The marker comes from the fragment arguments, read with the same key name used for saved
        // map state.
        MarkerOptions options = getArguments().getParcelable("mapViewSaveState");
        googleMap.addMarker(options);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(options.getPosition())
                .zoom(17)
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // The map's own my-location button is hidden; the find-me button is the shown way to
        // recentre.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (requestCode != LocationFragment.LOCATION_PERMISSION) return;
        // The layer is applied before super runs, and super then rebuilds and connects the
        // location client if the permission was granted.
        setupLocationLayer();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public LatLng getLastKnownLocation() {
        return null;
    }

    @Override
    public void onLocationChange(Location location) {

    }

    @Override
    public void onLastLocationDetected(LatLng results) {

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The drawer is locked only when hosted by GarnetixActivity; the following line still calls
        // setCurrentTitle on getContext unconditionally.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.map));
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map view is destroyed while the fragment's view still exists, before super tears it
        // down.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
