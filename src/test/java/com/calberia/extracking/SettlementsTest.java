/*
 * Robolectric tests of the settlements screen, menu item 7, and its batch details. The static
 * helpers are shared with other tests. shown idles the main looper and returns the container
 * fragment's view. pick drives a date picker dialog. row renders one adapter row and joins its
 * texts. The tests check the list and details against the server's data, date filtering, a failed
 * load sending the user to login, and an adapter row for an end date without a time.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class SettlementsTest extends Harness {

    static View shown(main m) {
        // Idling runs the posted fragment transaction, so findFragmentById finds the fragment that
        // was just chosen.
        shadowOf(Looper.getMainLooper()).idle();
        return m.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Opens My Settlements and waits for the server's batches. */
    static ListView open(main m) throws Exception {
        shadowOf(m).clickMenuItem(7);
        ListView list = shown(m).findViewById(R.id.settlementslist);
        // This driver has two batches on the server, so reaching that count marks the load as
        // done.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    static String row(ListView list, int i, int... ids) {
        // Calling getView with a null convertView inflates a fresh row. The texts are joined by
        // spaces, and trim drops the trailing one.
        View row = list.getAdapter().getView(i, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(text(row, id)).append(' ');
        return s.toString().trim();
    }

    /** Picks a date in the dialog the field opens, as the user does. */
    static void pick(View root, int field, int year, int month, int day) {
        root.findViewById(field).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 10 is November and shows as 11 in the field,
        // as the date filter test asserts.
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work the OK listener posted finish before the caller reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listOpensTheBatchDetails() throws Exception {
        main m = signedIn();
        ListView list = open(m);
        // The start date is shown as raw server text, while the end date is shown as MM/dd/yy.
        assertEquals("B2611 2026-11-01T00:00:00 11/30/26", row(list, 1, R.id.mytext, R.id.mydate, R.id.endDate));
        // Position and id 1 open the second batch, the one checked on the line above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        View d = shown(m);
        waitFor(() -> !text(d, R.id.net).isEmpty());
        assertEquals("B2611 $25.00 $40.00 $995.50", text(d, R.id.settlementid) + " " + text(d, R.id.adminfee) + " "
                + text(d, R.id.depositfee) + " " + text(d, R.id.net));
        ListView orders = d.findViewById(R.id.settlementdetails);
        assertEquals(2, orders.getAdapter().getCount());
        assertEquals("CX6981 Chicago, IL Rockford, IL $210.50", row(orders, 1, R.id.orderid, R.id.origin, R.id.destination, R.id.payamount));
    }

    @Test
    public void dateFilterKeepsBatchesEndingBetweenTheDates() throws Exception {
        main m = signedIn();
        ListView list = open(m);
        View v = shown(m);
        pick(v, R.id.datefrom, 2026, 10, 1);
        pick(v, R.id.dateto, 2026, 11, 12);
        assertEquals("11/01/26 12/12/26", text(v, R.id.datefrom) + " " + text(v, R.id.dateto));
        v.findViewById(R.id.btnSearch).performClick();
        // Of the two batches, only one ends within the chosen range.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("B2611", row(list, 0, R.id.mytext));
    }

    @Test
    public void dateFilterKeepsABatchEndingAtMidnightOfTheFromDay() throws Exception {
        // Starts main signed in as a second driver, who has a single batch.
        main m = Robolectric.buildActivity(main.class, signIn("7735550201", "C2001")).setup().get();
        shadowOf(m).clickMenuItem(7);
        View v = shown(m);
        ListView list = v.findViewById(R.id.settlementslist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The count is 1 both before and after the search, so the test waits for the adapter
        // object to be replaced instead.
        Object loaded = list.getAdapter();
        pick(v, R.id.datefrom, 2026, 11, 1);
        pick(v, R.id.dateto, 2026, 11, 1);
        v.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list.getAdapter() != loaded);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("B2612", row(list, 0, R.id.mytext));
    }

    @Test
    public void failedLoadSaysSoAndGoesToLogin() throws Exception {
        main m = signedIn();
        stopServer();
        shadowOf(m).clickMenuItem(7);
        // A one-element array lets the lambda keep the last started intent. Each poll takes the
        // next started intent until one for the login screen appears.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null && started[0].getComponent().getClassName().equals(login.class.getName()));
        assertTrue(ShadowToast.showedToast("Network Connection Unavailable"));
    }

    @Test
    public void batchWhoseEndDateHasNoTimeStillShows() throws Exception {
        // Built directly, without the screen or the server, to render one row whose end date has
        // only a day part.
        SettlementsListItemDetails batch = new SettlementsListItemDetails();
        batch.setBatchID("B2612");
        batch.setEndDate("2026-12-31");
        ArrayList<SettlementsListItemDetails> batches = new ArrayList<>();
        batches.add(batch);
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new settlementslistadapter(batches, RuntimeEnvironment.getApplication()));
        assertEquals("B2612", row(list, 0, R.id.mytext));
    }
}
