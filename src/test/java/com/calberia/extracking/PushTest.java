/*
 * Robolectric tests of the push messaging service. Each test feeds a message straight into
 * onMessageReceived or onNewToken, then reads what it left behind: the broadcasts the application
 * sent, the notifications posted, the stored token, or what the server recorded. JUnit builds a
 * new instance for each test, so every test gets a fresh service. Bid messages go through the bid
 * helper, which returns only the broadcast actions caused by that one message.
 */
package com.calberia.extracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.google.firebase.messaging.RemoteMessage;

import org.json.*;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.*;
import java.util.stream.Collectors;

public class PushTest extends Harness {
    Application app = RuntimeEnvironment.getApplication();
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Pushes a bid update of this type sent minutesAgo; returns the broadcasts it made. */
    List<String> bid(int minutesAgo, String type, String silent) {
        // Clears earlier broadcasts so the returned list holds only those this message caused.
        shadowOf(app).clearBroadcastIntents();
        // Map.of is immutable, so it is copied into a HashMap before androidSilent is added.
        Map<String, String> data = new HashMap<>(Map.of("type", type, "bidID", "Q3001", "note", "", "effective", "12/12/2026 09:15:00 AM",
                "status", "0", "title", "Bid Q3001 updated", "dispatcher", "Jenny Cole", "msg", "Dispatch answered", "outbid", "1"));
        data.put("androidSilent", silent);
        // Sets the sent time minutesAgo back. For example, 21 minutes is 1,260,000 ms, which the
        // service treats as too old to act on.
        service.onMessageReceived(new RemoteMessage("dispatch", data, System.currentTimeMillis() - minutesAgo * 60000L));
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    String action(int id) {
        // Reads the action of the Intent wrapped in the notification's content PendingIntent,
        // through the shadow.
        return shadowOf(notices.getNotification(id).contentIntent).getSavedIntent().getAction();
    }

    @Test
    public void bidUpdatesNotifyAndBroadcastByType() throws Exception {
        assertEquals(List.of("bid_transaction_Q3001", "bid_details"), bid(0, "1", ""));
        assertEquals("4", action(123450013));
        Notification n = notices.getNotification(123450013);
        assertEquals("Bid Q3001 updated: Dispatch answered", n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("bid_transaction_Q3001"), bid(0, "2", ""));
        assertEquals("5", action(123450014));
        assertEquals(List.of("bid_transaction_Q3001", "bid_details"), bid(0, "3", ""));
        // Type 3 posts its notification under id 0, and that notification's intent carries no
        // action.
        assertNull(action(0));
        assertEquals(List.of(), bid(0, "newOrderNotify", ""));
        assertEquals("1", action(123450015));
        // Four distinct ids were used above, so each of the four messages left exactly one
        // notification.
        assertEquals(4, notices.size());
    }

    @Test
    public void staleMessagesAreDroppedAndSilentOnesOnlyBroadcast() throws Exception {
        // A message 21 minutes old produces neither a broadcast nor a notification.
        assertEquals(List.of(), bid(21, "1", ""));
        assertEquals(List.of("bid_transaction_Q3001"), bid(0, "2", "silent"));
        assertEquals(0, notices.size());
    }

    @Test
    public void chatPushIsBroadcastOnlyToThisApp() throws Exception {
        signIn(PHONE, DRIVER_ID);
        service.onMessageReceived(new RemoteMessage("dispatch", Map.of("message", "Load ready", "fromName", "Jenny Cole", "isImage", "False",
                "image", ""), System.currentTimeMillis()));
        // Picks the newMessage broadcast out of any others that sign-in or the message caused. get
        // fails the test if none was sent.
        Intent sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> "newMessage".equals(i.getAction())).findFirst().get();
        // The intent names this app's package, so it is delivered to this app alone.
        assertEquals(app.getPackageName(), sent.getPackage());
    }

    @Test
    public void newTokenIsStoredAndPostedOnlyWhileSignedIn() throws Exception {
        service.onNewToken("token-out");
        // The token is saved in preferences even while signed out.
        assertEquals("token-out", app.getSharedPreferences("extracking_preferences", Context.MODE_PRIVATE).getString("firebase_token", ""));
        signIn(PHONE, DRIVER_ID);
        service.onNewToken("token-in");
        waitFor(() -> recorded("tokens").length() > 0);
        JSONArray tokens = recorded("tokens");
        // Exactly one recorded token shows that the token received while signed out was never
        // posted.
        assertEquals(1, tokens.length());
        JSONObject p = tokens.getJSONObject(0);
        assertEquals("token-in Dale Hopper D1001 EX1001", p.get("Token") + " " + p.get("Name") + " " + p.get("DriverID") + " " + p.get("ExTrackingID"));
    }
}
