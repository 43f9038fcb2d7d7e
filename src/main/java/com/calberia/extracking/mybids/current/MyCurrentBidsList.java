/*
 * A screen that lists the signed-in user's current bids, fetched as JSON and shown through
 * CurrentBidListAdapter. onCreateView builds a "bid_details" intent filter and the list, then
 * starts GetCurrentBidsTask. onResume registers a receiver that reruns that task for each such
 * broadcast, and onPause unregisters it. The "viewingCurrentBids" preference is true only between
 * those two calls. The task cancels the old adapter's countdown timers, fetches through
 * getCurrentBidsArray, and in onPostExecute turns the rows into a fresh adapter via
 * GetSearchResults. Tapping a row saves its bid id in shared preferences for TabsCurrentBid.
 */
package com.calberia.extracking.mybids.current;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outer Activity's only override calls through to super; the nested fragment holds this
 * screen's behaviour.
 */
public class MyCurrentBidsList extends Activity {

    /**
     * Static and given a public no-argument constructor, so the framework can recreate the
     * fragment on its own.
     */
    public static class MyCurrentBidsListFragment extends Fragment {

        SharedPreferences.Editor editor;
        String userid;
        private static final String APP_SHARED_PREFS = "extracking_preferences";
        SharedPreferences sharedPrefs;
        Context context;
        CurrentBidListAdapter adapter;
        IntentFilter intentFilter;
        GetCurrentBidsTask getCurrentBidsTask;
        /**
         * Last successfully parsed response. When a fetch or parse fails, getCurrentBidsArray
         * returns whatever this held before, which is null until the first success.
         */
        JSONArray jArray;
        ListBidDetails item_details;
        ListView list;
        /**
         * Created empty in onCreateView and cancelled by cancelCountDownTimers. The task and
         * onDestroyView cancel the adapter's own timer list instead.
         */
        List<CountDownTimer> countDownTimers;
        String classid;
        long millisTotal;
        TextView bidTimeRemaining;
        /**
         * Defaults to false when the preference is missing, so a missing flag also leads to the
         * login redirect below.
         */
        private boolean isUserLoggedIn;

        public MyCurrentBidsListFragment() {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs after onCreateView, so the first fetch has already been started by the time the
            // login check happens.
            context = getActivity();

            // Lifts StrictMode thread-policy checks, such as disk or network access on the main
            // thread, for API levels above Gingerbread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            try {
                sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);
                isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
                // A missing id falls back to "ex_id", and classid falls back to "", so the click
                // handler's classid.equals never sees null from this read.
                userid = sharedPrefs.getString("ex_id", "ex_id");
                classid = sharedPrefs.getString("class_id", "");

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }

            // CLEAR_TOP plus finish() removes this screen, so Back from login does not return to
            // an unauthenticated bid list.
            if (!isUserLoggedIn) {
                Intent i = new Intent(getActivity(), login.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();
            }
        }

