package com.calberia.extracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Harness {

    @Test
    public void signInOpensMain() throws Exception {
        Intent intent = signIn(PHONE, DRIVER_ID);
        assertEquals(main.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void wrongPairShowsLoginFailed() throws Exception {
        login activity = org.robolectric.Robolectric.buildActivity(login.class).setup().get();
        type(activity.findViewById(R.id.container), R.id.mobilephone, PHONE);
        type(activity.findViewById(R.id.container), R.id.driverid, "D9999");
        activity.findViewById(R.id.sign_in_button).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> "Login Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }
}
