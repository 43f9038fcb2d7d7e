/*
 * Tests chat. push hands a message from a fixed sender to the app's Firebase messaging service,
 * stamped the given number of minutes in the past. chatRow forces a layout so the RecyclerView has
 * bound the row it returns. The tests check that a pushed text is stored, notified and shown, that
 * an image row shows its image view, and that a blank message is not sent while a typed one is
 * shown and posted. They also check that a push older than twenty minutes is dropped.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberia.extracking.sqlite.AppDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class ChatTest extends Harness {

    static void push(String message, String isImage, String image, long minutesAgo) {
        // Each push builds a new service instance. The timestamp is the current time minus
        // minutesAgo times 60,000 ms, so 21 gives 1,260,000 ms.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("/topics/drivers",
                Map.of("message", message, "fromName", "Jenny Cole", "isImage", isImage, "image", image), System.currentTimeMillis() - minutesAgo * 60000));
    }

    /** The chat row at position i, laid out by the RecyclerView: its heading and its message view. */
    static LinearLayout chatRow(RecyclerView rv, int i) {
        // The RecyclerView is measured and laid out on a fixed 1080 by 4000 area first, so the
        // view holders for the positions being read are bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.linearLayoutMsgDialog);
    }

    @Test
    public void pushedTextAndImageAreShownAndTypedMessageIsSent() throws Exception {
        signIn(PHONE, DRIVER_ID);
        push("Load Q3001 is ready", "False", "", 0);
        AppDatabase db = AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication());
        waitFor(() -> db.MessagesDao().getAll().size() == 1);
        // The push's notification carries the intent that opens main, and the test starts main
        // with it as a tap would.
        Notification notice = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123450012);
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("3", open.getAction());
        main a = Robolectric.buildActivity(main.class, open).setup().get();
        RecyclerView rv = a.findViewById(R.id.messagesRecyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        push("picture", "True", "https://api.carrier.example:225/ChatImage/dispatch.png", 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        LinearLayout text = chatRow(rv, 0), image = chatRow(rv, 1);
        // Child 2 of a row holds the heading that starts with the sender's name, child 3 holds the
        // message, and child 4 is the image view.
        assertTrue(((TextView) text.getChildAt(2)).getText().toString().startsWith("Jenny Cole "));
        assertEquals("Load Q3001 is ready", ((TextView) text.getChildAt(3)).getText().toString());
        // An incoming message sits at the start of the row, and the driver's own message sits at
        // the end.
        assertEquals(Gravity.START, ((LinearLayout.LayoutParams) text.getChildAt(3).getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, image.getChildAt(4).getVisibility());

        // A message of only spaces is not added, so the count stays at 2.
        type(a.findViewById(R.id.container), R.id.messageText, "  ");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());
        type(a.findViewById(R.id.container), R.id.messageText, "On my way");
        a.findViewById(R.id.btnSend).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        LinearLayout own = chatRow(rv, 2);
        assertEquals("On my way", ((TextView) own.getChildAt(3)).getText().toString());
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) own.getChildAt(3).getLayoutParams()).gravity);
        // The post reaches the server after the row is shown, so this waits for the server's
        // record.
        waitFor(() -> recorded("messages").length() > 0);
        JSONArray sent = recorded("messages");
        assertEquals(1, sent.length());
        assertEquals("On my way", sent.getJSONObject(0).getString("Message"));
        assertEquals(EX_ID, sent.getJSONObject(0).getString("FromExTrackingId"));
    }

    @Test
    public void chatFromTransactionsDropsPushOlderThanTwentyMinutes() throws Exception {
        main a = BidTransactionsTest.transactions(signedIn(), 0, R.id.currentbidlist, 2, 0);
        a.findViewById(R.id.btnMyMessages).performClick();
        waitFor(() -> a.findViewById(R.id.messagesRecyclerView) != null);
        RecyclerView rv = a.findViewById(R.id.messagesRecyclerView);
        // The first push is stamped 21 minutes old, past twenty, and only the fresh one is kept.
        push("stale", "False", "", 21);
        push("fresh", "False", "", 0);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("fresh", ((TextView) chatRow(rv, 0).getChildAt(3)).getText().toString());
        // The stale push is not saved to the database either.
        assertEquals(1, AppDatabase.getAppDatabase(a).MessagesDao().getAll().size());
    }
}
