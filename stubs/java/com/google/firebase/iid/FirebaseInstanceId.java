/*
 * Stand-in for Firebase's FirebaseInstanceId. These machines have no Firebase/Google Play services
 * host, so this is a local substitute written from the app's callers only (login.RefreshToken and
 * LogoutTaskInBackground call deleteInstanceId). It holds a current instance id in memory;
 * deleteInstanceId drops it and getId reads (or makes) the current one.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String id;

    private FirebaseInstanceId() {
    }

    /** The one instance of this process. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Drops the current instance id; the next getId makes a new one. Declared to throw IOException
     * like a call to the messaging service would; this stand-in never does.
     */
    public synchronized void deleteInstanceId() throws IOException {
        id = null;
    }

    /** The current instance id, making a new one if there is none. */
    public synchronized String getId() {
        if (id == null) {
            // A random UUID held only in memory, whereas Firebase ids have another form and
            // outlive a restart.
            id = UUID.randomUUID().toString();
        }
        return id;
    }
}
