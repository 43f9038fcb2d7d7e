/*
 * Edits the user's vehicle profile: type, year, make, model, dimensions, payload and a team
 * switch. The activity only hosts vehiclefragment, whose onCreateView binds the form, reads the
 * user id from the private preferences file and starts getvehicle. getvehicle fetches the saved
 * vehicle through getvehicleobject and copies it into the form. The update button checks the
 * required fields, copies the form text into string fields on the UI thread, and starts
 * updatevehicletask, which posts them with the switch state through Apicall.postVehicle. Both
 * tasks report through toasts and dismiss their own progress dialogs, and onDestroyView stops the
 * load when the view goes.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;

import org.json.JSONObject;

/*SCREEN CLASS FOR VEHICLE DETAILS (TYPE - SIZE - PAYLOAD - TEAM)
 * ASYNCTASKS LOAD THE CURRENT VEHICLE AND POST UPDATES THROUGH APICALL.*/

public class vehicle extends Activity {
    /**
     * The fragment is added only on first creation; after a restart the framework restores it from
     * the saved state, and adding it again would put a second copy in the container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new vehiclefragment())
                    .commit();
        }


    }



    /**
     * Static nested so the framework can recreate it without an outer activity instance. Its two
     * tasks share the fields below: the load writes jObject and mConnectionFailed, and the update
     * reads the snapshot strings.
     */
    public static class vehiclefragment extends Fragment {

        /**
         * Written by getvehicleobject on the background thread; a failed fetch leaves it
         * unchanged, null on the first try.
         */
        JSONObject jObject;
        boolean mConnectionFailed = false;
        /**
         * Host activity captured in onCreateView; the task dialogs and the update toasts use it.
         */
        Context context;

        private static final String APP_SHARED_PREFS = "extracking_preferences";

        String userid;
        SharedPreferences sharedPrefs;
        updatevehicletask updatevehicle;
        getvehicle getlastvehicle;

        Button update;
        private ListView mDrawerListView;

        Spinner vehicletype;
        Switch teamdriverswitch;
        EditText year, make, model, length, width, height, payload;

        /**
         * Snapshot of the form taken on the UI thread before the update task starts, so
         * doInBackground reads these strings instead of the EditText views.
         */
        String vehicletypest, yearst, makest, modelst, lengthst, widthst, heightst, payloadst;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            context = getActivity();
            final View rootView = inflater.inflate(R.layout.fragment_vehicle, container, false);
            year = (EditText) rootView.findViewById(R.id.year);
            make = (EditText) rootView.findViewById(R.id.make);
            model = (EditText) rootView.findViewById(R.id.model);
            length = (EditText) rootView.findViewById(R.id.length);
            width = (EditText) rootView.findViewById(R.id.width);
            height = (EditText) rootView.findViewById(R.id.height);
            payload = (EditText) rootView.findViewById(R.id.payload);

            update = (Button) rootView.findViewById(R.id.btnupdate);
            vehicletype = (Spinner) rootView.findViewById(R.id.vehicletype);

            teamdriverswitch = (Switch) rootView.findViewById(R.id.driverSwitch);


            // A missing ex_id falls back to the literal text "ex_id", which then ends up in the
            // request URLs.
            sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS,
                    Activity.MODE_PRIVATE);
            userid = sharedPrefs.getString("ex_id", "ex_id");


