/*
 * Stand-in for the Google Maps renderer of Google Play services (GoogleMap). These machines have
 * no Google Play services host, so this is a local substitute written from the app's only caller,
 * DriverPlacementFragment. Nothing is rendered: the map keeps the markers added (their
 * MarkerOptions, with position and title) and the last camera move, with getters so a test or
 * run can read them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    /** Satellite imagery with roads and labels. */
    public static final int MAP_TYPE_HYBRID = 4;

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate lastCameraUpdate;

    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Moves the camera at once; the move is kept as the last camera update. */
    public synchronized void moveCamera(CameraUpdate update) {
        lastCameraUpdate = update;
    }

    /** The last camera move, or null if the camera was never moved. */
    public synchronized CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    /** Adds a marker drawn as the options describe. */
    public synchronized void addMarker(MarkerOptions options) {
        // Google Maps' addMarker returns the drawn Marker; this returns nothing and only keeps the
        // options.
        markers.add(options);
    }

    /** A copy of the markers on the map, in the order they were added. */
    public synchronized List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Removes every marker; the camera stays where it is. */
    public synchronized void clear() {
        markers.clear();
    }
}
