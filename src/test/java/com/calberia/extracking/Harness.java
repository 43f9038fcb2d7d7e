package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.api.VolleyInstance;
import com.calberia.extracking.stubs.SmsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' common steps: a fresh stand-in server for each test (its state starts from
 * stubs/server/data.json), the phone's SMS store, sign-in through the login screen, and waiting
 * for background work and server answers while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String PHONE = "3125550101";
    static final String DRIVER_ID = "D1001";
    static final String EX_ID = "EX1001";

    Process server;
    SmsProvider sms;

    @Before
    public void startServer() throws Exception {
        // A task of an earlier test, left waiting for an answer its closed looper never delivers,
        // must not hold up this test's tasks on the app's serial executor.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // These singletons outlive a test's application. Clearing them makes the app build new
        // ones against this test's server.
        VolleyInstance.setVolleyInstance(null);
        ProjectEnvironment.getProjectEnvironment().setSharedPreferences(null);
        sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        // The server runs in its own JVM. Error output is merged into stdout, so an error would be
        // the first line read.
        server = new ProcessBuilder("java", "-cp", "target/server" + File.pathSeparator + System.getProperty("server.classpath"),
                "StubServer", "target/server.p12", "changeit").redirectErrorStream(true).start();
        // Blocks until the server prints its first line. Anything but "ready", or an exit, fails
        // the test here.
        assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @After
    public void stopServer() throws Exception {
        // Tests also call this mid-test to cut the server off. Calling it again afterwards, on the
        // exited process, returns at once.
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until done holds, or fails after ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked once before idling, so one that already holds runs no looper
        // work.
        boolean met = done.getAsBoolean();
        // 400 rounds of 25 ms sleep make the ten seconds, plus the time spent idling.
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            met = done.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Signs in on the login screen and returns the intent it starts main with. */
    static Intent signIn(String phone, String driverId) throws Exception {
        login activity = Robolectric.buildActivity(login.class).setup().get();
        View root = activity.findViewById(R.id.container);
        type(root, R.id.mobilephone, phone);
        type(root, R.id.driverid, driverId);
        root.findViewById(R.id.sign_in_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // An array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        // nextStarted removes intents from the queue, so earlier starts that are not main, such as
        // the permission request, are dropped.
        waitFor(() -> (started[0] = nextStarted()) != null && started[0].getComponent() != null
                && started[0].getComponent().getClassName().equals(main.class.getName()));
        return started[0];
    }

    /** Signs in as the class "0" driver and opens main as login does. */
    static main signedIn() throws Exception {
        return Robolectric.buildActivity(main.class, signIn(PHONE, DRIVER_ID)).setup().get();
    }

    /** The stand-in server's answer to a GET. */
    static String get(String url) {
        try {
            // The IOException is rethrown unchecked so the call fits inside waitFor's lambdas.
            return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stand-in server's answer to a GET, as a JSON object. */
    static JSONObject served(String url) {
        try {
            return new JSONObject(get(url));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the stand-in server recorded. */
    static JSONObject serverState() {
        return served("https://api.carrier.example:225/Stub/State");
    }

    /** One list the stand-in server recorded, such as "feedback" or "tokens". */
    static JSONArray recorded(String key) {
        try {
            return serverState().getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
