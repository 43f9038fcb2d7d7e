/*
 * Stand-in for the Google Maps renderer of Google Play services (model.MarkerOptions). These
 * machines have no Google Play services host, so this is a local substitute written from the app's
 * only caller, DriverPlacementFragment: a builder of a marker's position and title.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        // Null is accepted here, whereas Maps throws for a null position.
        this.position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
