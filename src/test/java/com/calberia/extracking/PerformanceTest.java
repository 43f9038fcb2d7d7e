/*
 * Robolectric tests for the performance screen, opened from menu item 6 of the signed-in main
 * activity. One test waits until the server's figures fill the total field, then compares every
 * counter and the two day counts. The other leaves the screen before the load ends and checks that
 * the progress dialog it opened is closed.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class PerformanceTest extends Harness {

    /**
     * Builds the expected text for a server timestamp by counting whole days up to now at test
     * time, so the assertion keeps matching as the clock moves. The count truncates, so 47 hours
     * gives 1.
     */
    static String ago(String when) {
        return ChronoUnit.DAYS.between(LocalDateTime.parse(when), LocalDateTime.now()) + " Days Ago";
    }

    @Test
    public void showsTheServersFigures() throws Exception {
        main m = signedIn();
        shadowOf(m).clickMenuItem(6);
        // Runs the posted fragment transaction so that the container holds the new fragment's view
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View v = m.getFragmentManager().findFragmentById(R.id.container).getView();
        // The screen shows 67 for two of three, so the percentage is rounded, not truncated.
        waitFor(() -> !text(v, R.id.total).isEmpty());
        // two of the three delivered orders were on time; the last was delivered 2026-11-24 15:10
        assertEquals("67% 2 1 14 3 1 0 20", text(v, R.id.ontime) + " " + text(v, R.id.unavailable) + " " + text(v, R.id.noanswer)
                + " " + text(v, R.id.totalaccepted) + " " + text(v, R.id.refused) + " " + text(v, R.id.csxapproved)
                + " " + text(v, R.id.wontnegotiate) + " " + text(v, R.id.total));
        assertEquals(ago("2026-11-20T09:30:00"), text(v, R.id.lastturneddown));
        assertEquals(ago("2026-11-24T15:10:00"), text(v, R.id.lastjob));
    }

    @Test
    public void leavingWhileLoadingClosesTheDialog() throws Exception {
        main m = signedIn();
        shadowOf(m).clickMenuItem(6);
        // Commits the switch without idling the main looper, so the progress dialog is up when the
        // next menu item is clicked.
        m.getFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Menu item 0 swaps another fragment in while the figures are still loading.
        shadowOf(m).clickMenuItem(0);
        m.getFragmentManager().executePendingTransactions();
        assertFalse(progress.isShowing());
    }
}
