/*
 * Covers the order history tab: its list, date filtering, detail view, tab availability by user
 * type and dialog handling. history signs in as the driver, opens menu item 1, waits for two tabs
 * and selects the second. pickDate drives a DatePickerDialog through its positive button. List
 * access and row taps go through OrdersTest.list and OrdersTest.tap, which wait for a given row
 * count.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryTest extends Harness {

    /**
     * month is zero-based as DatePickerDialog takes it, so (2026, 9, 1) is October 1, shown as
     * "10/01/26". Waiting for the dialog to close keeps later clicks from landing on it.
     */
    static void pickDate(View root, int field, int year, int month, int day) throws Exception {
        root.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void historyFiltersByDateAndOpensDetails() throws Exception {
        main a = history();
        ListView l = OrdersTest.list(a, R.id.ordershistorylist, 3);
        assertEquals("CX6996", text(l.getChildAt(0), R.id.mytext));
        // Delivery dates display as month/day/two-digit year.
        assertEquals("11/24/26", text(l.getChildAt(0), R.id.deliverBy));
        View root = a.findViewById(R.id.container);
        // The range runs from October 1 to November 1, 2026. Of the three rows, only CX6993,
        // delivered on October 21, falls inside it.
        pickDate(root, R.id.datefrom, 2026, 9, 1);
        pickDate(root, R.id.dateto, 2026, 10, 1);
        assertEquals("10/01/26", text(root, R.id.datefrom));
        root.findViewById(R.id.btnSearch).performClick();
        l = OrdersTest.list(a, R.id.ordershistorylist, 1);
        assertEquals("CX6993", text(l.getChildAt(0), R.id.mytext));
        OrdersTest.tap(l, 0);
        waitFor(() -> a.findViewById(R.id.txtPOD) != null && text(root, R.id.txtPOD).equals("J. Ortiz"));
        assertEquals("CX6993", text(root, R.id.txtOrderId));
        assertEquals("183", text(root, R.id.txtMiles));
        assertEquals("$560.00", text(root, R.id.txtPay));
        assertEquals("Indianapolis IN 46225", text(root, R.id.txtDestState));
        assertEquals("10-21-2026 09:00", text(root, R.id.txtConfirmed));
        assertEquals("10-21-2026 17:35", text(root, R.id.txtDelivered));
        assertEquals("BOL-6993", text(root, R.id.txtBOL));
    }

    @Test
    public void historyTabOnlyForDriversAndAgents() throws Exception {
        // Each row gives a phone, an id and the expected tab count: one for the carrier and two
        // for the agent.
        String[][] users = {{"7735550201", "C2001", "1"}, {"6305550901", "A9001", "2"}};
        for (String[] u : users) {
            main a = Robolectric.buildActivity(main.class, signIn(u[0], u[1])).setup().get();
            shadowOf(a).clickMenuItem(1);
            // Waiting for the list view means the tab setup has run before the tab count is read.
            waitFor(() -> a.findViewById(R.id.orderslist) != null);
            assertEquals(Integer.parseInt(u[2]), a.getActionBar().getTabCount());
            // the next user signs in where nobody is signed in, so login does not reopen main for this one
            a.getSharedPreferences("extracking_preferences", Context.MODE_PRIVATE).edit().putBoolean("userLoggedInState", false).commit();
        }
    }

    static main history() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(1);
        // Two tabs are expected for the driver, so this wait also covers building the bar.
        waitFor(() -> a.getActionBar().getTabCount() == 2);
        a.getActionBar().getTabAt(1).select();
        return a;
    }

    @Test
    public void searchWithoutDatesKeepsAllAndDateRangeKeepsItsEndDays() throws Exception {
        main a = history();
        ListView l = OrdersTest.list(a, R.id.ordershistorylist, 3);
        Adapter shown = l.getAdapter();
        View root = a.findViewById(R.id.container);
        root.findViewById(R.id.btnSearch).performClick();
        // A new adapter shows the search ran. With no dates chosen, all three rows stay.
        waitFor(() -> l.getAdapter() != shown);
        assertEquals(3, l.getCount());
        pickDate(root, R.id.datefrom, 2026, 9, 21);
        // Both ends fall on October 21, 2026. CX6993, delivered that day, is kept, so both end
        // days count as inside the range.
        pickDate(root, R.id.dateto, 2026, 9, 21);
        root.findViewById(R.id.btnSearch).performClick();
        assertEquals("CX6993", text(OrdersTest.list(a, R.id.ordershistorylist, 1).getChildAt(0), R.id.mytext));
    }

    @Test
    public void rowWithUnreadableDeliveryDateStillShows() {
        HistoryListItemDetails item = new HistoryListItemDetails();
        item.setOrderid("CX6990");
        // The literal string "null" as delivery date must not stop the adapter from building the
        // row.
        item.setDeliverby("null");
        Context c = RuntimeEnvironment.getApplication();
        View row = new orderhistorylistadapter(new ArrayList<>(List.of(item)), c).getView(0, null, new ListView(c));
        assertEquals("CX6990", text(row, R.id.mytext));
    }

    @Test
    public void leavingHistoryWhileItLoadsClosesItsDialog() throws Exception {
        main a = history();
        // Runs the pending fragment transaction so the loading dialog is showing before it is
        // read.
        a.getFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Switching to the first tab while history is still loading must dismiss that dialog.
        a.getActionBar().getTabAt(0).select();
        a.getFragmentManager().executePendingTransactions();
        assertFalse(progress.isShowing());
    }

    @Test
    public void detailsWhileLoggedOutOnlyOpenLogin() throws Exception {
        main a = history();
        ListView l = OrdersTest.list(a, R.id.ordershistorylist, 3);
        // The signed-in flag is cleared after the list has loaded, so only the detail tap sees a
        // logged-out user.
        a.getSharedPreferences("extracking_preferences", Context.MODE_PRIVATE).edit().putBoolean("userLoggedInState", false).commit();
        OrdersTest.tap(l, 0);
        a.getFragmentManager().executePendingTransactions();
        // Other activities may start first, so the loop below skips started intents until the one
        // for login.
        Intent started = nextStarted();
        while (!started.getComponent().getClassName().equals(login.class.getName())) started = nextStarted();
        // The progress dialog is closed rather than left open over the login screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
