/*
 * Exercises the app's messages screen and its SMS handling: sending through SmsManager, storing
 * rows in the sms content provider and receiving broadcast texts. messages signs in and opens the
 * list through menu item 2. send and receive are the two ends of the flow. send types and submits
 * text and reports the destination number. receive builds a raw deliver PDU and broadcasts it the
 * way the platform delivers an incoming text. Assertions read stored rows from the Harness sms
 * provider and from the list adapter.
 */
package com.calberia.extracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.calberia.extracking.stubs.SmsProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.*;

public class MessagesTest extends Harness {
    Context app = RuntimeEnvironment.getApplication();

    /** What Robolectric's phone lacks: an SMS subscription and a notification sound. */
    @Before
    public void phone() {
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo());
    }

    static ListView messages() throws Exception {
        main activity = signedIn();
        shadowOf(activity).clickMenuItem(2);
        waitFor(() -> activity.findViewById(R.id.messagelist) != null);
        return activity.findViewById(R.id.messagelist);
    }

    /** Sends text under the network operator's name; returns the number it went to. */
    String send(View root, String operator, String text) {
        // The destination depends on this name, so it is set before each send.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(operator);
        type(root, R.id.messagetext, text);
        root.findViewById(R.id.codeButton).performClick();
        // Reads the last multipart send, so even a short single-part text is expected to go out
        // through the multipart call.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress();
    }

    /** Delivers an SMS from a number of even length (a GSM deliver PDU, UCS-2 body) as the phone does. */
    void receive(String from, String body) {
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // For from = "6245" this starts "0004" + "04" (four digits) + "81". The digit pairs are
        // then added swapped as "26" and "54", giving "000404812654".
        StringBuilder hex = new StringBuilder(String.format("0004%02x81", from.length()));
        // Reads charAt(i + 1), so an odd-length number would throw here.
        for (int i = 0; i < from.length(); i += 2) hex.append(from.charAt(i + 1)).append(from.charAt(i));
        // The last header byte is the body length in bytes. UTF-16BE uses two bytes per character
        // here, so "Call me back when you can" (25 characters) gives 0x32.
        byte[] head = HexFormat.of().parseHex(hex.append(String.format("000862212100000000%02x", ud.length)));
        byte[] pdu = Arrays.copyOf(head, head.length + ud.length);
        System.arraycopy(ud, 0, pdu, head.length, ud.length);
        // The "pdus" extra is an array of byte arrays, as the SMS_RECEIVED action carries it.
        // Idling afterwards lets the receivers run before the assertions.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][]{pdu}), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendGoesToOperatorShortCodeAndIsStoredAsSent() throws Exception {
        ListView list = messages();
        View root = (View) list.getParent();
        // Each operator name yields its own short code. The last name, unlike the others here,
        // yields 6245.
        assertEquals("500", send(root, "t-mobile", "At dock 4"));
        assertEquals(1, list.getCount());
        assertEquals("At dock 4", text(list.getAdapter().getView(0, null, list), R.id.mytext));
        assertEquals("messages@company.example \nDale Hopper | D1001\nAt dock 4",
                String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));
        ContentValues sent = sms.getRows().get(0);
        // Type 2 is the sent-message type in the platform's SMS provider.
        assertEquals("At dock 4 2", sent.getAsString("body") + " " + sent.getAsString("type"));
        // The input box is cleared after a successful send.
        assertEquals("", text(root, R.id.messagetext));
        assertEquals("121", send(root, "AT&T", "a"));
        assertEquals("121", send(root, "Cricket", "b"));
        assertEquals("500", send(root, "Metro", "c"));
        assertEquals("6245", send(root, "Prairie Wireless", "d"));
    }

    @Test
    public void failedSendKeepsTheTypedTextAndListClosesItsCursor() throws Exception {
        Cursor[] given = new Cursor[1];
        // Replaces the sms provider for this test. Queries keep the returned cursor in given so
        // the test can check it was closed. Every insert throws SecurityException, which makes
        // storing the sent text fail.
        ShadowContentResolver.registerProviderInternal("sms", new SmsProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return given[0] = super.query(uri, projection, selection, args, order);
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                throw new SecurityException("no permission to write SMS");
            }
        });
        View root = (View) messages().getParent();
        // The list has closed the cursor it read by the time it is shown.
        assertTrue(given[0].isClosed());
        send(root, "t-mobile", "At dock 4");
        // A failed store shows the error toast and leaves the typed text in place for another try.
        assertEquals("Error Sending! At dock 4", ShadowToast.getTextOfLatestToast() + " " + text(root, R.id.messagetext));
    }

    @Test
    public void onlyDispatchSmsIsKeptNoticedAndListed() throws Exception {
        // The first text comes from 6245 without the address prefix, and the second carries the
        // address but comes from another number. Neither is stored. Only the third, from 6245 and
        // starting with the address, is kept.
        receive("6245", "Call me back when you can");
        receive("3125550199", "Mail the BOL to dispatch@fleet.example");
        receive("6245", "dispatch@fleet.example Load ready at dock 4");
        assertEquals(1, sms.getRows().size());
        // The stored body has the address prefix and its following space removed. Type 1 is the
        // platform's inbox type.
        assertEquals("Load ready at dock 4 1", sms.getRows().get(0).getAsString("body") + " " + sms.getRows().get(0).getAsString("type"));
        // Notification 3 opens main with action "2", which MainTest maps to the Messages screen.
        assertEquals("2", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3).contentIntent).getSavedIntent().getAction());
        ContentValues other = new ContentValues();
        other.put("address", "3125550199");
        // A row from another number, inserted straight into the provider, is still left out of the
        // list.
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), other);
        ListView list = messages();
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Load ready at dock 4", text(row, R.id.mytext));
        // Received rows are drawn on a gray background.
        assertEquals(Color.GRAY, ((ColorDrawable) row.getBackground()).getColor());
    }
}
