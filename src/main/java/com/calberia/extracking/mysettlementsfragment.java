package com.calberia.extracking;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.api.Apicall;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the signed-in user's settlement batches, filters them by end date and opens a batch's
 * details when tapped.
 */
public class mysettlementsfragment extends Fragment {

    settlementslistadapter adapter;
    SettlementsListItemDetails item_details;
    ListView list;
    JSONArray jArray;
    ArrayList<SettlementsListItemDetails> newresult;
    ArrayList<SettlementsListItemDetails> filteredResultList;
    EditText edittextdatefrom;
    EditText edittextdateto;
    Context context;
    String userid;

    Calendar myCalendar = Calendar.getInstance();
    getsettlementstask getsettlements;

    Date dateFrom = new Date();
    Date dateTo = new Date();

    private boolean isUserLoggedIn;
    private static final String APP_SHARED_PREFS = "extracking_preferences";

    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;

    getsettlementstask settlementsTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mysettlementsfragment, container, false);
        context = getActivity();

        super.onCreate(savedInstanceState);

        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // The key name itself is the fallback, so with no stored id the request is sent for the
        // literal id "ex_id".
        userid = sharedPrefs.getString("ex_id", "ex_id");

        list = rootView.findViewById(R.id.settlementslist);

        //Start a background thread to get the list of settlements
        try {


            settlementsTask = new getsettlementstask();
            settlementsTask.execute();
        } catch (Exception e) {
            Log.d("ERROR:", "onCreateView: " + e.getMessage());
        }

        //Create and Set our custom Settlements header
        ActionBar actionBar = getActivity().getActionBar();

        SpannableString s = new SpannableString(getString(R.string.title_section8));
        s.setSpan(new RelativeSizeSpan(.87f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        //Connect the UI
        Button button = rootView.findViewById(R.id.btnSearch);
        edittextdatefrom = rootView.findViewById(R.id.datefrom);
        edittextdateto = rootView.findViewById(R.id.dateto);

        //Register dateFrom as a date picker
        final DatePickerDialog.OnDateSetListener datefromlistener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Both pickers share myCalendar, so each dialog opens on whichever date was picked
                // last.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateFromLabel();
            }
        };

        //Register dateTo as a date picker
        final DatePickerDialog.OnDateSetListener datetolistener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Same shared calendar as the from picker; picking here also moves where the from
                // dialog opens.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateToLabel();
            }
        };

        //When Search Dates are clicked, Filter list accordingly
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new getFilteredListTask().execute();
            }
        });

        //Show datepickerdialog when date from is clicked
        edittextdatefrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, datefromlistener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //Show Datepickerdialog when dateto is clicked
        edittextdateto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, datetolistener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //When a settlement is clicked, store its batch id and then go to mysettlementsdetails
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Fragment newFragment = new mysettlementsdetails();

                try {

                    // The batch id is taken from the row's text view rather than the adapter data,
                    // so it depends on the row layout holding the id in mytext.
                    TextView batchIdView = (TextView) view.findViewById(R.id.mytext);
                    TextView beginDateView = (TextView) view.findViewById(R.id.mydate);
                    String batchId = batchIdView.getText().toString();

                    sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putString("selected_batchId", batchId);
                    // commit writes synchronously, so the id is stored before the details fragment
                    // replaces this one and reads it.
                    editor.commit();

                } catch (Exception e) {

                    Log.d("ERROR", "mysettlementsfragment.onItemClick: " + e.getMessage());

                }

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, newFragment).commit();


            }

        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The load started with this view ends with it, so its dialog and result do not outlive
        // the screen.
        settlementsTask.cancel(false);
        settlementsTask.progress.dismiss();
        super.onDestroyView();
    }

    //Background task to filter settlements based on their end dates
    private class getFilteredListTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread and reads newresult, dateFrom and dateTo with no locking;
            // changing dates while it runs can mix old and new bounds.
            updateListSearchDates();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Two adapters are built from the same list; only the second one is attached to the
            // list view.
            adapter = new settlementslistadapter(filteredResultList, context);

            list.setAdapter(new settlementslistadapter(filteredResultList, context));
            list.setClickable(true);
            list.setFocusable(true);
            list.setFocusableInTouchMode(true);

        }

    }

    //Create background thread
    private class getsettlementstask extends AsyncTask<String, Integer, String> {
        /**
         * progress is created in onPreExecute and dismissed in onPostExecute, so the dialog stays
         * up until the list is built.
         */
        private mysettlementsfragment _activity;
        ProgressDialog progress;
        JSONArray newarray;

        @Override
        protected String doInBackground(String... params) {

            try {
                // If the request fails, getsettlementsobject returns the jArray left from any
                // earlier load, or null on a first failure, and null makes toString throw, giving
                // an empty result.
                newarray = getsettlementsobject();
                return newarray.toString();
            } catch (Exception e) {
                return new String();
            }
        }

        @Override
        protected void onPreExecute() {

            progress = new ProgressDialog(getActivity());
            progress.setMessage("Searching for Settlements...");
            progress.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            newresult = GetSearchResults();

            adapter = new settlementslistadapter(newresult, context);

            list.setAdapter(new settlementslistadapter(newresult, context));

            list.setClickable(true);
            list.setFocusable(true);
            list.setFocusableInTouchMode(true);

            // Dismissed after the adapter is set, so the empty list never shows under the spinner.
            progress.dismiss();
        }

    }

    //Filter List of settlements When Search Dates are specified
    private void updateListSearchDates() {

        try {
            filteredResultList = new ArrayList<SettlementsListItemDetails>();
            // newresult is set only when the load task finishes, so searching before then throws
            // here and leaves an empty filtered list.
            for (int i = 0; i < newresult.size(); i++) {

                String enddate = newresult.get(i).getEndDate();
                Date entrydate;
                // End dates must match yyyy-MM-dd'T'HH:mm:ss, e.g. 2020-03-15T00:00:00; one that
                // fails to parse leaves only its own entry out.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                try {
                    entrydate = formatter.parse(enddate);
                } catch (Exception e) {
                    continue;
                }


                // dateFrom is the start of the from day and counts; dateTo is the start of the
                // day after the to day and does not, so both picked days are kept whole.
                if (!entrydate.before(dateFrom) && entrydate.before(dateTo)) {

                    filteredResultList.add(newresult.get(i));
                }
            }
        } catch (Exception e) {
            Log.d("ERROR:", "orderhistoryfragment.filterListFromCriteria: " + e.getMessage());
        }
        Log.d("Size:", "updateListSearchDates:  filteredResultsList.size = " + filteredResultList.size());

        return;
    }

    //Pick date from
    private void updateFromLabel() {

        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        edittextdatefrom.setText(sdf.format(myCalendar.getTime()));
        // Midnight of the picked day, whatever time of day the calendar holds.
        dateFrom = new GregorianCalendar(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).getTime();
    }

    //Pick date to
    private void updateToLabel() {

        String myFormat = "MM/dd/yy";

        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edittextdateto.setText(sdf.format(myCalendar.getTime()));
        // Midnight after the picked day, so batches ending on that day are kept.
        dateTo = new GregorianCalendar(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH) + 1).getTime();

    }

    public JSONArray getsettlementsobject() {

        try {
            Apicall apicall = new Apicall();

            String url = "https://dev.tracking-api.example:225/ExTrackingDriverSettlementsList/" + userid;
            apicall.getSettlements(url);
            // Throws if the response is not a JSON array, which falls into the catch below.
            jArray = new JSONArray(apicall.settlementsStr);

        } catch (Exception e) {
            // This catch runs on the background thread, so the Toast and the move to the login
            // screen are posted to the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Network Connection Unavailable", Toast.LENGTH_SHORT).show();
                    Intent go = new Intent(getActivity(), login.class);
                    go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(go);
                }
            });
        }


        return jArray;
    }

    //Builds the list of settlements for our list adapter
    private ArrayList<SettlementsListItemDetails> GetSearchResults() {

        ArrayList<SettlementsListItemDetails> results = new ArrayList<SettlementsListItemDetails>();
        try {


            // Reads the array from the task held in settlementsTask, so this must run after that
            // task's doInBackground has returned, as it does from onPostExecute.
            for (int i = 0; i < settlementsTask.newarray.length(); i++) {

                item_details = new SettlementsListItemDetails();
                JSONObject ojsonobject = settlementsTask.newarray.getJSONObject(i);

                String batchId = ojsonobject.getString("BatchID");
                String beginDate = ojsonobject.getString("BeginDate");
                String endDate = ojsonobject.getString("EndDate");


                item_details.setBatchID(batchId);
                item_details.setBeginDate(beginDate);
                item_details.setEndDate(endDate);
                results.add(item_details);

            } //End of for loop

        } //End of Try block
        catch (Exception e) {
            Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
            Log.d("ERROR: ", "orderhistoryfragment.GetSearchResults: " + e.getMessage());
        }
        return results;
    }

}
