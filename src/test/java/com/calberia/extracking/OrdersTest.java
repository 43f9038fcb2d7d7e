/*
 * Tests the current orders list and order details, and holds the list, tap and colour helpers that
 * the other order tests share. list waits until the list view exists, has an adapter and holds
 * exactly n rows. It then has Robolectric lay out the children so getChildAt returns rows. tap
 * clicks a laid-out row, and colour reads a row's solid background colour.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrdersTest extends Harness {

    /** Waits for the list with id to hold n rows, lays them out and returns it. */
    static ListView list(main a, int id, int n) throws Exception {
        // A one-element array lets the lambda keep the view it found.
        ListView[] l = new ListView[1];
        waitFor(() -> (l[0] = a.findViewById(id)) != null && l[0].getAdapter() != null && l[0].getCount() == n);
        shadowOf(l[0]).populateItems();
        return l[0];
    }

    static void tap(ListView l, int position) {
        // The position also serves as the item id.
        l.performItemClick(l.getChildAt(position), position, position);
    }

    static int colour(View v) {
        // Throws ClassCastException if the background is not a ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void currentOrdersOpenDetails() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(1);
        ListView l = list(a, R.id.orderslist, 2);
        assertEquals("CX7002", text(l.getChildAt(0), R.id.mytext));
        // CX7002, whose Confirmed time OrderUpdatesTest reads, is green; CX7001 is gray.
        assertEquals(Color.GREEN, colour(l.getChildAt(0)));
        assertEquals("CX7001", text(l.getChildAt(1), R.id.mytext));
        assertEquals(Color.GRAY, colour(l.getChildAt(1)));
        tap(l, 1);
        View root = a.findViewById(R.id.container);
        waitFor(() -> a.findViewById(R.id.txtOrderId) != null && text(root, R.id.txtOrderId).equals("CX7001"));
        assertEquals("412", text(root, R.id.txtMiles));
        // Pay is shown as currency with a thousands separator.
        assertEquals("$1,150.00", text(root, R.id.txtPay));
        assertEquals("PO 88812, Ref CHI-4471", text(root, R.id.txtReferences));
        assertEquals("Chicago IL 60632", text(root, R.id.txtOriginState));
        assertEquals("12-14-2026 10:00", text(root, R.id.txtPickupDeadline));
        assertEquals("Columbus OH 43215", text(root, R.id.txtDestState));
        assertEquals("Dock 3", text(root, R.id.txtOriginComments));
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtPay).getVisibility());
    }

    @Test
    public void unreadableDeadlineStaysBlankAndNavigationKeepsWholeAddress() throws Exception {
        // Signs in a second driver whose single order has an unreadable destination deadline.
        main a = Robolectric.buildActivity(main.class, signIn("3125550102", "D1002")).setup().get();
        shadowOf(a).clickMenuItem(1);
        tap(list(a, R.id.orderslist, 1), 0);
        View root = a.findViewById(R.id.container);
        waitFor(() -> a.findViewById(R.id.txtOrderId) != null && text(root, R.id.txtOrderId).equals("CX7101"));
        assertEquals("12-15-2026 09:00", text(root, R.id.txtPickupDeadline));
        // The unreadable deadline leaves its field blank while the pickup deadline still shows.
        assertEquals("", text(root, R.id.txtDestDeadline));
        root.findViewById(R.id.btnDest).performClick();
        // The map query keeps the whole address, including the unit number after '#', instead of
        // losing it as a URI fragment.
        assertEquals("q=1200 S State St #4 Chicago IL", nextStarted().getData().getSchemeSpecificPart());
        root.findViewById(R.id.btnOrigin).performClick();
        assertEquals("q=1 N Broadway #2 Gary IN", nextStarted().getData().getSchemeSpecificPart());
    }

    @Test
    public void detailsWithoutServerSayConnectionUnavailable() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(1);
        ListView l = list(a, R.id.orderslist, 2);
        stopServer();
        // Clearing toasts first keeps an earlier Connection Unavailable toast from satisfying the
        // wait.
        ShadowToast.reset();
        tap(l, 0);
        waitFor(() -> "Connection Unavailable".equals(ShadowToast.getTextOfLatestToast()));
        // No details are filled in when the request fails.
        assertEquals("", text(a.findViewById(R.id.container), R.id.txtOrderId));
    }
}