        @Override
        public void onPause() {
            // Clears the flag that onResume set. sharedPrefs is assigned in onCreateView, which
            // always runs before a pause.
            editor = sharedPrefs.edit();
            editor.putBoolean("viewingCurrentBids", false);
            editor.commit();
            try {
                // Unregistering a receiver that was never registered throws, for example after a
                // failed onResume. The catch absorbs that.
                context.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPause();
        }

        /**
         * Registered only for the "bid_details" action and only while the fragment is resumed, so
         * refreshes arrive only while the list is visible.
         */
        private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.d("MyCurrentBidsList", "BroadcastReceiver:OnReceived Called");
                    // Each broadcast starts a fresh task and overwrites the field; each task
                    // hands its own rows to GetSearchResults.
                    getCurrentBidsTask = new GetCurrentBidsTask();
                    getCurrentBidsTask.execute();
                } catch (Exception e) {
                    e.getLocalizedMessage();
                    e.printStackTrace();
                }
            }
        };

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            try {
                // adapter stays null until a task's onPostExecute runs. The catch also covers a
                // view destroyed before the first fetch finished.
                if (adapter.countDownTimerList != null) {
                    adapter.cancelCountDownTimers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResume() {
            context = getActivity();
            try {
                editor = sharedPrefs.edit();
                editor.putBoolean("viewingCurrentBids", true);
                editor.commit();
                // intentFilter is built in onCreateView, which runs before onResume, so it is
                // non-null here.
                context.registerReceiver(mBroadcastReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onResume();
        }

        /**
         * Sets up the "bid_details" filter that onResume registers, inflates the list, wires item
         * clicks and starts the first fetch.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            context = getActivity();
            intentFilter = new IntentFilter();
            intentFilter.addAction("bid_details");

            View rootView = inflater.inflate(R.layout.fragment_currentbidlist, container, false);
            super.onCreate(savedInstanceState);

            sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);
            // Read here as well because onActivityCreated runs later, and the task started below
            // builds its URL from userid.
            userid = sharedPrefs.getString("ex_id", "ex_id");

            countDownTimers = new ArrayList<CountDownTimer>();
            list = (ListView) rootView.findViewById(R.id.currentbidlist);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long _id) {
                    TabsCurrentBid details = new TabsCurrentBid();
                    String c = new String();

                    try {
                        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);
                        editor = sharedPrefs.edit();
                        // The position indexes the adapter's static item list directly, since each
                        // adapter is built straight from GetSearchResults in row order.
                        editor.putString("selected_bid", CurrentBidListAdapter.getItemDetailsrrayList().get(position).getBidID());
                        // Only when the stored class id is "999" is the row's ExTracking id saved
                        // as well.
                        if (classid.equals("999")) {
                            editor.putString("selected_agent_ExtID", CurrentBidListAdapter.getItemDetailsrrayList().get(position).getExTrackingID());
                        }
                        Log.d(getTag(), "onItemClick: getItemMilliSec() = " + MyCurrentBidsListFragment.this.adapter.getItemMilliSec(position));
                        editor.commit();
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                        e.printStackTrace();
                    }
                    Boolean digits = TextUtils.isDigitsOnly(c);

                    if (digits == true) {
                        // replace() without addToBackStack means Back does not bring this list
                        // back.
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.container, details);
                        ft.commit();
                    }
                }
            });
            try {
                getCurrentBidsTask = new GetCurrentBidsTask();
                getCurrentBidsTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return rootView;
        }

        /**
         * Called from the task's background thread. For a base URL "B" and userid "42" it requests
         * "B/ExTrackingCurrentBids/42", then parses api.currentBidsStr once getCurrentBids has
         * returned.
         */
        public JSONArray getCurrentBidsArray() {
            try {
                String url = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment() + "/ExTrackingCurrentBids/" + userid;
                Log.d(getTag(), "getCurrentBidsArray: " + url);
                final Apicall api = new Apicall() ;
                api.getCurrentBids(url);
                jArray = new JSONArray(api.currentBidsStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jArray;
        }

        private class GetCurrentBidsTask extends AsyncTask<String, Integer, String> {
            ProgressDialog progress;
            private JSONArray newarray;

            @Override
            protected void onPreExecute() {
                // Created and shown on the UI thread before doInBackground starts; onPostExecute
                // dismisses it.
                progress = new ProgressDialog(getActivity());
                progress.setMessage("Searching for Bids...");
                progress.show();
            }

            @Override
            protected String doInBackground(String... args) {
                String str;

                try {
                    // Stops the previous adapter's timers before a new adapter replaces it. On the
                    // first run the adapter is still null.
                    if (adapter != null) {
                        if (adapter.countDownTimerList != null) {
                            adapter.cancelCountDownTimers();
                        }
                    }
                    newarray = getCurrentBidsArray();
                    // A null array makes toString throw, which yields an empty string.
                    // onPostExecute ignores this string and reads newarray directly.
                    str = newarray.toString();
                } catch (Exception e) {
                    str = new String();
                }
                return str;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // If newarray is null, GetSearchResults hits an exception, shows its toast and
                // returns an empty list, so the list is cleared rather than left stale.
                ArrayList<ListBidDetails> newResults = GetSearchResults(newarray);
                Log.d(getTag(), "onPostExecute: NewResult List Size: " + newResults.size());
                adapter = new CurrentBidListAdapter(newResults, getActivity(), userid, classid);
                Log.d(getTag(), "onPostExecute: Adapter getCount(): " + adapter.getCount());
                list.setAdapter(adapter);
                list.setClickable(true);
                list.setFocusable(true);
                list.setFocusableInTouchMode(true);
                try {
                    // Dismissing can throw once the activity's window is gone, for example after
                    // rotating during the fetch.
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Every row must carry all nine keys, or getString throws. That ends the loop, shows a
         * toast and keeps the rows already built. For example, with three rows where the second
         * lacks "Route", the result holds only the first row.
         */
        private ArrayList<ListBidDetails> GetSearchResults(JSONArray newarray) {
            ArrayList<ListBidDetails> results = new ArrayList<ListBidDetails>();

            try {
                for (int i = 0; i < newarray.length(); i++) {
                    // The field is reassigned for every row, so each list entry is a separate
                    // ListBidDetails object.
                    item_details = new ListBidDetails();
                    JSONObject row;
                    row = newarray.getJSONObject(i);
                    String effectiveDate = row.getString("Effective");
                    String dispatcher = row.getString("Dispatcher");
                    String status = row.getString("Status");
                    String bidId = row.getString("BidID");
                    String agentDriverName = row.getString("AgentDriverName");
                    String exTrackingId = row.getString("ExTrackingId");
                    String verbalStatus = row.getString("VerbalStatus");
                    String route = row.getString("Route");
                    String verbalMiles = row.getString("VerbalMiles");
                    item_details.setVerbalStatus(verbalStatus);
                    item_details.setRoute(route);
                    item_details.setVerbalMiles(verbalMiles);
                    item_details.setBidID(bidId);
                    item_details.setEffective(effectiveDate);
                    item_details.setDispatcher(dispatcher);
                    item_details.setStatus(status);
                    item_details.setAgentDriverName(agentDriverName);
                    item_details.setExTrackingID(exTrackingId);
                    results.add(item_details);
                }
            } catch (Exception e) {
                Toast.makeText(context, "Connection Unavailable", Toast.LENGTH_SHORT).show();
            }

            return results;
        }

        /**
         * Cancels every timer in this fragment's own list, which is separate from the adapter's
         * timers.
         */
        void cancelCountDownTimers() {
            for (int i = 0; i < countDownTimers.size(); i++) {
                countDownTimers.get(i).cancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
