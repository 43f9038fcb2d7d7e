/*
 * Shows one settlement batch, with its order lines, two deduction amounts and the net pay, fetched
 * from three web API endpoints keyed by the user id and the batch id stored in shared preferences.
 * onCreateView inflates the layout, binds the fee and net views and sends the back button to the
 * settlements list. onActivityCreated then sends a logged-out user to login, or otherwise starts a
 * getsettlementdetailstask. The task's doInBackground calls the three fetch methods in turn; they
 * store their parsed results in fragment fields and share mConnectionFailed. onPostExecute builds
 * the list through GetSearchResults and fills the fee and net views from those fields.
 */
package com.calberia.extracking;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class mysettlementsdetails extends Fragment {

    private final static String APP_SHARED_PREFS = "extracking_preferences";
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    JSONArray objArray, deductionsArray;
    JSONObject netPayObj;
    settlementdetailslistadapter adapter;
    SettlementDetailsListItemDetails item_details;
    ListView list;
    ArrayList<String> orders;
    String userid, batchId, formattedTime, newtime;
    Button back;
    TextView adminFee, depositFee, netSettlement, settlementIdText;
    /**
     * Always two decimals and no grouping, so 45.5 gives "45.50" and 1234 gives "1234.00".
     */
    DecimalFormat precision = new DecimalFormat("0.00");
    Context context;
    getsettlementdetailstask newtask;
    Boolean isUserLoggedIn;
    /**
     * Set by any of the three fetches on the worker thread and read in onPostExecute; nothing here
     * resets it to false.
     */
    boolean mConnectionFailed = false;
    String prefpkid;



    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        // Lifts all StrictMode thread checks for the calling thread on API levels above 9, so disk
        // or network use on that thread is not reported.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // A missing flag counts as logged out.
        isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);

        userid = sharedPrefs.getString("ex_id", "ex_id");
        // Missing keys leave the literal defaults, which then become path segments of the request
        // URLs.
        batchId = sharedPrefs.getString("selected_batchId", "batchId");

        // Looked up through the activity's view tree, not through the fragment's root view.
        list = (ListView) getActivity().findViewById(R.id.settlementdetails);

        context = getActivity();

        // Checks if the UserLoggedIn is true and will redirect to
        // the login screen if False

        if (!isUserLoggedIn) {
            // Logged-out users go to login, and the fetch below does not start.
            Intent intent = new Intent(getActivity(), login.class);
            // CLEAR_TOP brings an existing login activity to the front and clears the activities
            // above it, and finish closes this host as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            return;
        }



        newtask = new getsettlementdetailstask();
        // onPreExecute runs at once on this thread and shows the dialog; the three requests follow
        // on a worker thread.
        newtask.execute();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        context = getActivity();
        View RootView = inflater.inflate(
                R.layout.fragment_mysettlementsdetails, container, false);

        back = (Button) RootView.findViewById(R.id.btnback);

        // Settlement Information TextViews
        settlementIdText = (TextView) RootView.findViewById(R.id.settlementid);
        adminFee = (TextView) RootView.findViewById(R.id.adminfee);
        depositFee = (TextView) RootView.findViewById(R.id.depositfee);
        netSettlement = (TextView) RootView.findViewById(R.id.net);

        // Replaces this fragment with the settlements list.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backtoorders();
            }
        });

        // The same values are read again in onActivityCreated before the task starts, and those
        // later values are the ones the URLs use.
        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        userid = sharedPrefs.getString("ex_id", "ex_id");
        batchId = sharedPrefs.getString("selected_batchId", "batchId");

        return RootView;
    }

    @Override
    public void onDestroyView() {
        // The load started with this view ends with it, so its dialog and result do not outlive
        // the screen; after the redirect to login there is none.
        if (newtask != null) {
            newtask.cancel(false);
            newtask.progress.dismiss();
        }
        super.onDestroyView();
    }

    public String processTime(String time) {
        try {
            // Swapping "T" for a space lets the pattern below read the server's timestamp; both
            // patterns use the default locale and time zone, and the result is also kept in the
            // newtime and formattedTime fields.
            newtime = time.replace("T", " ");
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(newtime);
            // Converts "2020-01-31T14:05:00" to "01-31-2020 14:05". On a parse failure it returns
            // null.
            formattedTime = new SimpleDateFormat("MM-dd-yyyy HH:mm").format(d.getTime());
        } catch (Exception e) {
            formattedTime = null;
        }

        return formattedTime;
    }

    public void backtoorders() {
        mysettlementsfragment order = new mysettlementsfragment();

        FragmentManager fragmentManager = getFragmentManager();
        // The transaction is not added to the back stack, so the back key does not return to these
        // details.
        fragmentManager.beginTransaction().replace(R.id.container, order).commit();
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }


    /**
     * Runs on the worker thread. The body is parsed before Apicall's connectionFailed is checked,
     * so a flagged failure with a parsable body still returns the array, while a parse error goes
     * to the catch. On any exception the objArray field keeps its earlier value and a new empty
     * array is returned.
     */
    public JSONArray getsettlementobject() {


        String url = "";
        JSONArray jsonArray = new JSONArray();
        try {
            // The user id and the batch id become the last two path segments.
            url = "https://dev.company.example:225/ExTrackingDriverSettlement/" + userid + "/" + batchId;
            Log.d("URL:", "getsettlementobject: URL:" + url);
            Apicall apicall = new Apicall();
            apicall.getSettlements(url);
            objArray = new JSONArray(apicall.settlementsStr);

            if (apicall.connectionFailed) {
                mConnectionFailed = true;
            }


            return objArray;
        } catch (Exception e) {
            Log.d("ERROR:", "mysettlementsdetails.getsettlementobject: " + e.getMessage());
            mConnectionFailed = true;
        }

        return jsonArray;
    }

    /**
     * Uses the same Apicall request as the settlement fetch, and onPostExecute reads this result
     * from the deductionsArray field, not from the task.
     */
    public JSONArray getdeductionsobject() {


        String url = "";
        JSONArray jsondeductions = new JSONArray();
        try {
            url = "https://dev.company.example:225/ExTrackingDriverDeductions/" + userid + "/" + batchId;
            Log.d("URL:", "getdeductionsobject: URL:" + url);
            Apicall apicall = new Apicall();
            apicall.getSettlements(url);
            deductionsArray = new JSONArray(apicall.settlementsStr);

            if (apicall.connectionFailed) {
                mConnectionFailed = true;
            }


            return deductionsArray;
        } catch (Exception e) {
            Log.d("ERROR:", "mysettlementsdetails.getsettlementobject: " + e.getMessage());
            mConnectionFailed = true;
        }

        return jsondeductions;
    }


    /**
     * Follows the same steps for the net pay; onPostExecute reads the NetPay key from the
     * netPayObj field.
     */
    public JSONObject getnetpayobject() {


        String url = "";
        JSONObject jsonnetpayobject = new JSONObject();
        try {
            url = "https://dev.company.example:225/ExTrackingDriverSettlementNetPay/" + userid + "/" + batchId;
            Log.d("URL:", "getnetpaysobject: URL:" + url);
            Apicall apicall = new Apicall();
            apicall.getSettlements(url);
            netPayObj = new JSONObject(apicall.settlementsStr);

            if (apicall.connectionFailed) {
                mConnectionFailed = true;
            }


            return netPayObj;
        } catch (Exception e) {
            Log.d("ERROR:", "mysettlementsdetails.getsettlementobject: " + e.getMessage());
            mConnectionFailed = true;
        }

        return jsonnetpayobject;
    }

    /**
     * Reads the array the task got from getsettlementobject. Each entry needs ID, Origin,
     * Destination and PayAmount. The first entry that lacks one, or an unset array, stops the loop
     * with an "Error" toast, and the items built before it are returned.
     */
    private ArrayList<SettlementDetailsListItemDetails> GetSearchResults() {

        ArrayList<SettlementDetailsListItemDetails> results = new ArrayList<>();

        try {
            for (int i = 0; i < newtask.newObjArray.length(); i++) {
                item_details = new SettlementDetailsListItemDetails();

                JSONObject jobj =
                        newtask.newObjArray.getJSONObject(i);

                String orderid = jobj.getString("ID");
                String origin =
                        jobj.getString("Origin");
                String destination =
                        jobj.getString("Destination");
                Double payamount =
                        jobj.getDouble("PayAmount");

                // A PayAmount of 45.5 becomes "$45.50".
                String pay = "$" + precision.format(payamount);


                item_details.setOrderId(orderid);
                item_details.setOrigin(origin);
                item_details.setDestination(destination);
                item_details.setPayAmount(pay);

                results.add(item_details);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
        }

        return results;
    }

    private class getsettlementdetailstask extends AsyncTask<String, Integer, String> {
        /**
         * newObjArray is the array GetSearchResults reads for the list rows.
         */
        JSONArray newObjArray, feeArray;
        JSONObject jObj;
        ProgressDialog progress;

        DecimalFormat precision = new DecimalFormat("0.00");


        @Override
        protected void onPreExecute() {
            try {
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Getting Settlement Details...");
                progress.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The three requests run one after another, and a failure in any of them sets
                // mConnectionFailed.
                newObjArray = getsettlementobject();
                feeArray = getdeductionsobject();
                jObj = getnetpayobject();

                // If the first settlement fetch failed, objArray is still null and this throws;
                // the catch flags the failure. onPostExecute ignores the returned string.
                return objArray.toString();
            } catch (Exception e) {
                mConnectionFailed = true;
                Log.d("ERROR:", "mysettlementsdetails.doInBackground: " + e.getMessage());
            }
            return new String();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // A failure in any request skips the list and the fee views entirely.
                if (mConnectionFailed) {
                    progress.dismiss();
                    Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                Log.d("ERROR", "onPostExecute: " + e.getMessage());
            }

            ArrayList<SettlementDetailsListItemDetails> settlementDetails = GetSearchResults();
            adapter = new settlementdetailslistadapter(settlementDetails, context);
            list.setAdapter(new settlementdetailslistadapter(settlementDetails, context));
            // The rows are for display only and take no clicks or focus.
            list.setClickable(false);
            list.setFocusable(false);
            list.setFocusableInTouchMode(false);


            try {
                settlementIdText.setText(batchId);
                // The first deduction entry is taken as the admin fee and the second as the
                // deposit fee. Fewer than two entries, or a missing Amount, throws into the catch
                // below and leaves the fee and net views as they were.
                JSONObject adminfeeobj =
                        mysettlementsdetails.this.deductionsArray.getJSONObject(0);
                JSONObject depositfeeobj =
                        mysettlementsdetails.this.deductionsArray.getJSONObject(1);

                Double admin = adminfeeobj.getDouble("Amount");
                Double deposit = depositfeeobj.getDouble("Amount");

                adminFee.setText("$" + precision.format(admin));
                depositFee.setText("$" + precision.format(deposit));

                // Net pay
                Double netsettlement = mysettlementsdetails.this.netPayObj.getDouble("NetPay");
                netSettlement.setText("$" + precision.format(netsettlement));
            } catch (Exception e) {
                Log.d("ERROR:", "mysettlementsdetails.onPostExecute: " +e.getMessage());
            }

            // Reached on every path past the failure check, including a failed fee update.
            progress.dismiss();
        }
    }


}
