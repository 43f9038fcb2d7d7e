/*
 * Shows the details of the order whose key is saved as selected_pkid, and lets the user launch
 * navigation to its pickup or drop-off address. onCreateView binds the views and listeners.
 * onActivityCreated then checks the saved login state, reads the user id and order key from shared
 * preferences, and starts getorderdetailtask. That task fetches on a background thread through
 * getorderobject, which parses the reply into the shared field jObject and sets mConnectionFailed
 * on any error. onPostExecute then either shows a toast or copies jObject's fields into the views.
 * The two navigation buttons read the same jObject, so their queries are only filled after a
 * successful fetch.
 */
package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class taborderdetails extends Fragment {
    ArrayAdapter<String> adapter;
    ArrayList<String> orders;

    private static final String APP_SHARED_PREFS = "extracking_preferences";

    String userid;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;

    getorderdetailtask newtask;
    /**
     * Parsed order, written by getorderobject on the task's background thread. It is read
     * afterwards on the UI thread by onPostExecute and by the two navigation listeners, and stays
     * null until a fetch succeeds.
     */
    JSONObject jObject;
    String prefpkid;
    /**
     * Set only by getorderobject when the request or the parse fails; onPostExecute checks it to
     * choose the error toast over filling the views.
     */
    boolean mConnectionFailed = false;
    Boolean isUserLoggedIn;

    TextView txtOrderId;
    TextView txtMiles;

    TextView txtOriginName;
    TextView txtOriginAddress;
    TextView txtOriginState;
    TextView txtPickupDeadline;

    TextView txtPieces;
    TextView txtWeight;
    TextView txtLength;
    TextView txtWidth;
    TextView txtHeight;

    TextView txtDestName;
    TextView txtDestAddress;
    TextView txtDestState;
    TextView txtDestDeadline;

    TextView txtOriginComments;
    TextView txtDestComments;

    TextView txtOriginTimeZone;
    TextView txtDestTimeZone;

    TextView lblPay;
    TextView txtPay;
    TextView txtReferences;

    /**
     * Scratch results of the fragment's own processTime; the task's copy uses its own fields of
     * the same names.
     */
    String newtime;
    String formattedTime;

    Button back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taborderdetails, container, false);
        back = (Button) view.findViewById(R.id.btnback);
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();

        txtOrderId = (TextView) view.findViewById(R.id.txtOrderId);
        txtMiles = (TextView) view.findViewById(R.id.txtMiles);

        txtOriginName = (TextView) view.findViewById(R.id.txtOriginName);
        txtOriginAddress = (TextView) view.findViewById(R.id.txtOriginAddress);
        txtOriginState = (TextView) view.findViewById(R.id.txtOriginState);
        txtPickupDeadline = (TextView) view.findViewById(R.id.txtPickupDeadline);

        txtPieces = (TextView) view.findViewById(R.id.txtPieces);
        txtWeight = (TextView) view.findViewById(R.id.txtWeight);
        txtLength = (TextView) view.findViewById(R.id.txtLength);
        txtWidth = (TextView) view.findViewById(R.id.txtWidth);
        txtHeight = (TextView) view.findViewById(R.id.txtHeight);

        txtDestName = (TextView) view.findViewById(R.id.txtDestName);
        txtDestAddress = (TextView) view.findViewById(R.id.txtDestAddress);
        txtDestState = (TextView) view.findViewById(R.id.txtDestState);
        txtDestDeadline = (TextView) view.findViewById(R.id.txtDestDeadline);

        txtOriginComments = (TextView) view.findViewById(R.id.txtOriginComments);
        txtDestComments = (TextView) view.findViewById(R.id.txtDestComments);

        txtOriginTimeZone = (TextView) view.findViewById(R.id.txtOriginTimeZone);
        txtDestTimeZone = (TextView) view.findViewById(R.id.txtDestTimeZone);

        lblPay = (TextView) view.findViewById(R.id.lblPay);
        txtPay = (TextView) view.findViewById(R.id.txtPay);
        txtReferences = (TextView) view.findViewById(R.id.txtReferences);

        final String cid = sharedPrefs.getString("class_id", "");

        // Pay is shown only when class_id is exactly "0"; a missing key reads as "" and hides it.
        // INVISIBLE, unlike GONE, keeps the space the two views take in the layout.
        if (!cid.equals("0")) {
            lblPay.setVisibility(View.INVISIBLE);
            txtPay.setVisibility(View.INVISIBLE);
        }

        View.OnClickListener btnListener = new View.OnClickListener() {
            public void onClick(View v) {
                backtoorders();
            }
        };

        back.setOnClickListener(btnListener);

        Button btnOrigin = (Button) view.findViewById(R.id.btnOrigin);
        Button btnDestination = (Button) view.findViewById(R.id.btnDest);
        btnOrigin.setBackgroundColor(getResources().getColor(R.color.royalblue));
        btnDestination.setBackgroundColor(getResources().getColor(R.color.royalblue));

        btnDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each part starts empty. If jObject is still null or a key is absent, the
                // exception is logged, parts read before it keep their values, and the intent is
                // still sent with whatever was found.
                String destaddress = new String();
                String destcity = new String();
                String deststate = new String();

                try {
                    destaddress = jObject.getString("DestAddress");
                    destcity = jObject.getString("DestCity");
                    deststate = jObject.getString("DestState");
                } catch (Exception e) {
                    Log.d("ERROR:", "btnDestination.onClick: " + e.getMessage());
                }

                // The query is the address, city and state joined by spaces and encoded, for
                // example "12 Main St Springfield IL".
                String navigationUri = "google.navigation:q=" + Uri.encode(destaddress + " " + destcity + " " + deststate);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navigationUri));
                // With no app able to handle the navigation URI, startActivity throws
                // ActivityNotFoundException; it is logged and the tap does nothing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("ERROR:", "btnDestination.onClick: " + e.getMessage());
                }
            }
        });

        btnOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the destination button, using the origin fields of jObject.
                String origAddress = new String();
                String origCity = new String();
                String origState = new String();

                try {
                    origAddress = jObject.getString("OriginAddress");
                    origCity = jObject.getString("OriginCity");
                    origState = jObject.getString("OriginState");
                } catch (Exception e) {
                    Log.d("ERROR:", "btnOrigin.onClick: " + e.getMessage());
                }

                String navigationUri = "google.navigation:q=" + Uri.encode(origAddress + " " + origCity + " " + origState);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUri));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("ERROR:", "btnOrigin.onClick: " + e.getMessage());
                }
            }
        });

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getApplicationContext();
        sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
        // A missing key counts as logged out.
        isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
        Log.wtf(this.getClass().getSimpleName(), "logged in: " + isUserLoggedIn);

        // When a key is missing, the default is the key name itself, so the request path would
        // carry that literal text.
        userid = sharedPrefs.getString("ex_id","ex_id");
        prefpkid = sharedPrefs.getString("selected_pkid", "selected_pkid");

        // A logged-out user is sent to login, and the fetch below does not start.
        if (!isUserLoggedIn) {
            Intent intent = new Intent(getActivity(), login.class);
            // CLEAR_TOP removes activities stacked above an existing login, and finish() closes
            // the host activity so back cannot return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            return;
        }

        orders = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, orders);
        // A fresh task is made each time, since an AsyncTask instance can execute only once.
        newtask = new getorderdetailtask();
        newtask.execute();
    }

    /**
     * Turns "2024-01-05T14:30:00" into "01-05-2024 14:30". If parsing fails, it returns null.
     */
    public String processTime(String supplyDate) {
        // Replacing T with a space makes an ISO-style timestamp match the pattern below. Text
        // lacking the seconds field fails to parse and yields null, as does a null argument, while
        // extra text after the seconds is ignored by parse(String). Both formats use the default
        // time zone, so the clock time is not shifted.
        try {

            newtime = supplyDate.replace("T", " ");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(newtime);

            SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm");
            formattedTime = sdf2.format(date.getTime());
        } catch (Exception e) {
            formattedTime = null;
            }

        return formattedTime;
        }


    /**
     * Swaps the container's fragment for a new ordertabs without adding to the back stack, so the
     * system back key does not return to these details.
     */
    public void backtoorders() {
        ordertabs tabsfragment = new ordertabs();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, tabsfragment).commit();
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Runs on the task's background thread and needs userid and prefpkid, which onActivityCreated
     * sets first. Apicall.getOrders leaves the reply body in ordersStr, which is parsed into
     * jObject. Any failure leaves jObject as it was (null on a first fetch) and sets
     * mConnectionFailed.
     */
    public JSONObject getorderobject() {
        try {
            String apiurl = "https://api.freight.example:225//ExTrackingOrderDetail/" + userid + '/' +prefpkid;
            Apicall thisapicall = new Apicall();
            thisapicall.getOrders(apiurl);
            jObject = new JSONObject(thisapicall.ordersStr);
        }
        catch (Exception e) {
            mConnectionFailed = true;
            Log.d("ERROR", "taborderdetails.getorderobject: " + e.getMessage());
        }
        return jObject;
    }

    /**
     * Its fields shadow the fragment's newtime and formattedTime; onPostExecute reads the
     * fragment's jObject, filled by getorderobject, rather than newobject.
     */
    private class getorderdetailtask extends AsyncTask<String, Integer, String> {

        JSONObject newobject;
        String newtime;
        String formattedTime;


        ProgressDialog progress;

        // The first line holds "miles|label:pay", the rest are references.
        private void formatDistance(String milestext){
            // Worked example: "412|Pay:350\nREF1 REF2" splits at the first newline into
            // "412|Pay:350" and "REF1 REF2", then at the pipe into "412" and "Pay:350", then at
            // the colon, giving miles 412, pay 350 and references REF1 REF2. With limit 2, later
            // newlines stay in the references. Plain "412" sets miles and clears pay and
            // references, since split drops trailing empty parts. A null argument leaves all three
            // views untouched.
            String[] lineSplit = new String[0], splitTxt = new String[0], payText = new String[0];
            String miles="",refs="", payment="";
            if (milestext != null) {
                splitTxt = milestext.split("\\n",2);
                if (splitTxt != null && splitTxt.length>0) {
                    lineSplit = splitTxt[0].split("\\|");
                    Log.d(this.getClass().getName(),"formatDistance: lineSplit length: " + splitTxt.length);
                }
                if (splitTxt != null && splitTxt.length>1) {
                    Log.d(this.getClass().getName(),"formatDistance: lineSplit[1]: " + splitTxt[1]);
                    refs = splitTxt[1];
                }
                if (lineSplit != null && lineSplit.length > 0) {
                    miles = lineSplit[0];
                }
                if (lineSplit != null && lineSplit.length > 1) {
                    payText = lineSplit[1].split(":");
                    // Only the part after the first colon is kept, and a further colon cuts it
                    // short: "Pay:3:50" gives 3.
                    if (payText != null && payText.length > 1) {
                        payment = payText[1];
                    }
                }
                txtMiles.setText(miles);
                txtPay.setText(payment);
                txtReferences.setText(refs);
            }
        }

        /**
         * This copy writes to the task's own newtime and formattedTime, not the fragment's. On a parse failure
         * it returns null.
         */
        public String processTime(String supplyDate) {
            try {

                newtime = supplyDate.replace("T"," ");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(newtime);

                SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm");
                formattedTime = sdf2.format(date.getTime());
            } catch (Exception e) {
                formattedTime = null;
            }

            return formattedTime;
        }

        @Override
        protected void onPreExecute() {
            try {
                // If building or showing the dialog throws, the error is only logged.
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Getting Order Details...");
                progress.show();
            }
            catch (Exception e) {
                Log.d("ERROR", "taborderdetails.onPreExecute: " + e.getMessage());
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // The returned string is not read by onPostExecute; the outcome travels through
            // jObject and mConnectionFailed instead.
            newobject = new JSONObject();
            try {
                newobject = getorderobject();
            }
            catch (Exception e) {
                Log.d("ERROR", "getorderdetailtask.doinbackground: " + e.getMessage());
            }

            return new String();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        try {
            // Dismissed first so the dialog also closes on the error path.
            progress.dismiss();
            if (mConnectionFailed) {
                Toast.makeText(getActivity().getApplicationContext(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
            }
            else {

                    // Any absent key throws JSONException and jumps to the catch below. Views are
                    // therefore filled in this order up to the first missing field, and the rest
                    // keep their previous text.
                    txtOrderId.setText(jObject.getString("OrderID"));

                    formatDistance(jObject.getString("Distance"));

                    txtOriginName.setText(jObject.getString("OriginName"));
                    txtOriginAddress.setText(jObject.getString("OriginAddress"));
                    String origstate = jObject.getString("OriginCity") + " " + jObject.getString("OriginState") + " " + jObject.getString("OriginZip");
                    txtOriginState.setText(origstate);
                    // processTime returns null for an unparseable deadline, and setText(null)
                    // shows an empty view.
                    String origDeadline  = processTime(jObject.getString("PickupBy"));
                    txtPickupDeadline.setText(origDeadline);
                    txtOriginTimeZone.setText(jObject.getString("OriginTimeZone"));
                    txtPieces.setText(jObject.getString("Pieces"));
                    txtWeight.setText(jObject.getString("Weight"));
                    txtLength.setText(jObject.getString("ParcelLength"));
                    txtWidth.setText(jObject.getString("ParcelWidth"));
                    txtHeight.setText(jObject.getString("ParcelHeight"));
                    txtDestName.setText(jObject.getString("DestName"));
                    txtDestAddress.setText(jObject.getString("DestAddress"));
                    String deststate = jObject.getString("DestCity") + " " + jObject.getString("DestState") + " " + jObject.getString("DestZip");
                    txtDestState.setText(deststate);
                    String destDeadline = processTime(jObject.getString("DeliverBy"));
                    txtDestDeadline.setText(destDeadline);
                    txtDestTimeZone.setText(jObject.getString("DestTimeZone"));

                    // Empty comments leave whatever text the layout put in these views.
                    if (jObject.getString("DestComments").length() > 0) {
                        txtDestComments.setText(jObject.getString("DestComments"));
                    }

                    if (jObject.getString("OriginComments").length() > 0) {
                        txtOriginComments.setText(jObject.getString("OriginComments"));
                    }


                    progress.dismiss();
                }

        }
        catch (Exception e){
            // Errors here are only logged; the user sees no message for them.
            Log.d(getTag(), "onPostExecute: " + e.getMessage());
            e.printStackTrace();
        }
        }
    }

}
