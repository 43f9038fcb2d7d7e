/*
 * Stand-in for the Google Maps renderer of Google Play services (UiSettings). These machines have
 * no Google Play services host, so this is a local substitute written from the app's only caller,
 * DriverPlacementFragment. It only remembers the switches; all start enabled.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public synchronized void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public synchronized boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public synchronized void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public synchronized boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public synchronized void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public synchronized boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
