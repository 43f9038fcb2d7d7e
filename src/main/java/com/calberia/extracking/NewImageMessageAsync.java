/*
 * Downloads an image message in the background and saves it to the local Messages table. The
 * constructor starts the task at once, so like any AsyncTask it must be created on the main
 * thread, and each instance runs once. The Base64 Image field of the fetched JSON is decoded,
 * scaled so its longer side is 720 px, recompressed as JPEG at quality 60, re-encoded and stored
 * with placeholder text and a Dispatch sender id.
 */
package com.calberia.extracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.sqlite.AppDatabase;
import com.calberia.extracking.sqlite.entity.Messages;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.json.JSONObject;

public class NewImageMessageAsync extends AsyncTask<String, Integer, String> {

    private orders.ordersfragment _activity;
    Context mContext;
    SharedPreferences sharedPrefs;
    String mUrl;
    String mExtID;
    String mFrom;
    ProgressDialog progress;

    NewImageMessageAsync(Context c, String url, String extID, String from) {
        mContext = c;
        mUrl = url;
        mFrom = from;
        mExtID = extID;
        // Because execute() is called in the constructor, callers need no separate call; executing
        // the same instance again throws.
        execute();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            Apicall apicall = new Apicall();
            // Any failure from here on, such as a network error, JSON without Image or undecodable
            // data, returns "Error" and saves nothing.
            String result = apicall.getNewImage(mUrl);
            JSONObject json_data = new JSONObject(result);

            String imgb64 = json_data.getString("Image");

            byte[] decodedString = Base64.decode(imgb64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            Bitmap newImg = getResizedBitmap(decodedByte,720);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 60 shrinks the stored Base64 text; the adapter decodes it again for display.
            newImg.compress(Bitmap.CompressFormat.JPEG, 60, baos);

            byte[] imageToSave = baos.toByteArray();
            String encodedImage = Base64.encodeToString(imageToSave, Base64.DEFAULT);

            AppDatabase db = AppDatabase.getAppDatabase(mContext);
            Messages m = new Messages();
            m.setToExtrackingID(mExtID);
            // A fixed sender id, which the adapter compares with its own id to choose the side the
            // row is drawn on.
            m.setFromExTrackingID("Dispatch");
            m.setImage(encodedImage);
            m.setIsImage(true);
            m.setMessage("New Image (Click to View)");
            m.setMessageFrom(mFrom);
            // Saved as Date.toString text, which the adapter parses back with new Date(String).
            m.setMessageDate(new Date().toString());
            db.MessagesDao().insertAll(m);

        } catch (Exception e) {
            Log.d("ERROR", "GetOrderTaskInBackground.doInBackground: " + e.getMessage());
            return "Error";
        }

        return "";
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
    }
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        float bitmapRatio = (float) width / (float) height;

        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
