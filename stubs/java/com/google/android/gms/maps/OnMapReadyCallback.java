/*
 * Stand-in for the Google Maps renderer of Google Play services (OnMapReadyCallback). These
 * machines have no Google Play services host, so this is a local substitute written from the app's
 * only caller, DriverPlacementFragment.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /** Called once the map of a MapView can be used. */
    void onMapReady(GoogleMap googleMap);
}
