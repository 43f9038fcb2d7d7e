/*
 * Collects free-text feedback and posts it with the driver id, name and phone number read from
 * shared preferences. Each tap disables the submit button, and a ten-second timer turns it back
 * on. Text of at least ten characters starts a FeedbackTaskInBackground, which calls
 * Apicall.postFeedback off the main thread and then shows a success or failure toast.
 */
package com.calberia.extracking;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;

public class FeedbackFragment extends Fragment {

    private static final String APP_SHARED_PREFS = "extracking_preferences"; //  Shared Pref name
    SharedPreferences sharedPrefs;

    EditText txtFeedback;
    Button btnSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        txtFeedback = (EditText) rootView.findViewById(R.id.textFeedback);
        btnSubmit = (Button) rootView.findViewById(R.id.btnFeedback);

        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
        sharedPrefs.getString("class_id", "");
        // Read once when the view is created, so the values sent are those stored at that moment;
        // a missing key gives an empty string.
        String driverid = sharedPrefs.getString("driver_id", "");
        String drivercell = sharedPrefs.getString("mobile_phone", "");
        String drivername = sharedPrefs.getString("Name", "");

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    btnSubmit.setEnabled(false);
                    // length() counts the characters typed, so nine characters are refused. The
                    // timer below still runs, so the button stays off for ten seconds even after a
                    // refusal.
                    if (txtFeedback == null || txtFeedback.length() < 10) {
                        Toast.makeText(getActivity(), "Please Enter Feedback (10 char min)", Toast.LENGTH_SHORT).show();
                    } else {
                        String txtFeedbackVal = txtFeedback.getText().toString();
                        FeedbackTaskInBackground feedbackTaskInBackground = new FeedbackTaskInBackground(driverid, drivername, drivercell, txtFeedbackVal);
                        feedbackTaskInBackground.mContext = getContext();
                        feedbackTaskInBackground.execute();
                    }

                    // re-enable the button after 10 seconds
                    new CountDownTimer(1000 * 10, 1000) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            btnSubmit.setEnabled(true);
                        }

                    }.start();
                } catch (Exception e) {
                    Log.d(this.getClass().getName(), "btnFeedback.onClick: " + e.getMessage());
                    // If anything above throws, the button comes back on at once instead of
                    // waiting for the timer.
                    btnSubmit.setEnabled(true);
                }
            }
        });
        return rootView;
    }

    /**
     * Posts one feedback message; the four values are fixed at construction, and execute takes no
     * parameters.
     */
    public class FeedbackTaskInBackground extends AsyncTask<String, Integer, String> {

        private static final String APP_SHARED_PREFS = "extracking_preferences";
        SharedPreferences sharedPrefs;

        private orders.ordersfragment _activity;
        ProgressDialog progress;
        Apicall callapi;
        Context mContext;

        String mUserid;
        String mDriverid;
        String mPhoneNumber;
        String mName;
        String mFeedback;

        FeedbackTaskInBackground(String driverid, String name, String phoneNumber, String feedback) {
            this.mDriverid = driverid;
            this.mName = name;
            this.mPhoneNumber = phoneNumber;
            this.mFeedback = feedback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Log.d(this.getClass().getName(), "doInBackground: " + mDriverid + mName + mPhoneNumber);
                callapi = new Apicall();
                // postFeedback takes the phone number before the name, unlike this class's
                // constructor.
                callapi.postFeedback(this.mDriverid, this.mPhoneNumber, this.mName, this.mFeedback);
                return "";
            } catch (Exception ex) {
                Log.d(this.getClass().getName(), "doInBackground: " + ex.getMessage());
                // Returning "Error" lets onPostExecute tell a thrown call apart from a connection
                // failure reported by Apicall.
                return "Error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // callapi is set first thing in doInBackground; "Error" means the post call threw and
            // connectionFailed reflects the result of the post call.
            if ("Error".equals(result) || callapi.connectionFailed) {
                Log.d("TEST", " mConnection Failed: ");
                // Uses the outer fragment's activity for the toast, on the main thread where
                // onPostExecute runs.
                Toast.makeText(FeedbackFragment.this.getActivity(), "Connection Unavailable, Update Failed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(FeedbackFragment.this.getActivity(), "Feedback Sent", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
