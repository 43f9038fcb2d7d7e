/*
 * Stand-in for the Google Maps renderer of Google Play services (GoogleMap). These machines have
 * no Google Play services host, so this is a local substitute written from the app's only caller,
 * DriverPlacementFragment. Nothing is rendered: the map keeps the markers added (their
 * MarkerOptions, with position and title), the last camera move, the map type and the
 * my-location switch, with getters so a test or run can read them.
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
    private int mapType = 1;
    private boolean myLocationEnabled;

    public GoogleMap() {
    }

    public synchronized void setMapType(int type) {
        mapType = type;
    }

    /** The map type last set; 1 (normal) until then. */
    public synchronized int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public synchronized void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public synchronized boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Moves the camera at once; the move is kept as the last camera update. */
    public synchronized void moveCamera(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        lastCameraUpdate = update;
    }

    /** The last camera move, or null if the camera was never moved. */
    public synchronized CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    /** Adds a marker drawn as the options describe. */
    public synchronized void addMarker(MarkerOptions options) {
        if (options == null) {
            throw new NullPointerException("MarkerOptions must not be null");
        }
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
