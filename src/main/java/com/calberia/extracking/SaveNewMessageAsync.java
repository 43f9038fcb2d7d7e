/*
 * Saves one text message to the local Messages table on a background thread, starting as soon as
 * the object is constructed. The row gets an empty image, isImage false, a Dispatch sender id and
 * the current time as Date.toString text.
 */
package com.calberia.extracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.calberia.extracking.sqlite.AppDatabase;
import com.calberia.extracking.sqlite.entity.Messages;

import java.util.Date;

public class SaveNewMessageAsync extends AsyncTask<String, Integer, String> {

    private orders.ordersfragment _activity;
    Context mContext;
    SharedPreferences sharedPrefs;
    String mUrl;
    String mExtID;
    String mFrom;
    String mMessage;
    ProgressDialog progress;

    SaveNewMessageAsync(Context c, String message, String extID, String from) {
        mContext = c;
        mMessage = message;
        mFrom = from;
        mExtID = extID;
        execute();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            AppDatabase db = AppDatabase.getAppDatabase(mContext);
            Messages m = new Messages();
            m.setToExtrackingID(mExtID);
            m.setFromExTrackingID("Dispatch");
            // An empty string rather than null; the adapter checks isImage before it would decode
            // this field.
            m.setImage("");
            m.setIsImage(false);
            m.setMessage(mMessage);
            m.setMessageFrom(mFrom);
            m.setMessageDate(new Date().toString());
            db.MessagesDao().insertAll(m);

        } catch (Exception e) {
            Log.d("ERROR", "GetOrderTaskInBackground.doInBackground: " + e.getMessage());
            // Errors are only logged, and onPostExecute does nothing with the "Error" result.
            return "Error";
        }

        return "";
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
    }
}
