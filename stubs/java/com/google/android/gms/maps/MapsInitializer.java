/*
 * Stand-in for the Google Maps renderer of Google Play services (MapsInitializer). These machines
 * have no Google Play services host, so this is a local substitute written from the app's only
 * caller, DriverPlacementFragment. There is nothing to load, so initialize only reports success.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Always succeeds. */
    public static synchronized int initialize(Context context) {
        // The context goes unused, and no error code ever comes back.
        return ConnectionResult.SUCCESS;
    }
}
