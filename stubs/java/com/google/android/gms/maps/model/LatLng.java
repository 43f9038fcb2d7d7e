/*
 * Stand-in for the Google Maps renderer of Google Play services (model.LatLng). These machines
 * have no Google Play services host, so this is a local substitute written from the app's only
 * caller, DriverPlacementFragment. A plain immutable pair of degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given, whereas Maps clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
