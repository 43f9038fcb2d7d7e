/*
 * Sends the driver's GPS on/off state to the server off the main thread. The constructor captures
 * the user, driver, phone, name and GPS flag. doInBackground passes them to
 * Apicall.postDriverGPSOff with an empty string as the fourth argument.
 */
package com.calberia.extracking;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.calberia.extracking.api.Apicall;

/**
 * Background task that reports the driver's GPS state to the server.
 */
public class GPSEnabledTaskInBackground extends AsyncTask<String, Integer, String> {
    boolean isOnOrder = false;
    SharedPreferences sharedPrefs;
    ProgressDialog progress;
    String mUserid;
    String mDriverid;
    String mPhoneNumber;
    String mName;
    Boolean mIsGPSEnabled;
    private orders.ordersfragment _activity;

    GPSEnabledTaskInBackground(String userid, String driverid, String phoneNumber, String name, Boolean isGPSEnabled) {

        mUserid = userid;
        mDriverid = driverid;
        mPhoneNumber = phoneNumber;
        mName = name;
        mIsGPSEnabled = isGPSEnabled;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        // Returns "" when the post completes and "Error" if it throws. onPostExecute passes the
        // result to the superclass and nothing else, so callers see no difference between the two
        // outcomes.
        try {
            Apicall apic = new Apicall();
            apic.postDriverGPSOff(mDriverid, mPhoneNumber, mName, "", mUserid, mIsGPSEnabled);

            return "";
        } catch (Exception e) {
            Log.d("ERROR", "GetOrderTaskInBackground.doInBackground: " + e.getMessage());
            return "Error";
        }
    }

    @Override
    protected void onPostExecute(final String success) {
        super.onPostExecute(success);
    }


}
