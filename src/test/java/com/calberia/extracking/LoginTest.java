/*
 * Tests the login screen. prefs reads the app's preference file, launch starts login with a given
 * intent action, and press types the pair and taps sign-in. The tests check that sign-in stores
 * the driver and its flag, and that a fresh launch asks for fine location. They also check that
 * empty or unknown pairs are refused, and that a relaunch while signed in forwards to main, except
 * when the stored pair no longer signs in.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Harness {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("extracking_preferences", Context.MODE_PRIVATE);
    }

    static login launch(String action) {
        return Robolectric.buildActivity(login.class, new Intent(RuntimeEnvironment.getApplication(), login.class)
                .setAction(action)).setup().get();
    }

    static boolean isMain(Intent i) {
        return i != null && i.getComponent() != null && main.class.getName().equals(i.getComponent().getClassName());
    }

    static void press(login activity, String phone, String driverId) {
        type(activity.findViewById(R.id.container), R.id.mobilephone, phone);
        type(activity.findViewById(R.id.container), R.id.driverid, driverId);
        // Sign-in is triggered by a lone ACTION_UP touch event rather than performClick.
        activity.findViewById(R.id.sign_in_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void signInOpensMainAndKeepsTheDriver() throws Exception {
        Intent intent = signIn(PHONE, DRIVER_ID);
        assertEquals(main.class.getName(), intent.getComponent().getClassName());
        assertTrue(prefs().getBoolean("userLoggedInState", false));
        assertEquals(EX_ID, prefs().getString("ex_id", ""));
        assertEquals("0", prefs().getString("class_id", ""));
    }

    @Test
    public void freshLoginAsksLocationAndRefusesWrongOrEmptyPairs() throws Exception {
        login activity = launch(null);
        Intent ask = nextStarted();
        // The permission request shows up as a started activity with the request-permissions
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        press(activity, PHONE, "");
        press(activity, "", DRIVER_ID);
        // Pressing with either field empty stores nothing.
        assertFalse(prefs().contains("mobile_phone"));

        press(activity, PHONE, "D9999");
        waitFor(() -> "Login Failed".equals(ShadowToast.getTextOfLatestToast()));
        // There is exactly one toast, so the two empty presses showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(nextStarted());
        assertFalse(prefs().getBoolean("userLoggedInState", false));
    }

    @Test
    public void relaunchWhileSignedInGoesStraightToMain() throws Exception {
        signIn(PHONE, DRIVER_ID);
        launch("2");
        Intent[] started = new Intent[1];
        waitFor(() -> isMain(started[0] = nextStarted()));
        // The relaunch's action "2" is passed on to main.
        assertEquals("2", started[0].getAction());

        // The stored pair no longer signs in: login stays and forgets the sign-in.
        prefs().edit().putString("driver_id", "D9999").commit();
        launch(null);
        waitFor(() -> "Error Logging In.".equals(ShadowToast.getTextOfLatestToast()));
        // The default here is true, so the check proves the flag was stored as false.
        assertFalse(prefs().getBoolean("userLoggedInState", true));
        // The loop drains every started intent and checks that none opens main.
        for (Intent i; (i = nextStarted()) != null; ) assertFalse(isMain(i));
    }
}