            update.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Year, make and model must be non-empty, and the spinner must be past
                    // position 0, whose first entry counts as no choice; length, width, height and
                    // payload may be left empty.
                    if (year.getText().length() == 0 || make.getText().length() == 0 || model.getText().length() == 0
                            || vehicletype.getSelectedItemPosition() == 0) {
                        Toast.makeText(getActivity(), "Please Complete All Options.", Toast.LENGTH_SHORT).show();
                    } else {
                        // A new task per press, since an AsyncTask instance runs only once.
                        updatevehicle = new updatevehicletask();
                        vehicletypest = vehicletype.getSelectedItem().toString();
                        yearst = year.getText().toString();
                        makest = make.getText().toString();
                        modelst = model.getText().toString();
                        lengthst = length.getText().toString();
                        widthst = width.getText().toString();
                        heightst = height.getText().toString();
                        payloadst = payload.getText().toString();

                        updatevehicle.execute();
                    }
                }
            });

            // Runs each time the view is created, so returning to this screen reloads the saved
            // vehicle into the form.
            getlastvehicle = new getvehicle();
            getlastvehicle.execute();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            // The load started with this view ends with it, so its dialog and result do not
            // outlive the screen.
            getlastvehicle.cancel(false);
            // cancel(false) lets a running fetch finish, but a cancelled task gets onCancelled
            // instead of onPostExecute, so without this call its dialog would never be dismissed.
            getlastvehicle.progress.dismiss();
            super.onDestroyView();
        }

        /**
         * Apicall.getOrders leaves the reply in ordersStr, which is parsed here; on any error
         * mConnectionFailed is set and the previous jObject is returned.
         */
        public JSONObject getvehicleobject() {
            try {
                String apiurl = "https://api.freight.example:225/ExTrackingVehicle/" + userid;
                Apicall thisapicall = new Apicall();

                thisapicall.getOrders(apiurl);
                jObject = new JSONObject(thisapicall.ordersStr);
                Log.d("JSON", "getvehicleobject: " + jObject.toString());

            } catch (Exception e) {
                mConnectionFailed = true;
                Log.d("ERROR", "vehiclefragment.getvehicleobject: " + e.getMessage());
            }
            return jObject;
        }

        private class updatevehicletask extends AsyncTask<String, Integer, String> {

            Apicall callapi = new Apicall();
            String newstring;
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = new ProgressDialog(context);
                progress.setMessage("Updating Status...");
                progress.show();
            }

            @Override
            protected String doInBackground(String... params) {

                boolean isteam = teamdriverswitch.isChecked();
                try {
                    callapi.postVehicle("https://api.freight.example:225/ExTrackingVehicle/", userid, vehicletypest, yearst, makest, modelst, lengthst, widthst, heightst, payloadst, isteam);
                    return newstring;
                } catch (Exception e) {
                    // The flag set here makes onPostExecute report failure once login has been
                    // opened.
                    callapi.connectionFailed = true;
                    // return to the login screen
                    Intent intent = new Intent(getActivity(), login.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return new String();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                progress.dismiss();
                // Success is judged only by Apicall's connectionFailed flag, which an exception in
                // the post also sets on its way to login.
                if (callapi.connectionFailed) {
                    Toast.makeText(context, "Connection Unavailable, Update Failed.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Update Successful.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Loads the saved vehicle; the outcome reaches onPostExecute through newobject and the
         * fragment's mConnectionFailed.
         */
        private class getvehicle extends AsyncTask<String, Integer, String> {

            JSONObject newobject;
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
                    newobject = getvehicleobject();
                } catch (Exception e) {
                    Log.d("ERROR", "doInBackground: " + e.getMessage());
                    mConnectionFailed = true;
                }
                return new String();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {

                    // On a failed fetch the dialog is dismissed and the method returns early,
                    // skipping the final dismiss below.
                    if (mConnectionFailed) {
                        progress.dismiss();
                        Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                        return;
                    } else {

                        // An object with no keys skips the loop, so the form keeps its current
                        // state and no toast appears; a null newobject throws and lands in the
                        // outer catch.
                        for (int i = 0; i < newobject.length(); i++) {
                            try {
                                // Every value is read before any view is touched, so one missing
                                // key, such as Team, leaves the whole form unchanged and only
                                // shows the toast in the catch below.
                                String vtype = newobject.getString("VehicleType");
                                String vyear = newobject.getString("Year");
                                String vmake = newobject.getString("Make");
                                String vmodel = newobject.getString("Model");
                                String vlength = newobject.getString("Length");
                                String vwidth = newobject.getString("Width");
                                String vheight = newobject.getString("Height");
                                String vpayload = newobject.getString("Payload");
                                Boolean vteam = newobject.getBoolean("Team");

                                // The spinner entry is found by matching the saved type text
                                // against the adapter's items.
                                ArrayAdapter<CharSequence> myAdap = (ArrayAdapter<CharSequence>) vehicletype.getAdapter();
                                int spinnerPosition = myAdap.getPosition(vtype);
                                vehicletype.setSelection(spinnerPosition);
                                year.setText(vyear);
                                make.setText(vmake);
                                model.setText(vmodel);
                                length.setText(vlength);
                                width.setText(vwidth);
                                height.setText(vheight);
                                payload.setText(vpayload);


                                Log.d("TEST", "vehicle.onPostExecute: " + vteam.toString());
                                if (vteam.equals(true)) {
                                    teamdriverswitch.setChecked(true);
                                } else {
                                    teamdriverswitch.setChecked(false);
                                }


                            } catch (Exception e) {
                                Toast.makeText(getActivity(), "Please Update Your Availability.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Reached, for example, when newobject is null; the toast text follows the
                    // connection flag.
                    if (mConnectionFailed) {
                        Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                    }
                    Log.d("ERROR", "getvehicle.onPostExecute: " + e.getMessage());
                }
                // Closes the dialog after a successful fill or an error caught by the outer catch.
                progress.dismiss();
            }
        }
    }
}
