/*
 * Runs the orderListener service directly through Robolectric's ServiceController and checks
 * notification 2. It also checks that a boot broadcast restarts GPSTracker and orderListener only
 * for a signed-in user. The listener is destroyed after each test so it cannot keep running into
 * the next.
 */
package com.calberia.extracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.calberia.extracking.api.VolleyInstance;

import org.json.*;
import org.junit.After;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.util.*;

public class OrderListenerTest extends Harness {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<orderListener> listener;

    @After
    public void stopListener() {
        if (listener != null) listener.destroy();
    }

    /**
     * Returns null while notification 2 has not been posted.
     */
    Notification notice() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    @Test
    public void unconfirmedOrderPostsNewOrderNotice() throws Exception {
        signIn(PHONE, DRIVER_ID);
        listener = Robolectric.buildService(orderListener.class).create().startCommand(0, 0);
        waitFor(() -> notice() != null);
        assertEquals("New ExTracking Order", notice().extras.getString(Notification.EXTRA_TITLE));
        // Action "1" opens main on the Orders screen, as MainTest checks.
        assertEquals("1", shadowOf(notice().contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void allConfirmedPostsNothing() throws Exception {
        signIn(PHONE, DRIVER_ID);
        List<String> done = new ArrayList<>();
        VolleyInstance volley = VolleyInstance.getVolleyInstance();
        // Counts finished Volley requests, so the test can tell when the status post, and then the
        // listener's own request, have completed.
        volley.queue.addRequestFinishedListener(r -> done.add(r.getUrl()));
        // Confirms CX7001 before the listener starts; with that order confirmed the listener is
        // expected to post nothing.
        volley.postJson("https://api.carrier.example:225/OrderStatus/", new JSONObject("{ExTrackingId:EX1001,ID:CX7001,Confirmed:'12-12-2026 08:30:00'}"));
        waitFor(() -> done.size() == 1);
        listener = Robolectric.buildService(orderListener.class).create().startCommand(0, 0);
        waitFor(() -> done.size() == 2);
        // AsyncTasks run one at a time, so this one ends after the listener's check.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done.add("checked");
            }
        }.execute();
        waitFor(() -> done.size() == 3);
        assertNull(notice());
    }

    @Test
    public void bootRestartsBothServicesOnlyWhenSignedIn() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without a signed-in user, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        signIn(PHONE, DRIVER_ID);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // GPSTracker is started before orderListener.
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(orderListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
