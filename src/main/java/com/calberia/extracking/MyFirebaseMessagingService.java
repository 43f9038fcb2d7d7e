/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications and
 * in-app broadcasts; it also stores refreshed push tokens. onMessageReceived drops messages with
 * no data or sent more than 20 minutes earlier. It then routes by key: a "type" field marks a bid
 * or order update, a "message" field marks a chat message, and a payload with neither does
 * nothing. Both routes read login state from the app's private preference file. Most paths end in
 * sendNotification, which maps a kind string to a fixed notification id and a launch action for
 * main. onNewToken saves each new token and forwards it to the server only while a user is logged
 * in.
 */
package com.calberia.extracking;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.mybids.current.ListBidDetails;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    /**
     * This field is reassigned inside onMessageReceived. It first points to the private file
     * "extracking_preferences" and later to the ProjectEnvironment preferences, so what it refers
     * to depends on how far the last call got.
     */
    SharedPreferences sharedPrefs;
    public ArrayList<String> arrayList;
    SharedPreferences.Editor editor;

    public MyFirebaseMessagingService() {
    }

    /**
     * Returns this same service object; no new instance is created.
     */
    public MyFirebaseMessagingService getFirebaseMessagingInstance() {
        return this;
    }

    @Override
    public void onDeletedMessages() {
        // Only logs. Messages the server discarded are not fetched again here.
        Log.d(TAG, "onDeletedMessages called");

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, remoteMessage.getData().toString());
        Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        // Starts empty. It stays empty for any type other than "1", "2" or "newOrderNotify"; type
        // "3", for example, leaves it empty.
        String notificationKind = new String();

        // Messages with only a notification part and no data payload fall through and do nothing.
        if (remoteMessage.getData().size() > 0) {
            //  if message was send more that 20 minutes ago do nothing
            Calendar rightNow = Calendar.getInstance();
            Calendar msgTimeStamp = Calendar.getInstance();

            // The deadline is the sent time plus 20 minutes. A message sent at 10:00 expires at
            // 10:20, so one handled at 10:21 returns early, while one handled at 10:19 goes on.
            msgTimeStamp.setTimeInMillis(remoteMessage.getSentTime());
            msgTimeStamp.add(Calendar.MINUTE, 20);

            if (rightNow.getInstance().getTimeInMillis() > msgTimeStamp.getTimeInMillis()) {

                Log.d(TAG, "Notification not sent message was sent more than 20 minutes ago.");
                return;
            }
            // "type" is checked before "message", so a payload carrying both keys is handled as a
            // bid update.
            if (remoteMessage.getData().containsKey("type")) {
                try {
                    sharedPrefs = this.getSharedPreferences(
                            APP_SHARED_PREFS, Context.MODE_PRIVATE);

                    Log.d(TAG, "New Express Bid Update");

                    // Holds the payload's bid fields. This branch later reads back only its title
                    // and bid id.
                    ListBidDetails curBid = new ListBidDetails();
                    curBid.setBidID(remoteMessage.getData().get("bidID"));
                    curBid.setNote(remoteMessage.getData().get("note"));
                    curBid.setEffective(remoteMessage.getData().get("effective"));
                    curBid.setStatus(remoteMessage.getData().get("status"));
                    curBid.setTitle(remoteMessage.getData().get("title"));
                    curBid.setDispatcher(remoteMessage.getData().get("dispatcher"));

                    String mMessage = remoteMessage.getData().get("msg");

                    // Mapping: "2" becomes bid_transaction, "1" becomes bid_details, and
                    // "newOrderNotify" keeps its own name. sendNotification picks the notification
                    // id and launch action from this string.
                    if (remoteMessage.getData().get("type").equals("2")) {
                        notificationKind = "bid_transaction";

                    } else if (remoteMessage.getData().get("type").equals("1")) {
                        notificationKind = "bid_details";
                    } else {
                        if (remoteMessage.getData().get("type").equals("newOrderNotify"))
                            notificationKind = "newOrderNotify";   // new order available
                    }
                    // When logged out, the id saved under "ex_id_last" is used instead. Either key
                    // falls back to an empty string.
                    Boolean isLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
                    String mEx_id;
                    if (isLoggedIn) {
                        mEx_id = sharedPrefs.getString("ex_id", "");
                        Log.d(TAG, "onMessageReceived: logged in");
                    } else {
                        mEx_id = sharedPrefs.getString("ex_id_last", "");
                        Log.d(TAG, "onMessageReceived: not logged in");
                    }

                    //Check to see if the app is in the background or foreground
                    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                    // getMyMemoryState fills in this process's importance. inBackground is true
                    // for any level other than IMPORTANCE_FOREGROUND, including merely visible.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ActivityManager.getMyMemoryState(appProcessInfo);
                    Boolean inBackground = appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

                    sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

                    String title;
                    title = curBid.getTitle();
                    // Titles shorter than three characters are replaced with a default; for
                    // example, "OK" becomes "New Express Bid Update". The message body follows the
                    // same rule with its own default.
                    if (title.isEmpty() || title.length() < 3)
                        title = "New Express Bid Update";
                    if (mMessage.isEmpty() || mMessage.length() < 3)
                        mMessage = "Visit MyBids in ExTracking to View Details";


                    // For type "2", both branches below notify only when androidSilent is not
                    // "silent". A silent bid update still reaches open screens through the
                    // broadcast that follows.
                    if (remoteMessage.getData().get("type").equals("2")) {
                        String androidOutBid = remoteMessage.getData().get("outbid");
                        String androidSilent = remoteMessage.getData().get("androidSilent");
                        if (androidOutBid.equals("1") && !androidSilent.equals("silent")) {
                            sendNotification(mMessage, title, notificationKind);

                        } else {
                            if (!remoteMessage.getData().get("androidSilent").equals("silent")) {
                                sendNotification(mMessage, title, notificationKind);
                            }
                        }
                        //In App Popup Message
                        Intent intent = new Intent();
                        String bidID = curBid.getBidID();
                        // The action is scoped to one bid. For example, bidID "57" gives
                        // "bid_transaction_57", so only a receiver registered for that exact
                        // action reacts.
                        String actionName = "bid_transaction_" + bidID;
                        intent.setAction(actionName);
                        sendBroadcast(intent);
                    } else if (remoteMessage.getData().get("type").equals("1")) {
                        // Type "1" always notifies. It then signals both the receiver for this
                        // specific bid and the general "bid_details" listener.
                        sendNotification(mMessage, title, notificationKind); // notify status update

                        //In App Status change to Background
                        Intent intent = new Intent();
                        String bidID = curBid.getBidID();
                        String actionName = "bid_transaction_" + bidID;
                        intent.setAction(actionName);
                        sendBroadcast(intent);

                        Intent intent2 = new Intent();
                        intent2.setAction("bid_details");
                        sendBroadcast(intent2);
                    } else if (remoteMessage.getData().get("type").equals("3")) {
                        // bids transaction came with type = 3 works the same as type=2
                        Log.d("test", "New Msg Type = 3");
                        // notificationKind is still empty here. sendNotification therefore uses
                        // notification id 0 and sets no launch action.
                        if (!remoteMessage.getData().get("androidSilent").equals("silent")) {
                            sendNotification(mMessage, title, notificationKind);
                        }
                        //In App Popup Message
                        Intent intent = new Intent();
                        String bidID = curBid.getBidID();
                        String actionName = "bid_transaction_" + bidID;
                        intent.setAction(actionName);
                        sendBroadcast(intent);


                        //In App Status change to Background
                        Intent intent2 = new Intent();
                        intent2.setAction("bid_details");
                        sendBroadcast(intent2);


                    } else {
                        // Any other type, including "newOrderNotify", notifies with whatever kind
                        // was mapped above and sends no broadcast.
                        sendNotification(mMessage, title, notificationKind);
                    }
                } catch (Exception ex) {
                    // Any exception in this branch, such as one from an absent field, is logged.
                    // The rest of the update is dropped, so neither a notification nor a broadcast
                    // follows.
                    ex.printStackTrace();
                    Log.d(TAG, "onBidReceived: " + ex.getMessage());
                }

            } else if (remoteMessage.getData().containsKey("message")) {
                try {
                    // Chat path: the message is saved through one of two async helpers, then
                    // announced by notification and broadcast.
                    String newMsg = remoteMessage.getData().get("message");
                    String fromName = remoteMessage.getData().get("fromName");
                    String isImage = remoteMessage.getData().get("isImage");
                    String image = remoteMessage.getData().get("image");

                    sharedPrefs = this.getSharedPreferences(
                            APP_SHARED_PREFS, Context.MODE_PRIVATE);
                    Boolean isLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
                    String mEx_id;
                    if (isLoggedIn) {
                        mEx_id = sharedPrefs.getString("ex_id", "");
                        Log.d(TAG, "onMessageReceived: logged in");
                    } else {
                        mEx_id = sharedPrefs.getString("ex_id_last", "");
                        Log.d(TAG, "onMessageReceived: not logged in");
                    }

                    // Only the exact string "True" selects the image helper. Any other value, such
                    // as "true", saves the content as text.
                    if (isImage.equals("True")) {
                        new NewImageMessageAsync(getApplicationContext(), image, mEx_id, fromName);
                    } else {
                        new SaveNewMessageAsync(getApplicationContext(), newMsg, mEx_id, fromName);
                    }

                    //Check to see if the app is in the background or foreground
                    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ActivityManager.getMyMemoryState(appProcessInfo);

                    Boolean inBackground = appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

                    // viewingMyMessages is read from the ProjectEnvironment preferences, not from
                    // the file opened above.
                    sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

                    Boolean viewingMyMessages = sharedPrefs.getBoolean("viewingMyMessages", false);

                    // The notification is skipped only when the app is in the foreground and the
                    // messages screen is open; the broadcast is always sent, to this app only, so
                    // an open screen can add the message.
                    if (inBackground || !viewingMyMessages)
                        sendNotification(newMsg, "New Express Message", "message_new");

                    // The extras carry the payload's text, sender and image fields unchanged,
                    // under the action "newMessage".
                    Intent intent = new Intent();
                    intent.putExtra("newMessage", newMsg);
                    intent.putExtra("fromName", fromName);
                    intent.putExtra("isImage", isImage);
                    intent.putExtra("image", image);
                    intent.setAction("newMessage");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "onMessageReceived: " + ex.getMessage());
                }

            }
        }
    }


    @Override
    public void onNewToken(String mToken) {
        Log.d(TAG, "Refreshed token: " + mToken);

        // The token is always saved locally first, under "firebase_token", whatever the login
        // state.
        Context context = getApplicationContext();

        //save token
        sharedPrefs = this.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the new value is visible to reads in this
        // process at once.
        sharedPrefs.edit().putString("firebase_token", mToken).apply();

        //send the update to the cloud
        Boolean isLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);

        // While logged out, only the stored copy is kept; the server is told only when a user is
        // logged in.
        if (isLoggedIn) {
            new UpdateNewToken(context, mToken).newPost();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title, String notificationKind) {
        // Tapping the notification opens main. NEW_TASK lets an activity start from this service
        // context, and CLEAR_TOP removes activities above an existing main.
        Intent intent = new Intent(getApplicationContext(), main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A kind not matched below, such as the empty string, keeps id 0 and no action.
        Integer notifyCode = 0;  // base code

        // notification id and target action depend on the channel kind
        if (notificationKind.equals("bid_details")) {
            notifyCode = 123450013;
            intent.setAction("4");
        } else {
            if (notificationKind.equals("bid_transaction")) {
                notifyCode = 123450014;
                intent.setAction("5");
            } else {
                if (notificationKind.equals("message_new")) {
                    notifyCode = 123450012;
                    intent.setAction("3");
                } else {
                    if (notificationKind.equals("newOrderNotify")) {
                        notifyCode = 123450015;
                        intent.setAction("1");
                    }
                }
            }
        }


        // The request code is shared, but the action differs by kind, so each kind resolves to its
        // own PendingIntent. FLAG_IMMUTABLE stops the holder of the PendingIntent from filling in
        // or changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 213231 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Every kind posts on the single channel "message_channel_new".
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "message_channel_new")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.icon_2020))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later, importance comes from the channel. Creating an existing
        // channel id again does not add a duplicate. Older versions take high priority and default
        // sound, vibration and lights from the builder instead.
        if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
            CharSequence name = "Message Channel";
            // Create the channel for the notification

            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationChannel = new NotificationChannel("message_channel_new", name, importance);
            // Add the channel to the manager
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        notificationManager.notify(notifyCode /* ID of notification */, notificationBuilder.build());
    }
}
