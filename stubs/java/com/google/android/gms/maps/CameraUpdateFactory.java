/*
 * Stand-in for the Google Maps renderer of Google Play services (CameraUpdateFactory). These
 * machines have no Google Play services host, so this is a local substitute written from the app's
 * only caller, DriverPlacementFragment.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * A move that centres the camera on latLng at the given zoom level. A null latLng throws
     * NullPointerException (DriverPlacementFragment relies on a move to a missing position
     * failing).
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(latLng, zoom);
    }
}
