/*
 * Tests the My Bids lists with shared helpers that other test classes also import. texts reads one
 * view's text from each adapter row. shows waits for a whole list and then asserts it. row builds
 * a row through the adapter. confirm presses a remove button and approves its dialog. pickDate
 * sets a date field. The tests cover opening a bid, removing a current bid so it moves to history
 * and restoring it, searching history by dates, and reloading on the "bid_details" broadcast,
 * including after a failed fetch.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calberia.extracking.api.VolleyInstance;
import com.calberia.extracking.mybids.current.DialogRemoveBidCurrentList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class BidsTest extends Harness {
    /**
     * This is the server's current-bid list for this account. It is used to wait until a removal
     * or restore has reached the server.
     */
    static final String CURRENT_BIDS = "https://api.carrier.example:225/ExTrackingCurrentBids/" + EX_ID;

    /** Texts of id in the rows the list's adapter draws (none before it has one). */
    static List<String> texts(main a, int list, int id) {
        List<String> texts = new ArrayList<>();
        ListView l = a.findViewById(list);
        // The loop stops at once when the list or its adapter is missing and returns an empty
        // list, so an empty expectation also matches a list that has not loaded.
        for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) texts.add(text(row(a, list, i), id));
        return texts;
    }

    /** Waits until the list shows these texts. */
    static void shows(main a, int list, int id, String... expected) throws Exception {
        // The wait alone would fail with a bare "timed out". The finally block repeats the
        // comparison, so its failure replaces the timeout and shows both lists.
        try {
            waitFor(() -> List.of(expected).equals(texts(a, list, id)));
        } finally {
            assertEquals(List.of(expected), texts(a, list, id));
        }
    }

    static View row(main a, int list, int i) {
        ListView l = a.findViewById(list);
        // The row comes from the adapter rather than from the ListView's children, which need not
        // exist before layout.
        return l.getAdapter().getView(i, null, l);
    }

    static String containerText(main a, int id) {
        // The lookup searches only the container view.
        return text(a.findViewById(R.id.container), id);
    }

    static void confirm(View button) throws Exception {
        button.performClick();
        // The latest dialog must be the removal dialog, and ok is its confirm button.
        DialogRemoveBidCurrentList d = (DialogRemoveBidCurrentList) ShadowDialog.getLatestDialog();
        d.ok.performClick();
        // The wait holds until the dialog has closed, so later steps see the result of the
        // removal.
        waitFor(() -> !d.isShowing());
    }

    static void pickDate(main a, int field, int y, int m, int d) {
        a.findViewById(field).performClick();
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a zero-based month.
        p.updateDate(y, m, d);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the date-set callback has written the field before the next
        // step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void currentListOpensBidAndRemoveMovesItToHistoryAndBack() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(9);
        // Both bids are in the current list, the hot one first and the quoted one second.
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3001 | Hot", "Bid ID: Q3002 | Quoted");
        // a quoted bid (Status 3) cannot be removed
        assertEquals(View.INVISIBLE, row(a, R.id.currentbidlist, 1).findViewById(R.id.btnRemoveBid).getVisibility());

        ((ListView) a.findViewById(R.id.currentbidlist)).performItemClick(null, 0, 0);
        waitFor(() -> a.findViewById(R.id.bidID) != null && containerText(a, R.id.bidID).contains("Contact"));
        assertEquals("Bid Details", a.getActionBar().getSelectedTab().getText());
        assertEquals("Bid ID: Q3001 | Hot356 Miles |  | 12 Miles from Pickup | Contact: Jenny Cole", containerText(a, R.id.bidID));
        assertEquals("YES", containerText(a, R.id.txtDockHigh));

        // Reopening the list from the details tab shows both bids again.
        shadowOf(a).clickMenuItem(9);
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3001 | Hot", "Bid ID: Q3002 | Quoted");
        confirm(row(a, R.id.currentbidlist, 0).findViewById(R.id.btnRemoveBid));
        // the list reloads without waiting for the post's answer, so reopen it once the server has it
        waitFor(() -> !get(CURRENT_BIDS).contains("Q3001"));
        shadowOf(a).clickMenuItem(9);
        waitFor(() -> a.getActionBar().getTabCount() == 2);
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3002 | Quoted");

        a.getActionBar().getTabAt(1).select();
        shows(a, R.id.bidhistorylist, R.id.bidIdentifier, "Q3001", "Q2990");
        // only an open bid can be taken back
        assertEquals(View.GONE, row(a, R.id.bidhistorylist, 1).findViewById(R.id.btnRemoveBid).getVisibility());
        // Each range matches the day of only one bid, so the two searches show that history is
        // filtered by each bid's date.
        pickDate(a, R.id.datefrom, 2026, 10, 19);
        pickDate(a, R.id.dateto, 2026, 10, 21);
        a.findViewById(R.id.btnSearch).performClick();
        shows(a, R.id.bidhistorylist, R.id.bidIdentifier, "Q2990");
        pickDate(a, R.id.datefrom, 2026, 11, 1);
        pickDate(a, R.id.dateto, 2026, 11, 13);
        a.findViewById(R.id.btnSearch).performClick();
        shows(a, R.id.bidhistorylist, R.id.bidIdentifier, "Q3001");

        // Removing a bid from history restores it, and the server then lists it as current again.
        confirm(row(a, R.id.bidhistorylist, 0).findViewById(R.id.btnRemoveBid));
        waitFor(() -> "Driver Bid Status Updated".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> get(CURRENT_BIDS).contains("Q3001"));
        a.getActionBar().getTabAt(0).select();
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3001 | Hot", "Bid ID: Q3002 | Quoted");
    }

    @Test
    public void historySearchOfOneDayKeepsThatDaysBids() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(9);
        waitFor(() -> a.getActionBar().getTabCount() == 2);
        a.getActionBar().getTabAt(1).select();
        shows(a, R.id.bidhistorylist, R.id.bidIdentifier, "Q2990");
        pickDate(a, R.id.datefrom, 2026, 10, 21);
        pickDate(a, R.id.dateto, 2026, 10, 21);
        a.findViewById(R.id.btnSearch).performClick();
        // With no expected texts, this waits for an empty list.
        shows(a, R.id.bidhistorylist, R.id.bidIdentifier);
        pickDate(a, R.id.datefrom, 2026, 10, 20);
        pickDate(a, R.id.dateto, 2026, 10, 20);
        a.findViewById(R.id.btnSearch).performClick();
        shows(a, R.id.bidhistorylist, R.id.bidIdentifier, "Q2990");
    }

    @Test
    public void bidBroadcastReloadsCurrentListOnce() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(9);
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3001 | Hot", "Bid ID: Q3002 | Quoted");
        // The dialogs shown so far are counted. After the broadcast exactly one more must appear
        // and close, which shows the list reloads once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        a.sendBroadcast(new Intent("bid_details"));
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3001 | Hot", "Bid ID: Q3002 | Quoted");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bidDetailsLoadAgainAfterAFailedFetch() throws Exception {
        main a = signedIn();
        shadowOf(a).clickMenuItem(9);
        shows(a, R.id.currentbidlist, R.id.bidIdentifier, "Bid ID: Q3001 | Hot", "Bid ID: Q3002 | Quoted");
        ((ListView) a.findViewById(R.id.currentbidlist)).performItemClick(null, 0, 0);
        waitFor(() -> a.findViewById(R.id.bidID) != null && containerText(a, R.id.bidID).contains("Contact"));
        stopServer();
        a.sendBroadcast(new Intent("bid_details"));
        waitFor(() -> "Connection Unavailable".equals(ShadowToast.getTextOfLatestToast()));
        // startServer resets the Volley instance, so the app's instance is saved and put back to
        // make the retry go through the same instance as the failed fetch.
        VolleyInstance volley = VolleyInstance.getVolleyInstance();
        startServer();
        VolleyInstance.setVolleyInstance(volley);
        // The toasts are cleared so the final count covers only the retry.
        ShadowToast.reset();
        int dialogs = ShadowDialog.getShownDialogs().size();
        a.sendBroadcast(new Intent("bid_details"));
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
