/*
 * Shows the logged-in user's bid history in a list and lets the user narrow it to a date range.
 * GetBidHistoryTask fetches JSON through Apicall on a background thread, turns each entry into a
 * ListBidDetails in GetSearchResults and hands the full list to a BidHistoryListAdapter. The same
 * load runs again for each "bid_details" broadcast received while the fragment is resumed. The two
 * date pickers write dateFrom and dateTo through one shared Calendar, and the search button runs
 * getFilteredListTask, which filters the last loaded list by those bounds and swaps in a new
 * adapter. Tapping a row stores the chosen bid in shared preferences before a possible switch to
 * TabsCurrentBid.
 */
package com.calberia.extracking.mybids.history;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.text.TextUtils;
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

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.login;
import com.calberia.extracking.mybids.current.ListBidDetails;
import com.calberia.extracking.mybids.current.TabsCurrentBid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBidHistoryListFragment extends Fragment {
    Context context;
    IntentFilter intentFilter;
    GetBidHistoryTask getBidHistoryTask;
    TextView bidTimeRemaining;
    /**
     * Holds timers for cancelCountDownTimers; the list is created empty in onCreateView, so it is
     * null until the view exists.
     */
    List<CountDownTimer> countDownTimers;
    JSONArray jArray;
    /**
     * Full list from the latest history load. The search always filters this list, so repeated
     * searches start from all loaded bids rather than from the previous filtered result.
     */
    ArrayList<ListBidDetails> mnewresult;
    ArrayList<ListBidDetails> mfilteredResultList;
    /**
     * Adapter currently set on the list. Row clicks index into its list, so after a search,
     * position i refers to the filtered list, not the full one.
     */
    BidHistoryListAdapter adapter;
    ListView list;
    ListBidDetails item_details;
    String userid;
    String classid;
    long millisTotal;

    EditText edittextdatefrom;
    EditText edittextdateto;
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;

    private boolean isUserLoggedIn;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // If reading preferences throws, isUserLoggedIn keeps its default of false and the user is
        // sent to login below.
        try {
            sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
            isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
            // When the key is absent, userid becomes the literal text "ex_id", not an empty
            // string.
            userid = sharedPrefs.getString("ex_id", "ex_id");
            classid = sharedPrefs.getString("class_id", "");
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
        }
        // Finishing the host activity after starting login means Back does not return to this
        // screen for a user who is not logged in.
        if (!isUserLoggedIn) {
            Intent intent = new Intent(getActivity(), login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch absorbs that case.
        try {
            context.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        context = getActivity();
        super.onResume();
        try {
            // Registration here and removal in onPause mean broadcasts trigger reloads only while
            // the fragment is in the foreground.
            context.registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each "bid_details" broadcast starts a fresh history load. The field then points at the new
     * task, while any earlier task still runs to completion and sets its own adapter.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            try {
                Log.d("BidHistoryListTab", "BroadcastReceiver:OnReceived Called");
                getBidHistoryTask = new GetBidHistoryTask();
                getBidHistoryTask.execute( );
            } catch (Exception ex) {
                ex.getLocalizedMessage();
                ex.printStackTrace();
            }
        }
    };

    /**
     * Shared by both pickers: each picker sets its date on this calendar and then overwrites the
     * time. Picking "from" March 5 and then "to" March 9 gives dateFrom March 5 00:00:00.000 and
     * dateTo March 9 23:59:59.999.
     */
    Calendar myCalendar = Calendar.getInstance();
    Date dateFrom = new Date();
    Date dateTo = new Date();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        // The filter must exist before registration. onResume registers the receiver with it,
        // and onPause unregisters it.
        intentFilter = new IntentFilter();
        intentFilter.addAction("bid_details");

        View v = inflater.inflate(R.layout.fragment_bidhistory, container, false);
        super.onCreate(savedInstanceState);
        // userid is read here as well because onCreateView runs before onActivityCreated, and the
        // load started below needs it.
        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        userid = sharedPrefs.getString("ex_id", "ex_id");
        countDownTimers = new ArrayList <>();
        list = (ListView) v.findViewById(R.id.bidhistorylist);
        // Saves the tapped row's bid so the next screen can read it from shared preferences.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> adapterView, View view, int i, long l) {
                TabsCurrentBid tabscurrentbid = new TabsCurrentBid();
                String selectedBid = new String();

                try {
                    sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putString("selected_bid", adapter.getItemDetailsrrayList().get(i).getBidID());
                    // For class id "999" the agent's tracking ID is stored as well. Rows for other
                    // classes leave any earlier "selected_agent_ExtID" value in place.
                    if (classid.equals("999")) {
                        editor.putString("selected_agent_ExtID", adapter.getItemDetailsrrayList().get(i).getExTrackingID());
                    }
                    Log.d(getTag(), "onItemClick: getItemMilliSec() = " + adapter.getItemMilliSec(i));
                    // commit() writes synchronously, so the values are stored before the fragment
                    // transaction below runs.
                    editor.commit();
                } catch (Exception ex) {
                    ex.getLocalizedMessage();
                    ex.printStackTrace();
                }
                if (TextUtils.isDigitsOnly(selectedBid)) {
                    getFragmentManager().beginTransaction().replace(R.id.container, tabscurrentbid).commit();
                }
            }
        });
        try {
            // First load of the history as soon as the view is built; later loads come from the
            // broadcast receiver.
            getBidHistoryTask = new GetBidHistoryTask();
            getBidHistoryTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Button btnSearch = (Button)v.findViewById(R.id.btnSearch);
        edittextdatefrom = (EditText)v.findViewById(R.id.datefrom);
        edittextdateto = (EditText)v.findViewById(R.id.dateto);

        // The "from" picker ends by setting dateFrom to the start of the chosen day.
        final DatePickerDialog.OnDateSetListener datefromlistener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateFromLabel();
            }
        };

        // The "to" picker ends by setting dateTo to the end of the chosen day.
        final DatePickerDialog.OnDateSetListener datetolistener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateToLabel();
            }
        };

        // A search uses whatever bounds are set at the moment of the click and does not fetch
        // again.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new getFilteredListTask().execute();
            }
        });
        edittextdatefrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the calendar's current date: the last date picked in either
                // picker, or today before any pick.
                new DatePickerDialog(context, datefromlistener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        edittextdateto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(context, datetolistener,
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return v;
    }


    /**
     * Returns a new list of the items whose Effective time lies within dateFrom and dateTo, in
     * input order, and leaves the input list unchanged. If the first load has not finished,
     * orderList is null; size() then throws, the catch logs it and an empty list is returned.
     */
    private ArrayList<ListBidDetails> updateListSearchDates(ArrayList<ListBidDetails> orderList) {
        ArrayList<ListBidDetails> filteredResultsList = new ArrayList<ListBidDetails>();
        try {
            SimpleDateFormat sdf;
            Date effectiveDate;
            for (int i = 0; i < orderList.size(); i++) {
                ListBidDetails itemDetailsfrom;
                String effdate = orderList.get(i).getEffective();
                // Dates must match this pattern exactly, for example "3/05/2024 14:30:00 PM". An
                // item whose date does not parse is left out and the filtering goes on.
                sdf = new SimpleDateFormat("M/dd/yyyy HH:mm:ss a", Locale.ENGLISH);
                try {
                    effectiveDate = sdf.parse(effdate);
                } catch (ParseException pe) {
                    continue;
                }
                // Both bounds are inclusive. Until a picker sets them, both bounds hold the moment
                // the fragment was created.
                if (!effectiveDate.before(dateFrom) &&
                        !effectiveDate.after(dateTo)) {
                    // then we consider this item
                    itemDetailsfrom = orderList.get(i);
                    filteredResultsList.add(itemDetailsfrom);
                }
            }
        } catch (Exception ex) {
            Log.d("ERROR:", "orderhistoryfragment.filterListFromCriteria: " + ex.getMessage());
        }
        Log.d("Size:", "updateListSearchDates:  filteredResultsList.size = " + filteredResultsList.size());
        return filteredResultsList;
    }


    /**
     * Runs the date filter off the UI thread, then shows the result in place of the current
     * adapter.
     */
    private class getFilteredListTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... str) {
            // The result goes into a field because onPostExecute reads it from there; the returned
            // string is always null.
            mfilteredResultList = updateListSearchDates(mnewresult);
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            adapter = new BidHistoryListAdapter(mfilteredResultList, getActivity(), userid, classid);
            Log.d(getTag(), "onPostExecute: Adapter getCount(): " + adapter.getCount());
            list.setAdapter(adapter);
            list.setClickable(true);
            list.setFocusable(true);
            list.setFocusableInTouchMode(true);
        }
    }


    /**
     * The text is formatted before the time is reset, but "MM/dd/yy" shows only the date, e.g.
     * "03/05/24", so the order does not change what is displayed.
     */
    private void updateFromLabel() {

        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edittextdatefrom.setText(sdf.format(myCalendar.getTime()));
        // The range starts at the first moment of the picked day, e.g. March 5 at midnight.
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        dateFrom = myCalendar.getTime();
    }

    private void updateToLabel() {

        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        // Same pattern as updateFromLabel, but the end bound takes the last millisecond of the
        // day, so bids late on that day still pass the inclusive check.
        edittextdateto.setText(sdf.format(myCalendar.getTime()));
        // The range ends at the last moment of the picked day.
        myCalendar.set(Calendar.HOUR_OF_DAY, 23);
        myCalendar.set(Calendar.MINUTE, 59);
        myCalendar.set(Calendar.SECOND, 59);
        myCalendar.set(Calendar.MILLISECOND, 999);
        dateTo = myCalendar.getTime();
    }

    /**
     * Called from GetBidHistoryTask.doInBackground, so the network call runs off the UI thread.
     * jArray is reset first, so if the call throws, the response is empty or parsing fails, an
     * empty array is returned and never null.
     */
    public JSONArray getBidHistoryBidsArray() {
        try {
            jArray = new JSONArray();
            Apicall ac = new Apicall();
            ac.getBidHistory(userid);

            if(!ac.bidHistoryStr.isEmpty()) {
                jArray = new JSONArray(ac.bidHistoryStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jArray;
    }

    /**
     * Maps each JSON object to a ListBidDetails, reading the keys Effective, Dispatcher, Status,
     * QuoteStatus, BidID, AgentDriverName, ExTrackingId, Route and VerbalMiles.
     */
    private ArrayList <ListBidDetails> GetSearchResults(JSONArray newarray)
    {
        String bidID;
        ArrayList <ListBidDetails> bidDetailsList = new ArrayList <ListBidDetails>();
        try {
            // newarray is the array of the task that calls this, even if a broadcast has since
            // replaced getBidHistoryTask.
            for(int i=0; i< newarray.length(); i++){
                // The item_details field is reassigned on each pass, so every entry in the list is
                // a distinct object.
                item_details = new ListBidDetails();
                // getString throws JSONException for a missing key. The catch then ends the whole
                // loop: entries before the bad one are kept, the rest are dropped, and a toast
                // appears.
                JSONObject jObject = newarray.getJSONObject(i);
                String effective = jObject.getString("Effective");
                String dispatcher = jObject.getString("Dispatcher");
                String sStatus = jObject.getString("Status");
                String sQuoteStatus = jObject.getString("QuoteStatus");
                bidID = jObject.getString("BidID");
                String driversName = jObject.getString("AgentDriverName");
                String driversExTrackingId = jObject.getString("ExTrackingId");
                String cityWithZip = jObject.getString("Route");
                String verbalMiles = jObject.getString("VerbalMiles");

                item_details.setRoute(cityWithZip);
                item_details.setVerbalMiles(verbalMiles);

                item_details.setBidID(bidID);
                item_details.setEffective(effective);
                item_details.setDispatcher(dispatcher);
                item_details.setStatus(sStatus);
                item_details.setQuoteStatus(sQuoteStatus);

                item_details.setAgentDriverName(driversName);
                item_details.setExTrackingID(driversExTrackingId);
                bidDetailsList.add(item_details);
            }
        } catch (Exception e) {
            // This runs from onPostExecute on the UI thread, which is why showing a toast here
            // works.
            Toast.makeText(context, "Connection Unavailable", Toast.LENGTH_SHORT).show();
        }
        return  bidDetailsList;
    }

    /**
     * Three steps across threads: a progress dialog is shown, the JSON is fetched in the
     * background, and the list and adapter are built back on the UI thread.
     */
    private class GetBidHistoryTask extends AsyncTask<String, Integer, String>
    {
        JSONArray newarray;
        ProgressDialog progress;
        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(getActivity());
            progress.setMessage("Searching for Bids...");
            progress.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONArray newjsonarray;
            try {
                newjsonarray = getBidHistoryBidsArray();
                // The array is kept on the task because onPostExecute parses this field rather
                // than the returned string.
                newarray = newjsonarray;
                return newjsonarray.toString();
            } catch(Exception e) {
                return new String();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ArrayList<ListBidDetails> newresult = GetSearchResults(newarray);
            Log.d(getTag(), "onPostExecute: NewResult List Size: " + newresult.size());
            // Stored so a later search filters this load's full result.
            mnewresult = newresult;
            adapter = new BidHistoryListAdapter(newresult, getActivity(), userid, classid);
            Log.d(getTag(), "onPostExecute: Adapter getCount(): " + adapter.getCount());
            list.setAdapter(adapter);
            list.setClickable(true);
            list.setFocusable(true);
            list.setFocusableInTouchMode(true);
            // The dialog is dismissed only after the adapter is in place, so it covers the whole
            // load.
            progress.dismiss();
        }
    }

    /**
     * Cancels each timer in countDownTimers in list order; the list must already exist, which
     * onCreateView ensures.
     */
    void cancelCountDownTimers() {
        for (int i=0; i< countDownTimers.size(); i++) {
            countDownTimers.get(i).cancel();
        }
    }
}
