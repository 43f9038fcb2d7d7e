/*
 * Shows and edits a user's availability status. The nested fragment loads the current status from
 * a web service when its view is created, and posts a new status when the send button is pressed.
 * onCreateView binds the widgets and wires listeners that keep the switches, checkboxes and date
 * and time sections consistent. It then starts getstatustask, which fetches through
 * getstatusobject and sets the widgets from the JSON fields Available, NextAvailable, NextCity,
 * NextState, AvailableDMove and StatusNotes. Whether the availability switch is enabled is the
 * shared flag that separates moving mode from the plain available and unavailable modes.
 */
package com.calberia.extracking;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;

import org.json.JSONObject;


/**
 * Activity shell with no content view of its own; onCreate only defers to the superclass. The
 * status screen is the nested fragment, whose host is cast to main.
 */
public class status extends Activity {
    static final int DATE_DIALOG_ID = 999;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Fragment holding the status form. Its fields are shared by the listeners set up in
     * onCreateView and by the two inner tasks, which read widget state and write
     * nextdateavailable, nextmovedateavailable and location.
     */
    public static class statusfragment extends Fragment

    {
        Context context;
        LinearLayout availablewhen, aftermove;
        CheckBox available, unavailable, moving, availablemove, unavailablemove;
        EditText city, textNotes;
        TextView lblMoveAvail;
        Spinner state;
        private DatePicker dpResult;
        DatePicker datewhen, movedatewhen;
        TimePicker timewhen, timemovewhen;
        Button sendstatus;
        /**
         * Date and time strings built from the pickers as month/day/year hour:minute:00. The move
         * one is filled in updatestatustask.onPreExecute and read later in its doInBackground.
         */
        CharSequence nextdateavailable,nextmovedateavailable;
        Switch switchAvailability, switchMoving, switchMovingAvail;
        /**
         * A new update task is created on each click, because an AsyncTask instance can run only
         * once.
         */
        updatestatustask updatenewstatus;
        getstatustask getnewstatus;
        /**
         * userid comes from the ex_id preference and falls back to the literal ex_id. location is
         * refreshed from main on each click.
         */
        String userid, location;
        Intent intent;
        SharedPreferences sharedPrefs;
        private static final String APP_SHARED_PREFS = "extracking_preferences";
        private boolean isUserLoggedIn;
        /**
         * Set by getstatusobject and by the fetch task on failure, and read by
         * getstatustask.onPostExecute to skip updating the widgets.
         */
        boolean mConnectionFailed = false;
        SharedPreferences.Editor editor;
        JSONObject jObject;
        String newcity;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            context = getActivity();
           // The cast requires the hosting activity to be main; the location is fetched again on
           // every send.
           location = ((main)getActivity()).getCurrentLocation();


            View rootView = inflater.inflate(R.layout.fragment_status, container, false);
            // Allows the status calls to run on the UI thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            sharedPrefs = getActivity().getSharedPreferences(
                    APP_SHARED_PREFS, Activity.MODE_PRIVATE);


            isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
            // Without a stored ex_id, the literal string ex_id is used as the user id in both the
            // fetch URL and the posts.
            userid = sharedPrefs.getString("ex_id", "ex_id");
            switchAvailability = (Switch) rootView.findViewById(R.id.switchAvail);
            switchMoving = (Switch) rootView.findViewById(R.id.switchMoving);
            switchMovingAvail = (Switch) rootView.findViewById(R.id.switchMovingAvail);
            lblMoveAvail = (TextView) rootView.findViewById(R.id.lblMoveAvail);
            available = (CheckBox) rootView.findViewById(R.id.chkavailable);
            unavailable = (CheckBox) rootView.findViewById(R.id.chkunavailable);
            moving = (CheckBox) rootView.findViewById(R.id.chkmoving);
            city = (EditText) rootView.findViewById(R.id.txtcity);
            state = (Spinner) rootView.findViewById(R.id.spinstate);
            availablemove = (CheckBox) rootView.findViewById(R.id.chkavailablemove);
            unavailablemove = (CheckBox) rootView.findViewById(R.id.chkunavailablemove);
            availablewhen = (LinearLayout) rootView.findViewById(R.id.viewwhen);
            aftermove = (LinearLayout) rootView.findViewById(R.id.linearmove);
            datewhen = (DatePicker) rootView.findViewById(R.id.datewhen);
            timewhen = (TimePicker) rootView.findViewById(R.id.time);
            timewhen.is24HourView();
            timemovewhen = (TimePicker) rootView.findViewById(R.id.timemove);
            timemovewhen.is24HourView();
            movedatewhen = (DatePicker) rootView.findViewById(R.id.availableaftermove);
            sendstatus = (Button) rootView.findViewById(R.id.btnstatus);
            context = getActivity();
            textNotes = (EditText) rootView.findViewById(R.id.textNotes);


