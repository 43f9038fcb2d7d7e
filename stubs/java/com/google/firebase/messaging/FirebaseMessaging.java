/*
 * Stand-in for the Firebase Cloud Messaging client's FirebaseMessaging. These machines have no
 * Firebase/Google Play services host, so this is a local substitute written from the app's callers
 * only (login.RefreshToken, LogoutTaskInBackground). It keeps the set of subscribed topics in
 * memory; getSubscribedTopics lets a test or run read it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    /** The one instance of this process. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Adds the topic to the subscribed set; the returned task has already succeeded. */
    public Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            // Any string, even null, is kept, whereas Firebase throws IllegalArgumentException for
            // names outside its topic pattern.
            topics.add(topic);
        }
        return Tasks.<Void>forResult(null);
    }

    /**
     * Removes the topic from the subscribed set (a topic not subscribed is no error); the returned
     * task has already succeeded.
     */
    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        return Tasks.<Void>forResult(null);
    }

    /** A copy of the topics currently subscribed, in the order they were first subscribed. */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }
}
