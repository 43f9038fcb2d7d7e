/*
 * Runs as a started, unbound service that polls the signed-in user's order list once a minute and
 * posts a notification when any order is still unconfirmed. Each scheduled tick starts
 * getordersbackground, whose background step calls listenfororder. That method fetches the list
 * synchronously through Volley and sets the shared newOrder flag, which onPostExecute then reads
 * to decide whether to notify. Polling continues until the service is destroyed.
 */
package com.calberia.extracking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.toolbox.RequestFuture;
import com.calberia.extracking.api.VolleyInstance;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class orderListener extends Service {


    /**
     * Null until the first onStartCommand creates it; onDestroy shuts it down.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    private String userid;
    /**
     * Written by listenfororder on the task's background thread and read later in onPostExecute;
     * true when at least one order in the latest fetch was unconfirmed.
     */
    Boolean newOrder = false;
    SharedPreferences sharedPrefs;
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    getordersbackground o;
    public String returnlisten;
    SharedPreferences.Editor editor;

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means no client can bind, so the service runs only when started.
        return null;

    }

    private String TAG = getClass().getSimpleName();

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called");
        if (scheduleTaskExecutor != null) {
            // Cancels the repeating schedule so no further polls are started.
            scheduleTaskExecutor.shutdownNow();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Checks the signed-in user's orders now and each minute after.
        sharedPrefs = getApplicationContext().getSharedPreferences(APP_SHARED_PREFS, MODE_PRIVATE);
        // When no id is stored, the empty default is used, and the request URL then ends right
        // after the final slash.
        userid = sharedPrefs.getString("ex_id", "");
        // The null check stops repeated start commands from adding a second schedule; a later
        // start only rereads userid, which the next poll picks up.
        if (scheduleTaskExecutor == null) {
            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Each tick only launches the task; the network call runs on the task's own
                    // background thread.
                    new getordersbackground().execute();
                }
            }, 0, 1, TimeUnit.MINUTES);
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    /**
     * Resets newOrder, then sets it true if any order's Confirmed field is null. For example,
     * three orders with one null Confirmed give true. A failed request or bad JSON is only logged,
     * leaving the flag as far as the loop got.
     */
    public void listenfororder() {
        //See if there is any new orders by checking if confirmed field of all past orders are null
        //Used to generate a push notification for the driver

        newOrder = false;
        String gettasks = "https://dev.tracking-api.example:225//ExTrackingOrderList/" + userid;
        Log.d(TAG, "listenfororder: url: " + gettasks);
        String result;
        try {
            RequestFuture<String> future = RequestFuture.newFuture();
            // When the no-argument getter yields null, the context-taking getter is called first,
            // so the call below has an instance to use.
            if (VolleyInstance.getVolleyInstance() == null) {
                VolleyInstance.getVolleyInstance(getApplicationContext());
            }
            VolleyInstance.getVolleyInstance().getStringFuture(gettasks, future);
            // Blocks this thread until Volley delivers the response or an error, which is thrown
            // here and caught below.
            result = future.get();
            JSONArray arr = new JSONArray(result);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.getJSONObject(i); //This is the json array's next object
                // getString turns a JSON null into the text "null", which is what the check below
                // matches.
                String checkmenull = object.getString("Confirmed");
                Log.d(TAG, "listenfororder: confirm:"+checkmenull);
                if (checkmenull.equals("null")|| checkmenull== null) {
                    newOrder = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class getordersbackground extends AsyncTask<String, Integer, String> {

        orderListener listen;
        Context context;

        @Override
        protected String doInBackground(String[] objects) {
            listenfororder();
            // The returned string is not used; onPostExecute reads the newOrder field directly.
            return newOrder.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (newOrder == true) {
                // show a push notification for the new order
                context = getApplicationContext();
                String NOTIFICATION_CHANNEL_ID = "neworder";

                // Tapping the notification opens main, clearing any activities above it in an
                // existing task.
                Intent launchNotifiactionView = new Intent(context, main.class);
                launchNotifiactionView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchNotifiactionView.setAction("1");
                PendingIntent launchNotifiactionViewPending = PendingIntent.getActivity(context, 2, launchNotifiactionView, PendingIntent.FLAG_IMMUTABLE);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                // From Android O on, a notification needs a channel, so one is created before
                // notifying; creating an existing channel again has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "OrderNotify", NotificationManager.IMPORTANCE_HIGH);

                    android.app.Notification notification = new android.app.Notification.Builder(context, NOTIFICATION_CHANNEL_ID).setAutoCancel(true)
                            .setContentTitle("New ExTracking Order")
                            .setContentText("Click to View")
                            .setChannelId(NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_2020_logo)
                            .setContentIntent(launchNotifiactionViewPending).build();


                    mNotificationManager.createNotificationChannel(mChannel);
                    // The fixed id 2, used in both branches, makes a new alert replace the earlier
                    // one instead of stacking beside it.
                    mNotificationManager.notify(2, notification);

                } else {

                    // Before O there are no channels, so the priority and default sound, vibration
                    // and lights set here decide how the alert appears.
                    NotificationCompat.Builder mNotification = new NotificationCompat.Builder(context, "OrderNotify");
                    mNotification.setSmallIcon(R.mipmap.ic_launcher_foreground).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setOngoing(false).setContentTitle("New ExTracking Order").setContentText("Click to View").setContentIntent(launchNotifiactionViewPending).setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
                    mNotificationManager.notify(2,mNotification.build());
                }

            }
        }
    }

}
