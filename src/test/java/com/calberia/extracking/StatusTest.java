/*
 * Robolectric tests of the status screen, menu item 3. Each test sets availability, moving or
 * notes, presses the status button, and waits until the server's stored status shows the change.
 * It then reopens the screen to check that the values are read back. The field m holds the
 * signed-in main activity and must be set before open is called. served reads the server's current
 * record for this driver.
 */
package com.calberia.extracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;

import com.calberia.extracking.api.VolleyInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;


public class StatusTest extends Harness {
    main m;

    /** Opens Status from the menu and waits until the server's status answer fills the notes. */
    View open(String notes) throws Exception {
        shadowOf(m).clickMenuItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        View v = m.getFragmentManager().findFragmentById(R.id.container).getView();
        // The notes text is filled from the status answer, so matching it marks the screen as
        // loaded.
        waitFor(() -> notes.equals(text(v, R.id.textNotes)));
        return v;
    }

    /** What the server's status call answers now. */
    static JSONObject served() {
        return served("https://dev.statusservice.example:225/ExTrackingStatus/" + EX_ID);
    }

    static boolean on(View v, int id) {
        return ((Switch) v.findViewById(id)).isChecked();
    }

    @Test
    public void availablePostsTheBroadcastLocation() throws Exception {
        m = signedIn();
        View v = open("Prefers Midwest lanes");
        assertTrue(on(v, R.id.switchAvail));
        // Sends the location broadcast the screen listens for. Idling lets its receiver run before
        // the save.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GPSTracker.BROADCAST_ACTION).putExtra("location", "Joliet, IL"));
        shadowOf(Looper.getMainLooper()).idle();
        type(v, R.id.textNotes, "Reefer ok");
        v.findViewById(R.id.btnstatus).performClick();
        // The save is asynchronous, so the test polls the server until the broadcast city appears.
        waitFor(() -> "Joliet, IL".equals(served().optString("NextCity")));
        assertEquals(1, served().optInt("Available"));
        // Reopening shows the typed notes, so they were posted along with the location.
        assertTrue(on(open("Reefer ok"), R.id.switchAvail));
    }

    @Test
    public void notAvailableUntilADateIsReadBack() throws Exception {
        m = signedIn();
        View v = open("Prefers Midwest lanes");
        v.findViewById(R.id.switchAvail).performClick();
        // Turning availability off shows the date and time fields.
        assertEquals(View.VISIBLE, v.findViewById(R.id.viewwhen).getVisibility());
        ((DatePicker) v.findViewById(R.id.datewhen)).updateDate(2026, 11, 20);
        TimePicker t = v.findViewById(R.id.time);
        t.setHour(9);
        t.setMinute(5);
        v.findViewById(R.id.btnstatus).performClick();
        waitFor(() -> served().optInt("Available") == 0);
        // The picker's month index 11 is sent as month 12, and the minute is padded to two digits.
        assertEquals("2026-12-20 09:05", served().optString("NextAvailable"));
        View w = open("Prefers Midwest lanes");
        assertFalse(on(w, R.id.switchAvail));
        DatePicker d = w.findViewById(R.id.datewhen);
        t = w.findViewById(R.id.time);
        // When read back, the picker holds the zero-based month 11 and the unpadded minute 5.
        assertEquals("2026/11/20 9:5", d.getYear() + "/" + d.getMonth() + "/" + d.getDayOfMonth() + " " + t.getHour() + ":" + t.getMinute());
    }

    @Test
    public void movingNeedsCityAndStateAndIsReadBack() throws Exception {
        m = signedIn();
        View v = open("Prefers Midwest lanes");
        v.findViewById(R.id.switchMoving).performClick();
        v.findViewById(R.id.btnstatus).performClick();
        // City is checked before state, so with neither set, the city message comes first.
        assertEquals("City Mandatory", ShadowToast.getTextOfLatestToast());
        type(v, R.id.txtcity, "Madison");
        v.findViewById(R.id.btnstatus).performClick();
        assertEquals("State Mandatory...", ShadowToast.getTextOfLatestToast());
        // After both refusals, the server still holds the value it started with, so nothing was
        // posted.
        assertEquals(1, served().optInt("Available"));
        Spinner state = v.findViewById(R.id.spinstate);
        state.setSelection(((ArrayAdapter<CharSequence>) state.getAdapter()).getPosition("WI"));
        v.findViewById(R.id.btnstatus).performClick();
        waitFor(() -> served().optInt("Available") == 2);
        View w = open("Prefers Midwest lanes");
        // Both switches being on is read back from the saved move.
        assertTrue(on(w, R.id.switchMoving) && on(w, R.id.switchMovingAvail));
        assertEquals("Madison", text(w, R.id.txtcity));
        assertEquals("WI", ((Spinner) w.findViewById(R.id.spinstate)).getSelectedItem());
        // not available on arrival: the after-move date goes with the move
        w.findViewById(R.id.switchMovingAvail).performClick();
        ((DatePicker) w.findViewById(R.id.availableaftermove)).updateDate(2026, 11, 18);
        w.findViewById(R.id.btnstatus).performClick();
        // The default of true means a missing field does not end the wait.
        waitFor(() -> !served().optBoolean("AvailableDMove", true));
        View x = open("Prefers Midwest lanes");
        DatePicker d = x.findViewById(R.id.availableaftermove);
        assertFalse(on(x, R.id.switchMovingAvail));
        assertEquals("2026/11/18 Madison WI", d.getYear() + "/" + d.getMonth() + "/" + d.getDayOfMonth() + " " + text(x, R.id.txtcity)
                + " " + ((Spinner) x.findViewById(R.id.spinstate)).getSelectedItem());
        // back to available on arrival on the same screen: the after-move date sent before is not sent again
        Set<?> pending = ReflectionHelpers.getField(VolleyInstance.getVolleyInstance().queue, "mCurrentRequests");
        // pending is Volley's live set of in-flight requests, read by reflection, and it empties
        // once a save's request is done. Resetting the toasts lets each save below be counted by
        // its toast.
        ShadowToast.reset();
        x.findViewById(R.id.btnstatus).performClick();
        // Saves once unchanged and waits for both the toast and an empty queue, so the next click
        // starts after the previous request has finished.
        waitFor(() -> ShadowToast.shownToastCount() == 1 && pending.isEmpty());
        x.findViewById(R.id.switchMovingAvail).performClick();
        x.findViewById(R.id.btnstatus).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2 && pending.isEmpty());
        // The last save sent available on arrival as true.
        assertTrue(served().optBoolean("AvailableDMove"));
    }
}
