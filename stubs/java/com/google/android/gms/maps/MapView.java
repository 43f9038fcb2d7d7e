/*
 * Stand-in for the Google Maps renderer of Google Play services (MapView). These machines have no
 * Google Play services host, so this is a local substitute written from the app's only caller,
 * DriverPlacementFragment. It is a plain View that fills itself with a light colour in place of
 * map tiles, and owns one GoogleMap that records what the app does with it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Google Maps' MapView is a FrameLayout; this is a plain View with no children.
 */
public class MapView extends View {

    private static final int PLACEHOLDER_COLOR = 0xFFE8EEF0;

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lifecycle call forwarded by the hosting fragment; nothing to restore here. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Lifecycle call forwarded by the hosting fragment; nothing to resume here. */
    public void onResume() {
    }

    /** Lifecycle call forwarded by the hosting fragment; nothing to pause here. */
    public void onPause() {
    }

    /** Lifecycle call forwarded by the hosting fragment; nothing to release here. */
    public void onDestroy() {
    }

    /** Lifecycle call forwarded by the hosting fragment; nothing cached to drop here. */
    public void onLowMemory() {
    }

    /**
     * Hands this view's map to the callback. As with the real renderer, the callback is not run
     * inside this call but posted to the main thread's looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The one map of this view (the one getMapAsync hands out), for a test or run to read. */
    public GoogleMap getGoogleMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(PLACEHOLDER_COLOR);
    }
}
