/*
 * Stand-in for the Google Maps renderer of Google Play services (CameraUpdate). These machines
 * have no Google Play services host, so this is a local substitute written from the app's only
 * caller, DriverPlacementFragment. It records the target and zoom a camera move asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Google Maps' CameraUpdate has no getters; these exist only here, for tests to read.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Where the camera is to centre. */
    public LatLng getTarget() {
        return target;
    }

    /** The zoom level asked for. */
    public float getZoom() {
        return zoom;
    }
}
