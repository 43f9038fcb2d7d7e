/*
 * Robolectric tests of the vehicle screen, menu item 4. open waits until the server's answer fills
 * the year, and served reads the vehicle record the server keeps. One test edits type, year,
 * payload and the driver switch, saves, then reopens the screen to see the saved values. The other
 * checks that a form with an empty field, or with the first spinner entry, is refused with a toast
 * and nothing reaches the server.
 */
package com.calberia.extracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class VehicleTest extends Harness {

    /** Opens Vehicle from the menu and waits until the server's vehicle answer fills the year. */
    static View open(main m, String year) throws Exception {
        shadowOf(m).clickMenuItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        View v = m.getFragmentManager().findFragmentById(R.id.container).getView();
        // The year is filled from the server's answer, so matching it marks the load as done.
        waitFor(() -> year.equals(text(v, R.id.year)));
        return v;
    }

    static JSONObject served() {
        return served("https://api.freight.example:225/ExTrackingVehicle/" + EX_ID);
    }

    @Test
    public void loadsAndUpdatesTheVehicle() throws Exception {
        main m = signedIn();
        View v = open(m, "2022");
        Spinner type = v.findViewById(R.id.vehicletype);
        assertEquals("Sprinter Van Mercedes-Benz Sprinter 2500 3500", type.getSelectedItem() + " " + text(v, R.id.make)
                + " " + text(v, R.id.model) + " " + text(v, R.id.payload));
        assertFalse(((Switch) v.findViewById(R.id.driverSwitch)).isChecked());
        // Spinner position 3 is read back below as the type the server now holds.
        type.setSelection(3);
        type(v, R.id.year, "2024");
        type(v, R.id.payload, "5200");
        ((Switch) v.findViewById(R.id.driverSwitch)).setChecked(true);
        v.findViewById(R.id.btnupdate).performClick();
        // Polls the server until the new year is stored.
        waitFor(() -> "2024".equals(served().optString("Year")));
        View w = open(m, "2024");
        assertEquals("Straight Truck 5200", ((Spinner) w.findViewById(R.id.vehicletype)).getSelectedItem() + " " + text(w, R.id.payload));
        assertTrue(((Switch) w.findViewById(R.id.driverSwitch)).isChecked());
    }

    @Test
    public void incompleteFormIsRefused() throws Exception {
        View v = open(signedIn(), "2022");
        type(v, R.id.model, "");
        v.findViewById(R.id.btnupdate).performClick();
        assertEquals("Please Complete All Options.", ShadowToast.getTextOfLatestToast());
        // Clears the toasts so the next assertion sees a new refusal rather than the first one.
        ShadowToast.reset();
        type(v, R.id.model, "Transit");
        ((Spinner) v.findViewById(R.id.vehicletype)).setSelection(0);
        // With position 0 of the type spinner chosen, the save is refused even though every text
        // field is filled.
        v.findViewById(R.id.btnupdate).performClick();
        assertEquals("Please Complete All Options.", ShadowToast.getTextOfLatestToast());
        // The server's model is unchanged, so neither refusal posted anything.
        assertEquals("Sprinter 2500", served().optString("Model"));
    }
}
