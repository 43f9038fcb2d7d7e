/*
 * Sends a new token to the server, together with the driver's name, driver id and ex id read from
 * the app's private preferences.
 */
package com.calberia.extracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calberia.extracking.api.Apicall;

public class UpdateNewToken {
    String mToken;
    Context mContext;

    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;

    private static final String APP_SHARED_PREFS = "extracking_preferences"; //  Name of the file -.xml


    UpdateNewToken () {

    }
    UpdateNewToken (Context c, String token) {
        mToken = token;
        mContext = c;
    }

    /**
     * Requires the context constructor, because the no-arg one leaves mContext null. Missing
     * preference keys are sent as empty strings.
     */
    public void newPost () {
        Apicall api = new Apicall();


        sharedPrefs = mContext.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);

        String name = sharedPrefs.getString("Name", "");
        String driver_id = sharedPrefs.getString("driver_id","");
        String ex_id = sharedPrefs.getString("ex_id","");

        Log.d(getClass().getName(),"doInBackground: postNewToken()");
        api.postNewToken(mToken, name, driver_id, ex_id);
    }

}
