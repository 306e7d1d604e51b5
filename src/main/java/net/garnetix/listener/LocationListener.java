package net.garnetix.listener;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fused location updates plus the position a screen starts from: getLastKnownLocation supplies
 * it while location services are on, and onLastLocationDetected receives it (or the position
 * found by geocoding the search text).
 */
public interface LocationListener extends com.google.android.gms.location.LocationListener {
    /**
     * The position may come from geocoding the search text rather than from the device.
     */
    void onLastLocationDetected(LatLng latLng);

    LatLng getLastKnownLocation();
}
