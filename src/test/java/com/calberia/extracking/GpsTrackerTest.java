/*
 * Tests the GPSTracker service. start signs in, grants fine location and starts the service, and
 * the @After method destroys it. providers switches location providers on and off and seeds
 * last-known fixes. notice reads the title of the notification with id 1. The tests check the
 * foreground notification, the gpsOff posts when the providers go off and on, and that a fix is
 * posted with its looked-up address and broadcast.
 */
package com.calberia.extracking;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;

import org.json.*;
import org.junit.After;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.*;

public class GpsTrackerTest extends Harness {
    /**
     * These fields are created again for each test.
     */
    Application app = RuntimeEnvironment.getApplication();
    ShadowLocationManager providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    ServiceController<GPSTracker> gps;

    /** Every Geocoder finds Chicago (Robolectric's keeps results per instance, and the app makes one per lookup). */
    @Implements(Geocoder.class)
    public static class ChicagoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The address is the same whatever coordinates and maximum are asked for.
            Address a = new Address(null);
            a.setLocality("Chicago");
            a.setAdminArea("IL");
            a.setPostalCode("60601");
            return List.of(a);
        }
    }

    @After
    public void stopTracker() {
        // gps is null when start never ran. Destroying the service keeps it from running into the
        // next test.
        if (gps != null) gps.destroy();
    }

    GPSTracker start() throws Exception {
        signIn(PHONE, DRIVER_ID);
        // Permission is granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is stored in gps so that the @After method can destroy it.
        return (gps = Robolectric.buildService(GPSTracker.class).create().startCommand(0, 0)).get();
    }

    String notice() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void foregroundNoticeAndProviderOffOnAreReported() throws Exception {
        GPSTracker tracker = start();
        assertEquals(1, shadowOf(tracker).getLastForegroundNotificationId());
        assertEquals("Current Driver: D1001 Dale Hopper", shadowOf(tracker).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // Only with both providers off is the first gpsOff record posted, carrying false. Turning
        // GPS back on posts a second one carrying true.
        providers.setProviderEnabled(GPS_PROVIDER, false);
        providers.setProviderEnabled(NETWORK_PROVIDER, false);
        waitFor(() -> recorded("gpsOff").length() == 1);
        assertEquals("Please Turn on GPS", notice());
        providers.setProviderEnabled(GPS_PROVIDER, true);
        waitFor(() -> recorded("gpsOff").length() == 2);
        JSONObject off = recorded("gpsOff").getJSONObject(0), on = recorded("gpsOff").getJSONObject(1);
        // Several fields are joined into one string, so one assertion checks both records and the
        // driver's fields.
        assertEquals("false true EX1001 D1001 3125550101 Dale Hopper", off.get("isGPSEnabled") + " " + on.get("isGPSEnabled") + " "
                + off.get("ExTrackingId") + " " + off.get("DriverID") + " " + off.get("PhoneNumber") + " " + off.get("Name"));
    }

    @Test
    @Config(shadows = ChicagoGeocoder.class)
    public void fixIsPostedWithItsAddressAndBroadcast() throws Exception {
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(41.8781);
        fix.setLongitude(-87.6298);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        // Both providers get the same fix, so whichever one the tracker reads gives the same
        // position.
        providers.setLastKnownLocation(GPS_PROVIDER, fix);
        providers.setLastKnownLocation(NETWORK_PROVIDER, fix);
        start();
        // The first tick looks the address up on its own thread; the next, a minute later, posts it.
        for (long end = System.currentTimeMillis() + 90000; recorded("locations").length() == 0; Thread.sleep(200)) {
            assertTrue("no location posted", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject p = recorded("locations").getJSONObject(0);
        assertEquals("Chicago IL 60601 EX1001 41.8781 -87.6298 22 63", p.get("Address") + " " + p.get("ExTrackingId") + " "
                + p.get("Latitude") + " " + p.get("Longitude") + " " + p.get("Speed") + " " + p.get("VersionCode"));
        waitFor(() -> "Current Location: Chicago IL 60601".equals(notice()));
        // The broadcast must carry BROADCAST_ACTION and the looked-up address in its "location"
        // extra.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                GPSTracker.BROADCAST_ACTION.equals(i.getAction()) && "Chicago IL 60601".equals(i.getStringExtra("location"))));
    }
}
