/*
 * Stand-in for the Firebase Cloud Messaging client's FirebaseMessagingService. These machines
 * have no Firebase/Google Play services host, so this is a local substitute written from the
 * app's callers only (MyFirebaseMessagingService): a plain android.app.Service whose callbacks a
 * test or run invokes directly, as the messaging host would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    /** Called by the host for each data message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called by the host when a new registration token is issued; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    /** Called by the host when pending messages were dropped; does nothing unless overridden. */
    public void onDeletedMessages() {
    }

    /** Not a bound service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
