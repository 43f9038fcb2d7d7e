/*
 * When a broadcast arrives, restarts the GPSTracker and orderListener services if the stored login
 * flag is true. It first creates the shared preferences through the application context if
 * ProjectEnvironment does not hold them yet.
 */
package com.calberia.extracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.calberia.extracking.api.ProjectEnvironment;

public class BootCompleteReceiver extends BroadcastReceiver {

    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;


    private static final String APP_SHARED_PREFS = "extracking_preferences"; //  Shared Pref name

    private boolean isUserLoggedIn;


    public void onReceive(Context context, Intent intent) {
        // restart the tracking services after boot if a user is logged in

        if(ProjectEnvironment.getProjectEnvironment().getSharedPreferences()==null){
            // Created only when missing, so the read below works even if nothing in this process
            // has set the preferences yet.
            ProjectEnvironment.getProjectEnvironment().setSharedPreferences(context.getApplicationContext()
                    .getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE));
        }

        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        // A missing key reads as false, so nothing starts until the flag has been stored as true.
        isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);

        if(isUserLoggedIn) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, GPSTracker.class));
                context.startForegroundService(new Intent(context, com.calberia.extracking.orderListener.class));
            } else {
                context.startService(new Intent(context, com.calberia.extracking.orderListener.class));
                context.startService(new Intent(context, GPSTracker.class));
            }
        }


    }
}
