/*
 * Logs the driver out on a background thread and then tears down push messaging. The constructor
 * stores the identity fields. doInBackground first posts the logout to the server, then deletes
 * the Firebase instance id. It then unsubscribes from five topics: all, drivers, carriers, agents
 * and driversagents. Each unsubscribe result is only logged, so the task's return value reflects
 * only the synchronous steps.
 */
package com.calberia.extracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.calberia.extracking.api.Apicall;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Background task that logs the driver out and unsubscribes from all push topics.
 */
public class LogoutTaskInBackground extends AsyncTask<String, Integer, String> {
    SharedPreferences sharedPrefs;
    ProgressDialog progress;
    String mUserid;
    String mDriverid;
    String mPhoneNumber;
    String mName;
    String mClassId;
    Context mContext;

    private static final String APP_SHARED_PREFS = "extracking_preferences";
    private orders.ordersfragment _activity;

    /**
     * The parameter order is userid, driverid, name, phoneNumber, classId. postDriverLogout takes
     * phone before name, so check the order when changing either call.
     */
    LogoutTaskInBackground(String userid, String driverid, String name, String phoneNumber, String classId) {

        mDriverid = driverid;
        mName = name;
        mPhoneNumber = phoneNumber;
        mUserid = userid;
        mClassId = classId;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The three identity fields are joined with no separator. For example, driver "12",
            // name "Ann" and phone "555" log as "12Ann555".
            Log.d(getClass().getName(), "doInBackground: " + mDriverid + mName + mPhoneNumber);
            Apicall apic = new Apicall();
            // Sent first, so a failing deleteInstanceId below cannot skip the server logout.
            apic.postDriverLogout(mUserid, mDriverid, mPhoneNumber, mName);

            // This call blocks, which is why it runs in doInBackground. If it throws, the catch
            // below is reached and none of the topic unsubscribes are requested.
            FirebaseInstanceId.getInstance().deleteInstanceId();

            // Each unsubscribe returns at once, and its listener logs the outcome later. By the
            // time these run, "" may already have been returned. A failed unsubscribe is only
            // logged under the "RefreshToken" tag and does not change the result.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("all").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "UnSubscibe to Topic: \"all\", succeeded";
                    if (!task.isSuccessful()) {
                        msg = "UnSubscibe to Topic: all failed";
                    }
                    Log.d("RefreshToken", msg);
                }
            });
            FirebaseMessaging.getInstance().unsubscribeFromTopic("drivers").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "UnSubscibe to Topic: \"drivers\", succeeded";
                    if (!task.isSuccessful()) {
                        msg = "UnSubscibe to Topic: drivers failed";
                    }
                    Log.d("RefreshToken", msg);
                }
            });
            FirebaseMessaging.getInstance().unsubscribeFromTopic("carriers").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "UnSubscibe to Topic: \"carriers\", succeeded";
                    if (!task.isSuccessful()) {
                        msg = "UnSubscibe to Carriers: failed";
                    }
                    Log.d("RefreshToken", msg);
                }
            });
            FirebaseMessaging.getInstance().unsubscribeFromTopic("agents").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "UnSubscibe to Topic: \"agents\", succeeded";
                    if (!task.isSuccessful()) {
                        msg = "UnSubscibe to Topic: agents failed";
                    }
                    Log.d("RefreshToken", msg);
                }
            });
            FirebaseMessaging.getInstance().unsubscribeFromTopic("driversagents").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "UnSubscibe to Topic: \"driversagents\", succeeded";
                    if (!task.isSuccessful()) {
                        msg = "UnSubscibe to Topic: driversagents failed";
                    }
                    Log.d("RefreshToken", msg);
                }
            });

            // "" means the logout post and the instance id deletion did not throw. It says nothing
            // about the topic unsubscribes.
            return "";
        } catch (Exception e) {
            // Any exception from the logout post or the id deletion ends here. It is logged with
            // its stack trace and reported as "Error".
            Log.d(getClass().getName(), "doInBackground: " + e.getMessage());
            e.printStackTrace();
            return "Error";
        }
    }

    @Override
    protected void onPostExecute(final String success) {
        super.onPostExecute(success);
    }


}
