/*
 * Tracks the device's location for subclasses: on creation it checks the fine-location permission,
 * and if granted builds a GoogleApiClient and connects it, otherwise it asks for the permission
 * and retries once the result says it was granted. When the client connects, fused updates start
 * and the last fix is delivered; updates stop in onPause and restart in onResume, and onStop
 * disconnects and drops the client so onStart builds a new one. Each fix is stored in
 * myLastLocation and passed to onLocationChange. detectLastLocation either takes the subclass's
 * getLastKnownLocation or geocodes a search string in the background, and hands the result to
 * onLastLocationDetected.
 */
package net.garnetix.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.LocationListener;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.PermissionUtils;

public abstract class LocationFragment extends ChildFragment implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * for client location
     **/
    public static final int LOCATION_PERMISSION = 1;

    /**
     * Set only by enableMyLocation; every lifecycle hook below does nothing with the client while
     * it is false.
     */
    private boolean isGranted;

    /**
     * google api client for location detection use
     **/
    private GoogleApiClient googleApiClient;

    /**
     * Latest fix from either getLastLocation on connect or a fused update; null until the first
     * one arrives.
     */
    protected Location myLastLocation;

    public abstract void onLocationChange(Location location);

    /**
     * Only builds the client; callers must call connect, after which onConnected or
     * onConnectionFailed is invoked on this fragment.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableMyLocation();

        if (isGranted) googleApiClient.connect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is null here only after onStop has disconnected and cleared it, so a
        // stop/start cycle gets a fresh client.
        if (isGranted && googleApiClient == null) {
            buildGoogleApiClient();
            googleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the client is still connecting, updates are started later by onConnected instead.
        if (isGranted && googleApiClient != null && googleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isGranted) {
            if (googleApiClient == null) return;
            if (!googleApiClient.isConnected()) return;
            // Stops the updates registered in startLocationUpdates; the client itself stays
            // connected until onStop.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isGranted) {
            if (googleApiClient == null) return;
            // A client that never finished connecting is kept, and onStart will then not rebuild
            // it because it is not null.
            if (googleApiClient.isConnected()) {
                googleApiClient.unregisterConnectionFailedListener(this);
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION) return;

        // A grant reruns enableMyLocation, which sets isGranted and builds and connects the
        // client; a denial leaves everything off.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION))
            enableMyLocation();
    }

    protected void detectLastLocation(final String searchString) {
        // With location enabled the result comes straight from the subclass; otherwise the place
        // is looked up by name.
        if (Garnetix.isLocationEnabled()) {
            onLastLocationDetected(getLastKnownLocation());
        } else {
            detectLocationAsync(searchString);
        }
    }

    private void detectLocationAsync(final String searchString) {
        new AsyncTask<Void, Void, LatLng>() {
            @Override
            protected LatLng doInBackground(Void... params) {
                if (getContext() == null) return null;
                Geocoder coder = new Geocoder(getContext(), Locale.getDefault());
                List<Address> address = new ArrayList<>();
                try {
                    // The country code narrows the lookup, e.g. searchString "Paris" with checked
                    // code "FR" gives the query "Paris, FR"; only the first match is requested.
                    String query = searchString + ", " + Preferences.getInstance().getCheckedCountryCode();
                    address = coder.getFromLocationName(query, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException leaves the list empty, so a failed lookup also falls back to the
                // stored last geo point.
                if (address == null) return Preferences.getInstance().getLastGeoPoint();
                if (address.isEmpty()) return Preferences.getInstance().getLastGeoPoint();
                Address location = address.get(0);
                return new LatLng(location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onPostExecute(LatLng results) {
                // Reached when the fragment had no context or the stored point was null; the
                // callback is then skipped.
                if (results == null) return;
                onLastLocationDetected(results);
            }
        }.execute();
    }

    protected void startLocationUpdates() {
        // Requires a connected client; this fragment is passed as the listener, so fixes arrive in
        // onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates are wanted every 10 seconds, but may arrive as often as every 5 seconds if
        // available, at high accuracy.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * enabling of location of client
     */
    private void enableMyLocation() {
        isGranted = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (isGranted) {
            buildGoogleApiClient();
            googleApiClient.connect();

        } else {
            // The answer comes back through onRequestPermissionsResult with request code
            // LOCATION_PERMISSION.
            PermissionUtils.requestPermission(getContext(), LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION, Garnetix.getStr(R.string.permission_rationale_location));
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Updates start here so a client that connects after onResume still gets them.
        startLocationUpdates();
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        // getLastLocation can return null when no fix is cached; the subclass is then first called
        // on the first update.
        if (mLastLocation != null) {
            myLastLocation = mLastLocation;
            onLocationChange(mLastLocation);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects the same client; onConnected then restarts updates.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        myLastLocation = location;
        onLocationChange(location);
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("Error: ", connectionResult.getErrorCode() + "");
    }

}
