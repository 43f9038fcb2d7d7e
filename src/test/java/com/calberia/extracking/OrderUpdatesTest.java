/*
 * Walks orders through their status steps on the Order Updates tab and checks what reaches the
 * server. Each button locks once its step is done, delivery needs a proof-of-delivery name and a
 * BOL image, and finished orders move to history. openUpdates opens an order's detail tabs. step
 * presses a step button and waits for both the lock and the server record. order reads an order
 * back from Harness server state, and postSteps sets step data over plain HTTP before the screen
 * loads it. The tests rely on CX7002 and CX7001 sitting at rows 0 and 1 of the current list.
 */
package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OrderUpdatesTest extends Harness {

    /** Opens the Order Updates tab of the current order in the given row and waits for its steps. */
    static View openUpdates(main a, int row) throws Exception {
        shadowOf(a).clickMenuItem(1);
        OrdersTest.tap(OrdersTest.list(a, R.id.orderslist, 2), row);
        // The second tab must exist and carry the Order Updates title before it is selected.
        waitFor(() -> a.getActionBar().getTabCount() == 2 && "Order Updates".equals(a.getActionBar().getTabAt(1).getText()));
        a.getActionBar().getTabAt(1).select();
        // A non-empty pieces field shows the order's data has been filled in.
        waitFor(() -> a.findViewById(R.id.piecestext) != null && text(a.findViewById(R.id.container), R.id.piecestext).length() > 0);
        return a.findViewById(R.id.container);
    }

    static JSONObject order(String id) {
        try {
            return serverState().getJSONObject("orders").getJSONObject(id);
        } catch (Exception e) {
            // Wraps the checked exceptions so the method can be called inside waitFor conditions.
            throw new RuntimeException(e);
        }
    }

    /** Presses an open step and waits for the button to lock and the server to record it. */
    static void step(View v, int button, String order, String step) throws Exception {
        View b = v.findViewById(button);
        // Fails early if the step was already locked, so a step cannot pass just because it was
        // done before.
        assertTrue(b.isClickable());
        b.performClick();
        // The lock alone does not prove the send, so the server field must be non-null as well.
        waitFor(() -> !b.isClickable() && !order(order).isNull(step));
    }

    /** Posts an order's step data to the stand-in server as the app does. */
    static void postSteps(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.carrier.example:225/OrderStatus/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes());
        // A non-200 reply fails the test here rather than later as a missing step.
        assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
    }

    @Test
    public void doneStepsLockAndDeliveryNeedsPodAndPhoto() throws Exception {
        main a = signedIn();
        // Sets three step times for CX7002, so those buttons open already done and locked.
        postSteps("{\"ExTrackingId\":\"EX1001\",\"ID\":\"CX7002\",\"AtOrigin\":\"12-12-2026 13:50:00\","
                + "\"PickedUp\":\"12-12-2026 14:05:00\",\"AtDestination\":\"12-12-2026 17:40:00\"}");
        View v = openUpdates(a, 0);
        // Times are shown without seconds: "12-12-2026 17:40:00" becomes "12-12-2026 17:40".
        assertEquals("Confirmed: 12-12-2026 08:05", text(v, R.id.btnconfirm));
        assertEquals("At Destination: 12-12-2026 17:40", text(v, R.id.btnatdest));
        assertFalse(v.findViewById(R.id.btnatdest).isClickable());
        // Each row gives the POD typed and the toast expected. Empty is refused first, and a
        // period fails the letters-only check. A two-word name passes the POD checks and stops at
        // the missing BOL.
        String[][] refused = {{"", "POD Required."}, {"M. Grant", "POD can only contain letters"}, {"Mary Grant", "BOL Required."}};
        for (String[] r : refused) {
            type(v, R.id.txtpod, r[0]);
            v.findViewById(R.id.btndelivered).performClick();
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        // Camera permission is granted so the photo button can start the camera intent read next.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        v.findViewById(R.id.bolImage).performClick();
        // A cancelled camera result leaves no BOL, so delivery is still refused.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Resets toasts so the next one read comes from the press after the cancel.
        ShadowToast.reset();
        v.findViewById(R.id.btndelivered).performClick();
        assertEquals("BOL Required.", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.bolImage).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written where the camera was told to save it: the app's external Pictures
        // directory, under the URI's last path segment. It is written before the result arrives.
        try (FileOutputStream out = new FileOutputStream(new File(a.getExternalFilesDir("Pictures"), photo.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Taking the photo alone does not send the delivery.
        assertTrue(order("CX7002").isNull("Delivered"));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        step(v, R.id.btndelivered, "CX7002", "Delivered");
        // BolImage is checked on its own because the step wait covers only the Delivered field.
        waitFor(() -> order("CX7002").optBoolean("BolImage"));
    }

    @Test
    public void stepsReachServerUpToDelivery() throws Exception {
        main a = signedIn();
        View v = openUpdates(a, 1);
        step(v, R.id.btnconfirm, "CX7001", "Confirmed");
        assertTrue(text(v, R.id.btnconfirm).startsWith("Confirmed: "));
        step(v, R.id.btnatorigin, "CX7001", "AtOrigin");
        type(v, R.id.boltext, "BOL-7001");
        // Pieces and weight are filled in before PickedUp. The BOL and weight typed here are read
        // back from the server below.
        type(v, R.id.confirmpiecestext, "4");
        type(v, R.id.confirmweighttext, "1190");
        step(v, R.id.btnpickedup, "CX7001", "PickedUp");
        step(v, R.id.btnatdest, "CX7001", "AtDestination");
        type(v, R.id.txtpod, "Mary Grant");
        v.findViewById(R.id.btnChooseBOL).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Choosing a BOL opens a picker on external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        File f = new File(a.getFilesDir(), "bol.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result points at a PNG in app storage through a file URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        step(v, R.id.btndelivered, "CX7001", "Delivered");
        waitFor(() -> order("CX7001").optBoolean("BolImage"));
        JSONObject o = order("CX7001");
        assertEquals("BOL-7001", o.getString("BOL"));
        assertEquals(1190, o.getInt("ConfirmedWeight"));
        assertEquals("Mary Grant", o.getString("POD"));
        // After delivery, CX7001 leaves the current list, which keeps only CX7002. It then heads
        // the history list, which grows from three rows to four.
        ListView l = OrdersTest.list(a, R.id.orderslist, 1);
        assertEquals("CX7002", text(l.getChildAt(0), R.id.mytext));
        a.getActionBar().getTabAt(1).select();
        assertEquals("CX7001", text(OrdersTest.list(a, R.id.ordershistorylist, 4).getChildAt(0), R.id.mytext));
    }

    @Test
    public void nextStepOpensOnceSentEvenAfterFailedLoad() throws Exception {
        main a = signedIn();
        // Sets an empty OriginalPieces for CX7001, after which loading the tab ends in the
        // Connection Unavailable toast the test waits for.
        postSteps("{\"ExTrackingId\":\"EX1001\",\"ID\":\"CX7001\",\"OriginalPieces\":\"\"}");
        shadowOf(a).clickMenuItem(1);
        OrdersTest.tap(OrdersTest.list(a, R.id.orderslist, 2), 1);
        waitFor(() -> a.getActionBar().getTabCount() == 2 && "Order Updates".equals(a.getActionBar().getTabAt(1).getText()));
        a.getActionBar().getTabAt(1).select();
        waitFor(() -> "Connection Unavailable".equals(ShadowToast.getTextOfLatestToast()));
        View v = a.findViewById(R.id.container), next = v.findViewById(R.id.btnatorigin);
        v.findViewById(R.id.btnconfirm).performClick();
        // Right after confirming, the next step is still locked. It opens once the confirm has
        // been sent, even though the load failed.
        assertFalse(next.isClickable());
        waitFor(next::isClickable);
        assertTrue(text(v, R.id.btnconfirm).startsWith("Confirmed: "));
    }
}
