/*
 * Robolectric test of the placement screen, menu item 8. It sets a date range and a radius,
 * searches, and reads the markers recorded on the screen's map. The helpers drive the radius
 * picker dialog and the search's progress dialog the way a user would. The test checks that
 * widening the radius adds origins to those already found.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PlacementTest extends Harness {

    /**
     * Opens the radius picker from the range field, selects the picker index and confirms. Index 0
     * is shown as 75 in the range field.
     */
    static void radius(View root, int index) {
        root.findViewById(R.id.range).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(index);
        d.findViewById(R.id.btnOk).performClick();
    }

    /** Searches and waits until the search's progress dialog is gone. */
    static void search(View root) throws Exception {
        root.findViewById(R.id.btnSearch).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    static List<String> titles(GoogleMap map) {
        List<String> l = new ArrayList<>();
        // Collects the marker titles in the order they were added, which is the order in which the
        // screen placed the origins.
        for (MarkerOptions o : map.getMarkers()) l.add(o.getTitle());
        return l;
    }

    @Test
    public void searchPutsOriginsOnTheMapAndAWiderRadiusBringsMore() throws Exception {
        main m = signedIn();
        shadowOf(m).clickMenuItem(8);
        // shown idles the main looper so the fragment's view and its map view exist before they
        // are read.
        View v = SettlementsTest.shown(m);
        GoogleMap map = ((MapView) v.findViewById(R.id.mapview)).getGoogleMap();
        SettlementsTest.pick(v, R.id.datefrom, 2026, 11, 10);
        SettlementsTest.pick(v, R.id.dateto, 2026, 11, 12);
        radius(v, 0);
        assertEquals("75", text(v, R.id.range));
        search(v);
        assertEquals("[60607 (0mi), 60540 (28mi)]", titles(map).toString());
        // Checks that the first marker sits at the server's coordinates, to within 1e-9 degrees.
        assertEquals(41.8756, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        radius(v, 3);
        search(v);
        // Each origin appears once after the second search, so the earlier markers are not left
        // beside the new ones.
        assertEquals("[60607 (0mi), 60540 (28mi), 61101 (79mi), 46225 (164mi), 48202 (237mi)]", titles(map).toString());
    }
}
