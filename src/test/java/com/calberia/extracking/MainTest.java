/*
 * Drives the main activity under Robolectric after signing a user in through Harness helpers, then
 * checks what the user sees and what the server recorded. Menu picks go through pick, which clicks
 * an options item and drains the main looper. page reads the URL last loaded into the activity's
 * web view. The tests cover the home page for each user type, feedback checks and sending, the
 * privacy page, logging out and the screen each notification action opens.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class MainTest extends Harness {

    /**
     * Idling the main looper after the click lets fragment transactions and posted callbacks
     * finish, so callers can read views and titles right away.
     */
    static void pick(main activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String page(main activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void homeLoadsThePageOfTheDriversClass() throws Exception {
        // Each row holds a phone, an id and the user type expected as the drivertype query value,
        // one row per kind of account.
        String[][] users = {{PHONE, DRIVER_ID, "Driver"}, {"7735550201", "C2001", "Carrier"}, {"6305550901", "A9001", "Agent"}};
        for (String[] user : users) {
            // Preferences are cleared before each sign-in so the previous user's saved session
            // does not carry into the next activity.
            LoginTest.prefs().edit().clear().commit();
            main activity = Robolectric.buildActivity(main.class, signIn(user[0], user[1])).setup().get();
            assertEquals("Home", activity.getActionBar().getTitle());
            assertEquals("https://onlinetracking.fleet.example/ExHome.aspx?drivertype=" + user[2], page(activity));
        }
    }

    @Test
    public void feedbackIsSentTooShortIsRefusedAndPrivacyPolicyLoads() throws Exception {
        main activity = signedIn();
        // Item 10 opens the feedback form. "Too short" is nine characters, one below the
        // ten-character minimum, so it is refused with a toast.
        pick(activity, 10);
        View form = activity.findViewById(R.id.container);
        View send = form.findViewById(R.id.btnFeedback);
        type(form, R.id.textFeedback, "Too short");
        send.performClick();
        assertEquals("Please Enter Feedback (10 char min)", ShadowToast.getTextOfLatestToast());
        // Ten seconds of looper time pass before the check, so the test confirms the send button
        // is enabled after a refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(send.isEnabled());

        // "Dock shut." is exactly ten characters, the smallest accepted length.
        type(form, R.id.textFeedback, "Dock shut.");
        send.performClick();
        waitFor(() -> "Feedback Sent".equals(ShadowToast.getTextOfLatestToast()) && recorded("feedback").length() > 0);
        JSONArray sent = recorded("feedback");
        assertEquals(1, sent.length());
        JSONObject f = sent.getJSONObject(0);
        // Joining the four fields into one string lets a single assertion show every field that
        // differs.
        assertEquals("Dock shut.|" + DRIVER_ID + "|" + PHONE + "|Dale Hopper",
                f.getString("Feedback") + "|" + f.getString("DriverId") + "|" + f.getString("PhoneNumber") + "|" + f.getString("Name"));

        pick(activity, 5);
        assertEquals("Privacy Policy", activity.getActionBar().getTitle());
        assertEquals("https://portal.parcel-service.example/PrivacyPolicy.aspx", page(activity));
    }

    @Test
    public void logOutSignsOffEverywhereAndReturnsToLogin() throws Exception {
        main activity = signedIn();
        FirebaseMessaging push = FirebaseMessaging.getInstance();
        waitFor(() -> push.getSubscribedTopics().containsAll(List.of("all", "drivers")));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every service stop already recorded, so the two stops read after logging out are
        // the ones that logging out caused.
        while (app.getNextStoppedService() != null) { }

        // Item 11 logs out.
        pick(activity, 11);
        waitFor(() -> recorded("logouts").length() > 0);
        JSONObject l = recorded("logouts").getJSONObject(0);
        assertEquals(EX_ID + "|" + DRIVER_ID + "|" + PHONE + "|Dale Hopper",
                l.getString("ExTrackingId") + "|" + l.getString("DriverId") + "|" + l.getString("PhoneNumber") + "|" + l.getString("Name"));
        SharedPreferences prefs = LoginTest.prefs();
        assertFalse(prefs.getBoolean("userLoggedInState", true));
        // Logging out clears the signed-in flag but keeps the tracking id under ex_id_last.
        assertEquals(EX_ID, prefs.getString("ex_id_last", ""));
        waitFor(() -> push.getSubscribedTopics().isEmpty());
        // The order of the stops is checked too: GPSTracker before orderListener.
        assertEquals(GPSTracker.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(orderListener.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(login.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noticeActionsOpenTheirScreens() throws Exception {
        signIn(PHONE, DRIVER_ID);
        // Stored once before the loop, so every activity built in it reads the same selected bid.
        LoginTest.prefs().edit().putString("selected_bid", "Q3002").commit();
        // Each row gives the intent action, the expected title, the selected tab text and the
        // fragment class. A null action gives the home screen.
        String[][] notices = {{null, "Home", "", "homefragment"}, {"1", "Orders", "Current", "ordersfragment"},
                {"2", "Messages", "", "messagesfragment"}, {"3", "Messages", "", "MyMessagesFragment"},
                {"4", "My Bids", "Currently Available", "MyCurrentBidsListFragment"},
                {"5", "Bid Transactions", "Bid Transactions", "TabTransactionsFragment"}};
        for (String[] notice : notices) {
            main activity = Robolectric.buildActivity(main.class, new Intent(RuntimeEnvironment.getApplication(), main.class)
                    .setAction(notice[0])).setup().get();
            ActionBar bar = activity.getActionBar();
            // Only a bar in tab mode has a selected tab, so other modes compare as an empty
            // string.
            String tab = bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS ? bar.getSelectedTab().getText().toString() : "";
            assertEquals(String.join("|", notice[1], tab, notice[3]), String.join("|", bar.getTitle(), tab,
                    activity.getFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName()));
        }
    }
}
