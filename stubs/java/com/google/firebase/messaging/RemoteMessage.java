/*
 * Stand-in for the Firebase Cloud Messaging client's RemoteMessage. These machines have no
 * Firebase/Google Play services host, so this is a local substitute written from the app's callers
 * only (MyFirebaseMessagingService uses getFrom, getData and getSentTime). A test builds one with
 * the public constructor and hands it to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final long sentTime;

    /**
     * @param from     the sender, e.g. "/topics/drivers" or a sender id; may be null
     * @param data     the data payload (copied; null means no data)
     * @param sentTime when the message was sent, in epoch milliseconds
     */
    public RemoteMessage(String from, Map<String, String> data, long sentTime) {
        this.from = from;
        Map<String, String> copy = new LinkedHashMap<>();
        if (data != null) {
            copy.putAll(data);
        }
        this.data = Collections.unmodifiableMap(copy);
        this.sentTime = sentTime;
    }

    /** The sender of the message. */
    public String getFrom() {
        return from;
    }

    /** The data payload; never null, read-only. */
    public Map<String, String> getData() {
        return data;
    }

    /** When the message was sent, in epoch milliseconds. */
    public long getSentTime() {
        return sentTime;
    }
}