            // Validates the form and starts updatenewstatus. The branches test switch state, not
            // the checkboxes, and updatestatustask.onPreExecute repeats the same tests to decide
            // what to post.
            sendstatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updatenewstatus = new updatestatustask();
                    main activity = (main) getActivity();
                    location = activity.getCurrentLocation();
                    try {

                        // An enabled availability switch means moving mode is off. switchMoving's
                        // listener disables this switch while moving is checked, so normally only
                        // one of these blocks reaches execute.
                        if (switchAvailability.isEnabled()) {
                            if (switchAvailability.isChecked()) {

                                updatenewstatus.execute();

                            }

                        }
                        if (switchAvailability.isEnabled()) {
                            if (switchAvailability.isChecked() == false) {
                                // This string uses the 0-based picker month, but onPreExecute
                                // rebuilds nextdateavailable with month plus one before posting,
                                // so this value is replaced.
                                String month = datewhen.getMonth() + "";
                                String day = datewhen.getDayOfMonth() + "";
                                String year = datewhen.getYear() + "";
                                String hour = timewhen.getCurrentHour() + "";
                                String minutes = timewhen.getCurrentMinute() + "";
                                nextdateavailable = month + "/" + day + "/" + year + " " + hour + ":" + minutes + ":00";
                                updatenewstatus.execute();
                            }
                        }
                        if (switchMoving.isChecked()) {

                            // Moving requires a non-empty city and a state other than spinner
                            // position 0, which the listeners use as the cleared state. Otherwise
                            // a toast names the missing field and nothing is sent.
                            if (city.getText().length() != 0) {
                                if (state.getSelectedItemPosition() != 0) {
                                    if (switchMovingAvail.isChecked()) {

                                        // This newcity is the fragment field; the task reads the
                                        // city again from the EditText.
                                        newcity = city.getText().toString();
                                        String newstate = state.getSelectedItem().toString();

                                        updatenewstatus.execute();

                                    } else if (!switchMovingAvail.isChecked()) {
                                        newcity = city.getText().toString();
                                        String newstate = state.getSelectedItem().toString();

                                        updatenewstatus.execute();
                                    } else {
                                        Toast.makeText(getActivity(), "Select Availability....", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "State Mandatory...", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "City Mandatory", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The keyboard is hidden after every click, including clicks that only
                        // showed a validation toast.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(city.getWindowToken(), 0);

                    } catch (Exception ex) {
                        // Any exception thrown in the block above, including one from execute,
                        // ends in this toast.
                        Toast.makeText(getActivity(), "Update Failed.  Please Try Again.", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Either direction clears the moving inputs. Clearing switchMovingAvail can fire its
            // listener and show aftermove, so aftermove is hidden again afterwards. Unchecked
            // shows the when-available section; checked hides it.
            switchAvailability.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        switchMoving.setChecked(false);
                        city.setText("");
                        state.setSelection(0);
                        switchMovingAvail.setChecked(false);
                        availablewhen.setVisibility(View.GONE);
                        aftermove.setVisibility(View.GONE);
                    }
                    if (isChecked == false) {
                        switchMoving.setChecked(false);
                        city.setText("");
                        state.setSelection(0);
                        switchMovingAvail.setChecked(false);
                        availablewhen.setVisibility(View.VISIBLE);
                        aftermove.setVisibility(View.GONE);
                    } else {
                        availablewhen.setVisibility(View.GONE);
                    }

                }
            });

            // Checking available clears the city, the state and both moving switches; each switch
            // that changes runs its own listener.
            available.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        city.setText("");
                        state.setSelection(0);
                        switchMovingAvail.setChecked(false);
                        switchMoving.setChecked(false);
                    }
                }
            });
            // Checking unavailable unchecks the other two status boxes, locks the move checkboxes
            // and shows the when section. Unchecking only hides that section and leaves the other
            // boxes as they are.
            unavailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        available.setChecked(false);
                        moving.setChecked(false);
                        city.setText("");
                        state.setSelection(0);
                        availablemove.setClickable(false);
                        unavailablemove.setClickable(false);
                        availablewhen.setVisibility(View.VISIBLE);
                    } else {
                        availablewhen.setVisibility(View.GONE);
                    }
                }
            });

            // Checking turns the availability switch off and invisible, which makes onClick and
            // onPreExecute skip the availability posts. Unchecking restores that switch, shows the
            // when section only if the switch is in the unavailable position, and clears and locks
            // the city and state inputs.
            switchMoving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        switchMovingAvail.setVisibility(View.VISIBLE);
                        lblMoveAvail.setVisibility(View.VISIBLE);
                        // Defaults to available on arrival, which, through its listener, hides the
                        // after-move section.
                        switchMovingAvail.setChecked(true);
                        switchAvailability.setEnabled(false);
                        switchAvailability.setVisibility(View.INVISIBLE);
                        availablewhen.setVisibility(View.GONE);
                        city.setClickable(true);
                        city.setEnabled(true);
                        state.setClickable(true);

                    }
                    if (isChecked == false) {
                        switchAvailability.setEnabled(true);
                        switchAvailability.setVisibility(View.VISIBLE);
                        if (switchAvailability.isChecked() == false)
                            availablewhen.setVisibility(View.VISIBLE);

                        switchMovingAvail.setVisibility(View.INVISIBLE);
                        lblMoveAvail.setVisibility(View.INVISIBLE);

                        city.setText("");
                        city.setEnabled(false);
                        state.setSelection(0);
                        city.setClickable(false);
                        state.setClickable(false);
                        aftermove.setVisibility(View.GONE);
                    }
                }
            });

            // Checkbox counterpart of switchMoving. It unchecks the other two status boxes and
            // defaults to availablemove, whose listener unchecks unavailablemove and hides
            // aftermove.
            moving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        unavailable.setChecked(false);
                        available.setChecked(false);
                        availablemove.setChecked(true);
                        availablemove.setClickable(true);
                        unavailablemove.setClickable(true);
                        city.setClickable(true);
                        city.setEnabled(true);
                        state.setClickable(true);
                    }
                    if (isChecked == false) {
                        availablemove.setClickable(false);
                        unavailablemove.setClickable(false);
                        availablemove.setChecked(false);
                        unavailablemove.setChecked(false);
                        city.setText("");
                        city.setEnabled(false);
                        state.setSelection(0);
                        city.setClickable(false);
                        state.setClickable(false);
                        aftermove.setVisibility(View.GONE);

                    }
                }
            });
            // aftermove is shown when this switch turns off, which is the case where the move date
            // and time pickers are read, and hidden when it turns on.
            switchMovingAvail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        aftermove.setVisibility(View.GONE);
                    } else {
                        aftermove.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Together with the unavailablemove listener, this keeps at most one of the two move
            // boxes checked; unchecking either one directly leaves the other unchanged.
            availablemove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        unavailablemove.setChecked(false);
                        availablemove.setChecked(true);
                        aftermove.setVisibility(View.GONE);
                    }
                }
            });
            unavailablemove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked == true) {
                        availablemove.setChecked(false);
                        unavailablemove.setChecked(true);
                        aftermove.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The fetch starts every time the view is created, so recreating the view reloads the
            // status from the service.
            getnewstatus = new getstatustask();
            getnewstatus.execute();
            return rootView;
        }

        /**
         * Loads the current status once per view creation. It shows a progress dialog, fetches in
         * the background through getstatusobject, then sets the switches, pickers, city, state and
         * notes from the JSON object.
         */
        private class getstatustask extends AsyncTask<String, Integer, String> {
            private statusfragment _activity;
            ProgressDialog progress;
            JSONObject newobject;

            @Override
            protected void onPreExecute() {
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Getting Current Status...");
                progress.show();

            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // A null return from getstatusobject makes toString throw, which lands in the
                    // catch and marks the load as failed.
                    newobject = getstatusobject();
                    Log.d("TEST", "status.doInBackground: newobject: " + newobject.toString());
                    return newobject.toString();
                } catch (Exception ex) {
                    mConnectionFailed = true;
                    // onPostExecute reads newobject and mConnectionFailed, not this returned
                    // string.
                    return new String();
                }


            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // getstatusobject resets mConnectionFailed, so a later load after a failed one
                // shows the status again.
                if (mConnectionFailed) {
                    progress.dismiss();
                    return;
                }


                try {
                    // The loop runs once per key in the object, and each pass reads the same
                    // fields and applies the same widget updates. An empty object skips straight
                    // to dismissing the dialog.
                    for (int i = 0; i < newobject.length(); i++) {

                        try {
                            // These getters throw when a key is missing or cannot be converted.
                            // Since every read comes before the first widget change, that pass
                            // then updates nothing and the inner catch logs the message.
                            String nextAvailable = newobject.getString("NextAvailable");
                            String nextCity = newobject.getString("NextCity");
                            String nextState = newobject.getString("NextState");
                            int intAvailable = newobject.getInt("Available");
                            Boolean boolAvailableDMove = newobject.getBoolean("AvailableDMove");
                            String statusNotes = newobject.getString("StatusNotes");
                            textNotes.setText(statusNotes);


                            if (intAvailable == 1) {
                                // Checking the switch fires its listener, which clears the moving
                                // inputs and hides the when section.
                                switchAvailability.setChecked(true);
                                switchAvailability.setEnabled(true);
                                switchAvailability.setVisibility(View.VISIBLE);
                            }
                            if (intAvailable == 0) {
                                // setChecked(false) runs the listener, which also shows the when
                                // section and clears the moving inputs.
                                switchAvailability.setChecked(false);
                                switchAvailability.setEnabled(true);
                                switchAvailability.setVisibility(View.VISIBLE);
                                availablewhen.setVisibility(View.VISIBLE);
                                // NextAvailable is read as "yyyy-MM-dd HH:mm..."
                                int year = Integer.parseInt(nextAvailable.substring(0, 4));
                                // DatePicker months are 0-based, so a stored month of 03 becomes
                                // 2. A string shorter than 16 characters, or with non-digits at
                                // these offsets, throws and is logged by the inner catch.
                                int month = Integer.parseInt(nextAvailable.substring(5, 7)) - 1;
                                int day = Integer.parseInt(nextAvailable.substring(8, 10));
                                int hour = Integer.parseInt(nextAvailable.substring(11, 13));
                                int minute = Integer.parseInt(nextAvailable.substring(14, 16));

                                datewhen.updateDate(year, month, day);
                                timewhen.setCurrentHour(hour);
                                timewhen.setCurrentMinute(minute);
                            }
                            if (intAvailable == 2) {
                                // switchMoving's listener also checks switchMovingAvail, so the
                                // stored AvailableDMove below decides its final state.
                                switchAvailability.setEnabled(false);
                                switchAvailability.setVisibility(View.INVISIBLE);
                                switchMoving.setChecked(true);

                                city.setText(nextCity);
                                // The state is selected by looking up the NextState text among the
                                // spinner adapter's items.
                                ArrayAdapter spinneradapter = (ArrayAdapter) state.getAdapter();
                                state.setSelection(spinneradapter.getPosition(nextState));
                                if (boolAvailableDMove == true) {
                                    switchMovingAvail.setChecked(true);

                                } else {

                                    // Not available on arrival: show the after-move pickers and
                                    // load them from NextAvailable, parsed at the same offsets as
                                    // above.
                                    switchMovingAvail.setChecked(false);
                                    aftermove.setVisibility(View.VISIBLE);
                                    int year = Integer.parseInt(nextAvailable.substring(0, 4));
                                    int month = Integer.parseInt(nextAvailable.substring(5, 7)) - 1;
                                    int day = Integer.parseInt(nextAvailable.substring(8, 10));
                                    int hour = Integer.parseInt(nextAvailable.substring(11, 13));
                                    int minute = Integer.parseInt(nextAvailable.substring(14, 16));
                                    timemovewhen.setCurrentHour(hour);
                                    timemovewhen.setCurrentMinute(minute);
                                    movedatewhen.updateDate(year, month, day);
                                }

                            }

                            //Available: Available (1), Not available (0), Moving (2)
                            //  AvailableDMove: True - available on arrival
                            // False - not available until next date (NextAvailable)

                        } catch (Exception ex) {
                            Log.d("ERROR", "onPostExecute: " + ex.getMessage());
                        }
                    }
                } catch (Exception ex) {

                }
                // Reached after the loop on success; the failure path dismisses the dialog and
                // returns earlier.
                progress.dismiss();
            }
        }

        /**
         * Clears mConnectionFailed, and on failure sets it and returns whatever jObject already
         * held, which is null before the first successful fetch.
         */
        public JSONObject getstatusobject() {
            mConnectionFailed = false;
            try {
                // The user id is appended to the service path. The response text is read from
                // ordersStr after getOrders and parsed as a single JSON object; any exception
                // here, including a parse error, goes to the catch.
                String url = "https://dev.statusservice.example:225/ExTrackingStatus/" + userid;
                Apicall apicall = new Apicall();
                apicall.getOrders(url);
                String jsonString = apicall.ordersStr;
                jObject = new JSONObject(jsonString);

            } catch (Exception e) {
                mConnectionFailed = true;
            }
            return jObject;

        }

        /**
         * Posts the status chosen on screen. onPreExecute, on the UI thread, reads the notes and
         * sends the available, unavailable and moving-available updates directly. It only prepares
         * the moving-not-available update, which doInBackground posts. onPostExecute reports the
         * outcome from flags on the shared Apicall instance.
         */
        private class updatestatustask extends AsyncTask<String, Integer, String> {
            ProgressDialog progress;
            Apicall callapi = new Apicall();
            String newURL = new String();
            String newcity = new String();
            String newstate;
            String newstring, notes = new String();

            @Override
            protected String doInBackground(String... params) {

                // userid is read again from preferences before the background post.
                userid = sharedPrefs.getString("ex_id", "ex_id");
                // newcity stays empty unless onPreExecute filled it for a move that is not
                // available on arrival. The outer newcity field is not used here.
                if (newcity.length() > 0) {
                    try {
                        callapi.postDriverStatus(userid, nextmovedateavailable.toString(), newcity, newstate, "2", "0",notes);
                    } catch (Exception ex) {
                        Log.d("ERROR", "doInBackground: " + ex.getMessage());
                    }

                }
                return newstring;
            }

            @Override
            protected void onPreExecute() {
                // The dialog uses the context captured in onCreateView and is dismissed in
                // onPostExecute.
                progress = new ProgressDialog(context);
                progress.setMessage("Updating Status...");
                progress.show();

                notes = textNotes.getText().toString();
                if (notes == null || notes.length() == 0) {

                    notes = "";
                }
                if (switchAvailability.isEnabled()) {
                    if (switchAvailability.isChecked()) {
                        // Every postDriverStatus call passes the user id, a next-available date or
                        // null, a city or location, a state or null, status code 1, 0 or 2, an
                        // on-arrival flag of 1 or 0, and the notes. These calls run on the UI
                        // thread, before doInBackground starts.
                        callapi.postDriverStatus(userid, null, location, null, "1","0", notes);
                    }

                }
                if (switchAvailability.isEnabled()) {
                    if (switchAvailability.isChecked() == false) {
                        // The month is the 0-based picker month plus one, and no field is zero
                        // padded. Month index 2 and minute 7 give a string that starts with 3/ and
                        // ends with :7:00.
                        String month = (datewhen.getMonth() + 1) + "";
                        String day = datewhen.getDayOfMonth() + "";
                        String year = datewhen.getYear() + "";
                        String hour = timewhen.getCurrentHour() + "";
                        String minutes = timewhen.getCurrentMinute() + "";
                        nextdateavailable = month + "/" + day + "/" + year + " " + hour + ":" + minutes + ":00";
                        callapi.postDriverStatus(userid, nextdateavailable.toString(), null, null, "0","0", notes);
                    }
                }
                if (switchMoving.isChecked()) {
                    if (switchMovingAvail.isChecked()) {
                        // This local newcity hides the task field, so the field stays empty and
                        // doInBackground skips its post in this case.
                        String newcity = city.getText().toString();
                        newstate = state.getSelectedItem().toString();

                        // An empty city posts nothing here; onClick already refuses to start the
                        // task in that case.
                        if (newcity.length() > 0) {
                            try {
                                callapi.postDriverStatus(userid, null, newcity, newstate, "2","1", notes);
                            } catch (Exception ex) {
                                Log.d("ERROR", "doInBackground: " + ex.getMessage());
                            }
                        }

                    }
                }
                if (switchMoving.isChecked()) {
                    if (switchMovingAvail.isChecked() == false) {
                        String month = (movedatewhen.getMonth() + 1) + "";
                        String day = movedatewhen.getDayOfMonth() + "";
                        String year = movedatewhen.getYear() + "";
                        String hour = timemovewhen.getCurrentHour() + "";
                        String minutes = timemovewhen.getCurrentMinute() + "";

                        nextmovedateavailable = month + "/" + day + "/" + year + " " + hour + ":" + minutes + ":00";
                        // Assigns the task field read by doInBackground, which then posts with
                        // status 2, flag 0 and nextmovedateavailable.
                        newcity = city.getText().toString();
                        newstate = state.getSelectedItem().toString();
                    }
                }
            }



            @Override
            protected void onPostExecute   (String result){

                // do UI work here
                super.onPostExecute(result);
                // Dismissed outside the try, so the dialog closes even if showing a toast throws.
                progress.dismiss();
                try {
                    // Messages take precedence in this order: connection failure, invalid city,
                    // error result, then success. All flags come from the one Apicall instance
                    // that made the posts.
                    if (callapi.connectionFailed == true){
                    Toast.makeText(getActivity().getApplicationContext(), "Connection Unavailable, Update Failed.", Toast.LENGTH_SHORT).show();

                    }
                    else if (callapi.cityIsValid==false)
                    {
                        Toast.makeText(getActivity().getApplicationContext(), "Invalid City Entry", Toast.LENGTH_SHORT).show();
                    }


                   else if (callapi.result == "Error...")
                    {
                        Toast.makeText(getActivity().getApplicationContext(),"Something went wrong.", Toast.LENGTH_SHORT).show();

                    }
                   else{ Toast.makeText(getActivity().getApplicationContext(), "Update Successful.", Toast.LENGTH_SHORT).show();}
                }catch (Exception ex) {ex.printStackTrace();}

            }
        }

    }


}
