/*
 * Stand-in for the Google Maps renderer of Google Play services (UiSettings). These machines have
 * no Google Play services host, so this is a local substitute written from the app's only caller,
 * DriverPlacementFragment. Nothing is drawn, so the switches change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
