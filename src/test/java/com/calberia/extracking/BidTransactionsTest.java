/*
 * Tests the transactions screen of a bid opened from My Bids. The transactions helper walks
 * through the menu, the tab and the list to open one bid. The rate helper fills the number-picker
 * dialog behind a rate field. The tests check that the per-mile and all-in rates are derived from
 * each other through the bid's miles, and how sending, resending, refusal and removal of a bid
 * show in the list. They also check that quoted and closed bids hide the footer where a new bid is
 * entered.
 */
package com.calberia.extracking;

import static com.calberia.extracking.BidsTest.confirm;
import static com.calberia.extracking.BidsTest.containerText;
import static com.calberia.extracking.BidsTest.row;
import static com.calberia.extracking.BidsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calberia.extracking.mybids.current.TabTransactionsLegendDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BidTransactionsTest extends Harness {

    /** Opens the transactions of a bid in My Bids' tab. */
    static main transactions(main a, int tab, int list, int count, int row) throws Exception {
        shadowOf(a).clickMenuItem(9);
        // The tabs are selected only after both exist, since an index into a missing tab would
        // fail.
        waitFor(() -> a.getActionBar().getTabCount() == 2);
        a.getActionBar().getTabAt(tab).select();
        // The wait is for the list to hold the expected number of rows, so that the row click
        // lands on an adapter that is already filled.
        waitFor(() -> BidsTest.texts(a, list, R.id.bidIdentifier).size() == count);
        ((ListView) a.findViewById(list)).performItemClick(null, row, row);
        // The tab count is already 2 before the click, so the wait also checks the second tab's
        // title to know the bid's own tabs have replaced the list tabs.
        waitFor(() -> a.getActionBar().getTabCount() == 2 && "Bid Transactions".contentEquals(a.getActionBar().getTabAt(1).getText()));
        a.getActionBar().getTabAt(1).select();
        // The header is filled after the bid loads, and it shows "Contact" only once it has
        // loaded.
        waitFor(() -> a.findViewById(R.id.txtBidID) != null && containerText(a, R.id.txtBidID).contains("Contact"));
        return a;
    }

    /**
     * A field click opens the picker dialog, and OK commits the values, one digit per picker. Four
     * digits fill pickers 1 to 4, and any other count fills from picker 0. In these tests four
     * digits go to the per-mile field, so 2,8,1,0 reads 28.10. Six digits go to the all-in field,
     * so 1,2,0,0,0,0 reads 1,200.00.
     */
    static void rate(main a, int field, int... digits) {
        a.findViewById(field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        int first = digits.length == 4 ? 1 : 0;
        for (int i = 0; i < digits.length; i++)
            ((NumberPicker) d.findViewById(a.getResources().getIdentifier("numberPicker" + (first + i), "id", a.getPackageName()))).setValue(digits[i]);
        d.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void legendThenPerMileAndAllInBidsListedAndOwnBidRemoved() throws Exception {
        // This opens the first current bid, whose details give 356 miles.
        main a = transactions(signedIn(), 0, R.id.currentbidlist, 2, 0);
        assertEquals("Bid ID: Q3001 | Hot | Contact: Jenny Cole", containerText(a, R.id.txtBidID));
        assertEquals("Enter your bid below.", containerText(a, R.id.txtBidTranHeader));
        shows(a, R.id.transactionlist, R.id.bidder, "Driver 1");
        a.findViewById(R.id.btnLegend).performClick();
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend instanceof TabTransactionsLegendDialog && legend.isShowing());
        legend.findViewById(R.id.btnOk).performClick();
        assertFalse(legend.isShowing());

        // 28.10 per mile times 356 miles gives 10,003.60 all-in.
        rate(a, R.id.txtRateMile, 2, 8, 1, 0);
        assertEquals("10,003.60", containerText(a, R.id.txtAllInRate));
        // A new per-mile rate replaces the old one: 2.50 times 356 gives 890.00.
        rate(a, R.id.txtRateMile, 0, 2, 5, 0);
        assertEquals("890.00", containerText(a, R.id.txtAllInRate));
        a.findViewById(R.id.btnSendBid).performClick();
        // The send button turns off at once, before the server answers.
        assertFalse(a.findViewById(R.id.btnSendBid).isEnabled());
        shows(a, R.id.transactionlist, R.id.bidallrate, "$890.00 Total Bid", "$1,100.00 Total Bid");
        shows(a, R.id.transactionlist, R.id.bidder, "Dale Hopper", "Driver 2");
        assertEquals("$2.50 / Mile", text(row(a, R.id.transactionlist, 0), R.id.bidrate));

        // Ten seconds of main-looper time pass, after which the send button is on again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(a.findViewById(R.id.btnSendBid).isEnabled());
        // Sending again without changing the rate is refused.
        a.findViewById(R.id.btnSendBid).performClick();
        assertEquals("Please Enter a New Bid", ShadowToast.getTextOfLatestToast());
        // Going the other way, an all-in of 1,200.00 divided by 356 miles is 3.3707, which shows
        // as 3.37.
        rate(a, R.id.txtAllInRate, 1, 2, 0, 0, 0, 0);
        assertEquals("3.37", containerText(a, R.id.txtRateMile));
        a.findViewById(R.id.btnSendBid).performClick();
        // The higher bid now comes after the other driver's 1,100.00 row, so the check looks at
        // row 1.
        waitFor(() -> "$1,200.00 Total Bid".equals(text(row(a, R.id.transactionlist, 1), R.id.bidallrate)));
        assertEquals("$3.37 / Mile", text(row(a, R.id.transactionlist, 1), R.id.bidrate));
        assertEquals("Dale Hopper", text(row(a, R.id.transactionlist, 1), R.id.bidder));

        View remove = row(a, R.id.transactionlist, 1).findViewById(R.id.btnRemoveBid);
        // Only the signed-in driver's own row shows a remove button.
        assertEquals(View.INVISIBLE, row(a, R.id.transactionlist, 0).findViewById(R.id.btnRemoveBid).getVisibility());
        assertEquals(View.VISIBLE, remove.getVisibility());
        // The row disappears as soon as the dialog closes, while the toast waits for the server's
        // answer.
        confirm(remove);
        shows(a, R.id.transactionlist, R.id.bidder, "Driver 1");
        waitFor(() -> "Bid Removed".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving the tab and coming back reloads the list from the server, which confirms the
        // removal is stored there.
        a.getActionBar().getTabAt(0).select();
        a.getActionBar().getTabAt(1).select();
        shows(a, R.id.transactionlist, R.id.bidallrate, "$1,100.00 Total Bid");
    }

    @Test
    public void sendRefusesMissingOrZeroRate() throws Exception {
        main a = transactions(signedIn(), 0, R.id.currentbidlist, 2, 0);
        // Pressing send with no rate entered gives the prompt toast.
        a.findViewById(R.id.btnSendBid).performClick();
        assertEquals("Please Enter a New Bid", ShadowToast.getTextOfLatestToast());
        // An all-zero all-in gives a per-mile rate of 0.00 and is refused with a different toast.
        rate(a, R.id.txtAllInRate, 0, 0, 0, 0, 0, 0);
        assertEquals("0.00", containerText(a, R.id.txtRateMile));
        a.findViewById(R.id.btnSendBid).performClick();
        assertEquals("$0 bids not allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bidThatCannotBeSentSaysSo() throws Exception {
        main a = transactions(signedIn(), 0, R.id.currentbidlist, 2, 0);
        rate(a, R.id.txtAllInRate, 0, 5, 0, 0, 0, 0);
        // With the server process stopped, the post fails, and the toast arrives asynchronously,
        // hence the wait.
        stopServer();
        a.findViewById(R.id.btnSendBid).performClick();
        waitFor(() -> "Bid Failed to Send".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ratesTakeEmptyOrDecimalMiles() throws Exception {
        main a = transactions(signedIn(), 0, R.id.currentbidlist, 2, 0);
        TextView miles = a.findViewById(R.id.formulaMiles);
        // With the miles field empty, the per-mile rate equals the all-in rate, 500.00, as if the
        // trip were one mile.
        miles.setText("");
        rate(a, R.id.txtAllInRate, 0, 5, 0, 0, 0, 0);
        assertEquals("500.00", containerText(a, R.id.txtRateMile));
        miles.setText("356.5");
        // Decimal miles are kept: 2.00 per mile times 356.5 gives 713.00.
        rate(a, R.id.txtRateMile, 0, 2, 0, 0);
        assertEquals("713.00", containerText(a, R.id.txtAllInRate));
    }

    @Test
    public void quotedAndClosedBidsTakeNoNewBid() throws Exception {
        // Row 1 of the current list is the quoted bid.
        main a = transactions(signedIn(), 0, R.id.currentbidlist, 2, 1);
        shows(a, R.id.transactionlist, R.id.bidStatus, "Bid Quoted: ", "");
        assertEquals("Your Bid is Currently Quoted", containerText(a, R.id.txtBidTranHeader));
        // The footer is hidden, so there is no way to enter a new bid.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layBidTranFooter).getVisibility());
        assertEquals(View.INVISIBLE, row(a, R.id.transactionlist, 0).findViewById(R.id.btnRemoveBid).getVisibility());

        // The same activity is reused, and the history tab holds one bid.
        transactions(a, 1, R.id.bidhistorylist, 1, 0);
        // The helper's own wait already passes on the previous bid's header, which also contains
        // "Contact", so this wait checks for the new bid's ID.
        waitFor(() -> containerText(a, R.id.txtBidID).contains("Q2990"));
        shows(a, R.id.transactionlist, R.id.bidStatus, "Bid Won ", "Bid Denied ");
        assertEquals("Bid was Won by: Driver 1", containerText(a, R.id.txtBidTranHeader));
        assertEquals("Closed", containerText(a, R.id.txtActiveTime));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layBidTranFooter).getVisibility());
        assertEquals(View.INVISIBLE, row(a, R.id.transactionlist, 1).findViewById(R.id.btnRemoveBid).getVisibility());
    }
}
