/*
 * Shows a driver's performance figures fetched from a web API. The activity only sets its layout.
 * The nested fragment binds its text views, reads the user id from shared preferences, shrinks the
 * action bar title and starts a getperformance task. That task shows a progress dialog and calls
 * getperformanceobject on a worker thread to fetch and parse the JSON. It then fills the views on
 * the main thread with an on-time percentage, day counts since the last turn-down and the last
 * delivery, bid counts and their total. The two threads share mConnectionFailed and the task's
 * parsed object, and onDestroyView cancels the task and closes its dialog.
 */
package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class myperformance extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myperformance);


    }

    public static class myperformancefragment extends Fragment {
        private final static String APP_SHARED_PREFS = "extracking_preferences";
        SharedPreferences sharedPrefs;
        JSONObject jObject;
        getperformance getlastperformance;
        String userid;
        Context context;
        /**
         * Set to true on the worker thread when the fetch or parse fails, and read in
         * onPostExecute; nothing in this class sets it back to false.
         */
        boolean mConnectionFailed = false;


        TextView ontime, unavailable, lastturndown, noanswer, bonus, lastdelivery,acceptedbids,
                refused, csxapproved, wontnegotiate, total;

        public myperformancefragment() {

        }


        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Saved before the task starts, because onPreExecute builds its dialog from this
            // context.
            context = getActivity();

            View RootView = inflater.inflate(R.layout.fragment_myperformance, container, false);

            ontime = (TextView) RootView.findViewById(R.id.ontime);
            unavailable = (TextView) RootView.findViewById(R.id.unavailable);
            lastturndown = (TextView) RootView.findViewById(R.id.lastturneddown);
            noanswer = (TextView) RootView.findViewById(R.id.noanswer);
            lastdelivery = (TextView) RootView.findViewById(R.id.lastjob);

            acceptedbids = (TextView) RootView.findViewById(R.id.totalaccepted);
            refused = (TextView) RootView.findViewById(R.id.refused);
            csxapproved = (TextView) RootView.findViewById(R.id.csxapproved);
            wontnegotiate = (TextView) RootView.findViewById(R.id.wontnegotiate);
            total = (TextView) RootView.findViewById(R.id.total);


            super.onCreate(savedInstanceState);


            // Read the logged-in user id
            sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
            // A missing key yields the literal default, which then ends the request URL.
            userid = sharedPrefs.getString("ex_id", "ex_id");

            // Set Action Bar Title
            ActionBar actionBar = getActivity().getActionBar();
            SpannableString s = new SpannableString(getString(R.string.title_section7));

            // Scales the whole title to 75% of its normal size.
            s.setSpan(new RelativeSizeSpan(0.75f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A host without a platform action bar, such as a compat theme, keeps its own title.
            if (actionBar != null) {
                actionBar.setTitle(s);
            }


            // Load the driver's performance stats
            getlastperformance = new getperformance();
            // execute runs onPreExecute at once on this thread, so the dialog exists before this
            // method returns and before onDestroyView can dismiss it.
            getlastperformance.execute();


            return RootView;
        }

        @Override
        public void onDestroyView() {
            // The load started with this view ends with it, so its dialog and result do not
            // outlive the screen.
            getlastperformance.cancel(false);
            // cancel(false) lets doInBackground finish, but AsyncTask then skips onPostExecute, so
            // views that are gone are not filled.
            getlastperformance.progress.dismiss();
            super.onDestroyView();
        }


        /**
         * Runs on the worker thread through doInBackground, and the Apicall request completes
         * before performanceStr is parsed. On any exception it flags the failure and returns
         * jObject as it stands, which is null unless an earlier call filled it.
         */
        public JSONObject getperformanceobject() {
            try {
                // The user id is the last path segment.
                String url = "https://dev.company.example:225/ExTrackingDriverPerformance/" + userid;
                Apicall apicall = new Apicall();
                apicall.getPerformance(url);
                Log.d("getPerformanceObject", "URL: " + url);

                jObject = new JSONObject(apicall.performanceStr);
            } catch (Exception e) {
                Log.d("getPerformanceObject", "getperformanceobject ERROR: " + e.getMessage());
                mConnectionFailed = true;
            }
            return jObject;
        }

        // Loads the performance stats from the API
        public class getperformance extends AsyncTask<String, Integer, String> {
            JSONObject newobject;
            /**
             * newobject is set in doInBackground and read in onPostExecute. progress is created in
             * onPreExecute and dismissed either in onPostExecute or by onDestroyView.
             */
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = new ProgressDialog(context);
                progress.setMessage("Getting Current Status...");
                progress.show();
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    newobject = getperformanceobject();

                    // A null object throws here and is caught, so the task returns an empty
                    // string; onPostExecute ignores that string and reads newobject instead.
                    return newobject.toString();
                } catch (Exception e) {
                    Log.d("doInBackground", "doInBackground Error: " + e.getMessage());
                }

                return new String();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // A failed fetch shows only the connection toast and leaves every view unchanged.
                if (mConnectionFailed) {
                    Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                    return;
                }
                // Set Performance Values
                Double ontimetext;
                String unavailabletext, lastturndowntext, noansweresttext, lastdeliveretext;
                String acceptedbidstext, refusedtext, csxtext, wontnegotiatetext;
                try {
                    // Every read happens before any view is set, so a missing key throws to the
                    // outer catch and leaves all the views unset.
                    ontimetext = newobject.getDouble("OnTime");
                    unavailabletext = newobject.getString("Unavailable");
                    lastturndowntext = newobject.getString("LastTurnDown");
                    noansweresttext = newobject.getString("NoAnswer");
                    // The Bonus value is not kept, but a missing Bonus key still throws and fails
                    // the whole update.
                    newobject.getString("Bonus");
                    lastdeliveretext = newobject.getString("lastdelivery");

                    acceptedbidstext = newobject.getString("AcceptedBids");
                    refusedtext = newobject.getString("Refused");
                    csxtext = newobject.getString("CSXApproved");
                    wontnegotiatetext = newobject.getString("WontNegotiate");


                    // Set on time %
                    Double ontimePercent = 0.0;
                    try{
                        // OnTime arrives as a fraction; 0.92 becomes 92.0 here.
                        ontimePercent = ontimetext * 100;
                    }catch (Exception e){
                        Log.d(getClass().toString(), "onPostExecute: " + e.getMessage());
                        Log.d(getClass().toString(), "onPostExecute:"+ e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    // %.0f drops the decimals with half-up rounding, so 0.875 gives 87.5 and then
                    // "88%".
                    ontime.setText(String.format("%.0f", ontimePercent) + "%");
                    unavailable.setText(unavailabletext);

                    // Get Last Turn Down Days Calculation
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                    Date turneddown = new Date();
                    try{
                        // No time zone is set on the format, so timestamps are read in the
                        // device's default zone. A value that cannot be parsed leaves turneddown
                        // at the current time, so the view shows "0 Days Ago".
                        turneddown = format.parse(lastturndowntext);
                    }catch (Exception e){
                        Log.d(getClass().toString(), "onPostExecute: " + e.getMessage());
                        Log.d(getClass().toString(), "onPostExecute:"+ e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    Date c = new Date();

                    // Each division truncates. A gap of 129,600,000 ms is 129,600 s, 2,160 min, 36
                    // h and so 1 day. A date in the future gives zero or a negative count.
                    long diff = c.getTime() - turneddown.getTime();
                    long seconds = diff / 1000;
                    long minutes = seconds / 60;
                    long hours = minutes / 60;
                    long days = hours / 24;

                    // Set last turn down
                    lastturndown.setText(Integer.toString((int) days) + " Days Ago");

                    noanswer.setText(noansweresttext);

                    // Get Last Delivery Days Calculation
                    Date delivereddate = format.parse(lastdeliveretext);
                    // The lastdelivery parse above has no inner try, so a bad value goes to the
                    // outer catch and leaves the delivery, bid and total views unset.
                    diff = c.getTime() - delivereddate.getTime();
                    seconds = diff / 1000;
                    minutes = seconds / 60;
                    hours = minutes / 60;
                    days = hours / 24;

                    // Set Last Job Delivered
                    lastdelivery.setText(Integer.toString((int) days) + " Days Ago");

                    // Set bid counts
                    acceptedbids.setText(acceptedbidstext);
                    refused.setText(refusedtext);
                    csxapproved.setText(csxtext);
                    wontnegotiate.setText(wontnegotiatetext);

                    // Set Total
                    Integer sum = 0;
                    // Five counts are added and CSXApproved is left out, so "3", "1", "0", "2" and
                    // "4" give 10. If any count is not a plain integer, such as "2.0", the total
                    // stays 0.
                    try{
                        sum = Integer.parseInt(acceptedbidstext) + Integer.parseInt(unavailabletext) +
                                Integer.parseInt(noansweresttext) + Integer.parseInt(refusedtext) +
                                Integer.parseInt(wontnegotiatetext);
                    }catch (Exception e){
                        Log.d(getClass().getSimpleName(), "onPostExecute: " + e.getLocalizedMessage() );
                        e.printStackTrace();
                    }
                    total.setText(sum.toString());
                } catch (Exception e) {
                    if (mConnectionFailed) {
                        Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Error Setting Performance Data", Toast.LENGTH_SHORT).show();
                    }

                    Log.d("Error Performance JSON", "Error: " + e.getMessage());
                }


                // Reached after both a full update and a caught error, so the dialog closes either
                // way.
                progress.dismiss();
            }
        }


    }
}
