/*
 * Shows the transaction rows of the one bid picked in shared preferences and lets the user post a
 * new per-mile or all-in bid on it. onCreateView reads the user, bid and agent ids and wires the
 * views. Each onResume, each matching broadcast and each finished post starts a
 * GetCurrentTransactionsTask. That task fetches a JSON array through Apicall on a background
 * thread, turns it into rows and header, footer and route text in GetSearchResults, then installs
 * a fresh TransactionListAdapter. A count-up timer shows time since the bid's Effective time, and
 * onPause stops the timers and the receiver.
 */
package com.calberia.extracking.mybids.current;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.login;
import com.calberia.extracking.mybids.MyBidsTabs;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity only passes onCreate to its superclass; the screen's behaviour lives in the nested
 * fragment below.
 */
public class TabTransactions extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fragment holding the bid-transaction screen. Its fields carry state between the lifecycle
     * callbacks, the click listeners and the two AsyncTasks, which all run their view work on the
     * main thread.
     */
    public static class TabTransactionsFragment extends Fragment
    {


        ListTransactionDetails item_details;
        TransactionListAdapter adapter;
        ListView list;
        ImageButton btnMyMessages;
        ImageButton btnLegend;
        Button btnSendBid;
        EditText txtRateMile;
        EditText txtAllInRate;
        /**
         * Only the most recently started load is kept here; each reload creates a new task object.
         */
        GetCurrentTransactionsTask getTransactionsTask;
        /**
         * Formatted rate strings written by the two dialogs' OK listeners. Send Bid treats an
         * empty value in either as "no new bid entered".
         */
        String mPerMileRate="";
        String mAllInRate="";
        TextView txtBidID;
        TextView txtRoute;
        TextView txtRoute1;
        TextView formulaMiles;
        TextView txtLayoutHeader;
        LinearLayout layoutFooter;
        IntentFilter intentFilter;
        TextView txtActiveTime;
        CountDownTimer countDownTimer;
        /**
         * The one elapsed-time timer. createCountUpTimer cancels the old one before replacing it,
         * and onPause cancels it.
         */
        CountDownTimer countUpTimer;
        ListView thislist;
        /**
         * Set on every parsed row, so after GetSearchResults finishes it holds the last row's
         * QuoteStatus, which is then handed to the adapter.
         */
        String quoteStatus;
        List<CountDownTimer> countDownTimers;
        SharedPreferences sharedPrefs;
        SharedPreferences.Editor editor;
        private static final String APP_SHARED_PREFS = "extracking_preferences";
        TextView txtLowestRate;
        String userid;
        TextView txtLowestBidder;
        TextView txtDispatcher;
        TextView txtVerbalStatus;
        /**
         * Result of the last fetch that parsed. When a later fetch or parse throws, the field
         * keeps its earlier value and getCurrentTransactionsArray returns that.
         */
        JSONArray jArray;
        /**
         * Read from "selected_bid". It forms the fetch URL, the broadcast action name and the
         * posted bid's id.
         */
        String bidID;
        /**
         * Empty unless an agent is selected. When it is set, the fetch URL gets an extra segment
         * and both the adapter and the posted bid use this id instead of userid.
         */
        String agentID = new String();
        Context context;
        private boolean isUserLoggedIn;
        long millisTotal;

        public String getTimeElapsedMilis() {
            return timeElapsedMilis;
        }

        public void setTimeElapsedMilis(String timeElapsedMilis) {
            this.timeElapsedMilis = timeElapsedMilis;
        }

        /**
         * Elapsed milliseconds since the bid became effective, kept as a decimal string.
         * createCountUpTimer seeds it and each tick adds 1000.
         */
        String timeElapsedMilis = "0";


        /**
         * Fires for the per-bid action set up in onCreateView and registered in onResume. It stops
         * the adapter's quoted timer before reloading so the rebuilt list doesn't leave an old
         * timer running.
         */
        private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                try
                {
                    Log.d("TabTransactions", "BroadcastReceiver:OnReceived Called");
                    if (adapter != null && adapter.countUpTimerQuoted != null)
                    {
                        adapter.countUpTimerQuoted.cancel();
                        Log.d(getClass().getSimpleName(), "adapter.countUpTimerQuoted.cancel() ");
                    }
                    Log.d("TabTransactions", "BroadcastReceiver:OnReceived Called");
                    // A new task object is needed each time because an AsyncTask instance can run
                    // only once; calling execute again on it throws.
                    getTransactionsTask = new GetCurrentTransactionsTask();
                    getTransactionsTask.execute();

                } catch (Exception e)
                {
                    e.getLocalizedMessage();
                    e.printStackTrace();
                }

            }
        };


        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Cached for the toasts and receiver calls; onCreateView sets it too.
            context = getActivity();

            // The permissive thread policy keeps StrictMode from flagging disk or network work
            // done on the main thread on API levels above Gingerbread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            try
            {
                sharedPrefs = this.getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
                // Defaults to false. If the key is missing or reading it throws, the flag stays
                // false and the redirect below runs.
                isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);

                userid = sharedPrefs.getString("ex_id", "ex_id");

            } catch (Exception e)
            {
                Toast.makeText(this.getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }
            // Starts the login screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the host activity,
            // so a logged-out user does not stay on this screen.
            if (!isUserLoggedIn)
            {
                Intent intent = new Intent(getActivity(), login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }

        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();

            Log.d(getClass().getSimpleName(), "onDestroyView: ");

        }

        @Override
        public void onPause()
        {
            // Stops both timers so they don't keep updating views while paused. It also
            // unregisters the receiver that onResume registered.
            super.onPause();
            Log.d(getClass().getSimpleName(), "onPause() ");

            try
            {
                // Stop timers
                 if (countUpTimer != null) countUpTimer.cancel();
                if (adapter != null && adapter.countUpTimerQuoted != null)
                {
                    adapter.countUpTimerQuoted.cancel();
                    Log.d(getClass().getSimpleName(), "adapter.countUpTimerQuoted.cancel() ");
                }

                // Throws IllegalArgumentException if the receiver is not registered, for example
                // when registration failed in onResume. The catch below absorbs it.
                context.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onResume()
        {
            // Reloads on every resume, including the first display, so changes made while the
            // screen was away appear. The receiver only listens between here and onPause.
            super.onResume();
            Log.d(getClass().getSimpleName(), "onResume: ");


            try
            {
                getTransactionsTask = new GetCurrentTransactionsTask();
                getTransactionsTask.execute();
                // intentFilter is built in onCreateView, which runs before onResume, so it already
                // names the current bid's action.
                context.registerReceiver(mBroadcastReceiver, intentFilter);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }





        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {

            context = getActivity();
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_tab_transactions, container, false);
            super.onCreate(savedInstanceState);

            getActivity().getActionBar().setTitle("Bid Transactions");

            // Money format: always two decimals and at least one integer digit, so 2.5 shows as
            // "2.50". The default locale decides the grouping and decimal marks.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            nf.setMinimumIntegerDigits(1);

            NumberFormat nfNoFraction = NumberFormat.getInstance();
            nfNoFraction.setMaximumFractionDigits(0);
            nfNoFraction.setMinimumFractionDigits(0);
            nfNoFraction.setMinimumIntegerDigits(2);
            nfNoFraction.setMaximumIntegerDigits(2);


            sharedPrefs = this.getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
            userid = sharedPrefs.getString("ex_id", "ex_id");
            // An empty agent id is what selects the plain-user URL, adapter and poster id
            // elsewhere in this class.
            bidID = sharedPrefs.getString("selected_bid", new String());
            agentID = sharedPrefs.getString("selected_agent_ExtID", new String());

            intentFilter = new IntentFilter();
            // The action embeds the bid id, so only broadcasts for this bid reach
            // mBroadcastReceiver. For example, a selected bid "B1" listens for
            // "bid_transaction_B1".
            intentFilter.addAction("bid_transaction_" + bidID);

            txtBidID = (TextView) rootView.findViewById(R.id.txtBidID);
            txtRoute = (TextView) rootView.findViewById(R.id.txtRoute);
            txtRoute1 = (TextView) rootView.findViewById(R.id.txtRoute1);
            countDownTimers = new ArrayList<CountDownTimer>();

            list = (ListView) rootView.findViewById(R.id.transactionlist);
            btnMyMessages = (ImageButton) rootView.findViewById(R.id.btnMyMessages);
            btnLegend = (ImageButton) rootView.findViewById(R.id.btnLegend);
            btnSendBid = (Button) rootView.findViewById(R.id.btnSendBid);
            txtRateMile = (EditText) rootView.findViewById(R.id.txtRateMile);
            txtAllInRate = (EditText) rootView.findViewById(R.id.txtAllInRate);
            formulaMiles = (TextView)rootView.findViewById(R.id.formulaMiles);

            txtLayoutHeader = (TextView) rootView.findViewById(R.id.txtBidTranHeader);
            layoutFooter = (LinearLayout)rootView.findViewById(R.id.layBidTranFooter);
            // Same ListView as list. This reference is used to hide the list when the user already
            // has a bid on a different bid.
            thislist = (ListView) rootView.findViewById(R.id.transactionlist);

            // Each dialog is built once per view and reused on every tap. Its listeners are set
            // again on each tap, so only the newest ones act.
            final DialogMilesRate rateMileDialog = new DialogMilesRate(context);
            final DialogAllInRate dialogAllInRate = new DialogAllInRate(context);

            txtDispatcher = (TextView) rootView.findViewById(R.id.txtDispatcher);
            txtActiveTime = (TextView) rootView.findViewById(R.id.txtActiveTime);
            txtVerbalStatus = (TextView) rootView.findViewById(R.id.txtVerbalStatus);
            final String  selectedBidTimer = sharedPrefs.getString("selected_bid_timer", "0");
            Log.d(getTag(), "onCreateView: selected_bid_timer = " + selectedBidTimer);

            btnLegend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TabTransactionsLegendDialog legend = new TabTransactionsLegendDialog(context);
                    legend.show();
                }
            });


            btnMyMessages.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The messages fragment replaces this one in R.id.container. The transaction
                    // is not added to the back stack.
                    TabTransactionsMyMessages.MyMessagesFragment myMessagesFragment = new TabTransactionsMyMessages.MyMessagesFragment();
                    getFragmentManager().beginTransaction().replace(R.id.container, myMessagesFragment).commit();

                }
            });

            txtRateMile.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                    // Shows the dialog first, then attaches fresh OK and close listeners that
                    // capture the current views and number formats.
                    rateMileDialog.show();
                    final View.OnClickListener okListener = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Log.d(getTag(), "onClick: formulaMiles: " + formulaMiles.getText().toString());
                            Double data = rateMileDialog.getSpinnerData();
                            // The picked rate is shown with two decimals, for example 2.5 as
                            // "2.50".
                            txtRateMile.setText(nf.format(data));
                            // All-in rate = formula miles × per-mile rate. For example, 500 miles
                            // at 2.00 gives "1,000.00" in a locale that groups by thousands. Empty
                            // miles count as 1 mile, as in the all-in dialog.
                            Double allInRate = (TextUtils.isEmpty(formulaMiles.getText()) ? 1 : Double.valueOf(formulaMiles.getText().toString())) * data;
                            txtAllInRate.setText(nf.format(allInRate));
                            mPerMileRate=nf.format(data);
                            mAllInRate=nf.format(allInRate);
                            rateMileDialog.dismiss();


                        }
                    };

                    final View.OnClickListener closeListener = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            rateMileDialog.dismiss();
                        }
                    };
                    rateMileDialog.setOnClickListenerOKButton(okListener);
                    rateMileDialog.ok.setOnClickListener(okListener);
                    rateMileDialog.close.setOnClickListener(closeListener);
                }
            });


            txtAllInRate.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {

                    dialogAllInRate.show();
                    final View.OnClickListener okListener = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {

                            // Reverse of the per-mile dialog: per-mile rate = all-in ÷ formula
                            // miles. For example, 1,000.00 over 500 miles gives "2.00".
                            Double data = dialogAllInRate.getSpinnerData();
                            txtAllInRate.setText(nf.format(data));

                            Integer formulaMilesValue = 1;
                            // isDigitsOnly rejects signs and decimal points, so miles text such as
                            // "512.5" falls back to 1 mile. In that case the per-mile rate equals
                            // the all-in rate.
                            if ((!TextUtils.isEmpty(formulaMiles.getText().toString())) && (TextUtils.isDigitsOnly(formulaMiles.getText().toString())))
                            {
                                formulaMilesValue = Integer.parseInt(formulaMiles.getText().toString());
                            }

                            Double permile = 1.00;
                            // With 0 miles the division is skipped and the per-mile rate shows as
                            // 1.00.
                            if (formulaMilesValue != 0)
                            {
                                permile = data / formulaMilesValue;
                            }
                            txtRateMile.setText(nf.format(permile));
                            mPerMileRate = nf.format(permile);
                            mAllInRate =nf.format(data);
                            dialogAllInRate.dismiss();
                        }
                    };

                    final View.OnClickListener closeListener = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            dialogAllInRate.dismiss();
                        }
                    };
                    dialogAllInRate.setOnClickListenerOKButton(okListener);
                    dialogAllInRate.ok.setOnClickListener(okListener);
                    dialogAllInRate.close.setOnClickListener(closeListener);
                }
            });


            btnSendBid.setOnClickListener(new View.OnClickListener()
            {


                @Override
                public void onClick(View view)
                {

                    try {

                        // Both rates must have been set through a dialog. After a send the fields
                        // on screen and these two strings are cleared.
                        if (!mPerMileRate.isEmpty() && !mAllInRate.isEmpty())
                        {
                            // Block repeated submissions for ten seconds
                            btnSendBid.setEnabled(false);
                            // Ten-second timer with 10 ms ticks. Only onFinish matters, and it
                            // re-enables the button.
                            CountDownTimer countDownTimer = new CountDownTimer(10000, 10)
                            {
                                @Override
                                public void onTick(long l)
                                {


                                }
                                @Override
                                public void onFinish()
                                {
                                    btnSendBid.setEnabled(true);
                                }
                            };
                            countDownTimer.start();


                            // execute runs onPreExecute on this thread before it returns.
                            // PostTransactionTask therefore reads both text fields before the next
                            // two lines clear them.
                            new PostTransactionTask().execute();
                            txtAllInRate.setText("");
                            txtRateMile.setText("");
                            Log.d(getTag(), "btnSendBid onClick: PerMileRate= " + mPerMileRate + " AllInRate = " + mAllInRate);
                            mPerMileRate = "";
                            mAllInRate = "";

                        } else
                        {
                            Toast.makeText(context, "Please Enter a New Bid", Toast.LENGTH_SHORT).show();
                            Log.d(getTag(), "ERROR: btnSendBid OnClick() value is empty");
                        }

                    }
                    catch (Exception e)
                    {e.getLocalizedMessage();
                        e.printStackTrace();
                    }

                }
            });

            return rootView;
        }

        /**
         * Swaps the whole container to the bids tabs. GetSearchResults calls it when the server
         * returns no rows for the bid.
         */
        public void backtobids()
        {
            MyBidsTabs myBidsTabs = new MyBidsTabs();
            getFragmentManager().beginTransaction().replace(R.id.container, myBidsTabs).commit();
        }

        /**
         * Runs on the task's background thread. It builds the URL as environment base +
         * "/ExTrackingBidTransactions/" + userid + "/" + bidID, adding "/" + agentID when an agent
         * is selected. Apicall leaves the response text in bidTransactionsStr, which is parsed
         * here.
         */
        public JSONArray getCurrentTransactionsArray()
        {

            try
            {
                String getCurrentTransUrl;

                if (agentID.isEmpty())
                {
                    getCurrentTransUrl = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment()
                            + "/ExTrackingBidTransactions/" + userid + "/" + bidID;
                }
                else
                {
                    getCurrentTransUrl = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment()
                            + "/ExTrackingBidTransactions/" + userid + "/" + bidID+"/"+agentID;
                }
                Log.d(getTag(), "getCurrentTransactionsArray: " + getCurrentTransUrl);

                Apicall apicall = new Apicall();
                apicall.getBidTransactions(getCurrentTransUrl);

                // A blank or non-array response makes the JSONArray constructor throw. jArray then
                // keeps its earlier value.
                jArray = new JSONArray(apicall.bidTransactionsStr);
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            return jArray;
        }


        /**
         * Runs on the main thread from onPostExecute. It builds the row list and also sets the
         * header, footer, route, miles and timer views as it goes. Any missing JSON key or
         * unparsable number throws into the catch below. That shows a "Connection Unavailable"
         * toast and returns the rows added so far.
         */
        private ArrayList<ListTransactionDetails> GetSearchResults(JSONArray newarray)
        {
            ArrayList<ListTransactionDetails> results = new ArrayList<ListTransactionDetails>();

            try
            {
                // No rows means the bid has nothing to show. The screen goes back to the bids tabs
                // and the loop below does nothing.
                if (newarray.length() == 0)
                {
                    backtobids();
                }

                int i =0;
                while ( i < newarray.length())
                {

                    item_details = new ListTransactionDetails();
                    JSONObject newjobject = newarray.getJSONObject(i);
                    String bidTranExTrackingId = newjobject.getString("ExTrackingId");
                    String bidTranNotes = newjobject.getString("Notes");
                    String bidTranStatus = newjobject.getString("Status");
                    String bidTranEffective = newjobject.getString("Effective");
                    String bidTranTotalBid = newjobject.getString("TotalBid");
                    String bidTranFormulaMiles = newjobject.getString("Distance"); //formulaMiles
                    String bidTranPPMBid = newjobject.getString("PPMBid");
                    String bidTranUpdated = newjobject.getString("Updated");
                    String bidTranRoute = newjobject.getString("Route");
                    String bidTranQuoteStatus = newjobject.getString("QuoteStatus");
                    Boolean bidTranUnderBid = newjobject.getBoolean("UnderBid");
                    String bidTranUnderBidID = newjobject.getString("UnderBidID");
                    String bidTranDispatcher = newjobject.getString("Dispatcher");
                    String bidTranQuotedDateTime = newjobject.getString("QuotedDateTime");
                    String bidTranAgentDriverName = newjobject.getString("AgentDriverName");
                    String bidTranVerbalStatus = newjobject.getString("VerbalStatus");
                    quoteStatus = bidTranQuoteStatus;

                    item_details.setExtrackingID(bidTranExTrackingId);
                    item_details.setDistance(bidTranFormulaMiles);
                    item_details.setNotes(bidTranNotes);
                    // Default label numbered by server position, so row i gets "Driver " + (i +
                    // 1). The count includes rows that are later left out of the list.
                    item_details.setBidder("Driver " + (i + 1));
                    item_details.setEffective(bidTranEffective);
                    item_details.setStatus(bidTranStatus);
                    item_details.setPPMBid("$" + bidTranPPMBid + " / Mile");
                    item_details.setRoute(bidTranRoute);
                    item_details.setTotalBid("$" + bidTranTotalBid + " Total Bid");
                    item_details.setUpdated(bidTranUpdated);
                    item_details.setQuotedDateTime(bidTranQuotedDateTime);
                    item_details.setAgentDriverName(bidTranAgentDriverName);
                    // Default icon. The user's or agent's own row is recoloured below.
                    item_details.setResourceColor(R.drawable.sendmessage);


                    // Parse static fields from top level of bid transactions
                    if (i == 0)
                    {
                        Log.d(getClass().getSimpleName(), "GetSearchResults: index==0");

                        txtBidID.setText("Bid ID: " + bidID + bidTranVerbalStatus + " | Contact: " + bidTranDispatcher);
                        txtRoute.setText(bidTranRoute);
                        txtRoute1.setText(bidTranRoute);
                        formulaMiles.setText(bidTranFormulaMiles);
                        txtDispatcher.setText(bidTranDispatcher);
                        txtVerbalStatus.setText(bidTranVerbalStatus);

                        // Quote statuses "0" and "3" leave the bid open for bidding. Any other
                        // value hides the header, both buttons and the bid entry footer.
                        if (!(quoteStatus.equals("0") || quoteStatus.equals("3")))
                        {
                            txtLayoutHeader.setVisibility(View.INVISIBLE);
                            btnLegend.setVisibility(View.INVISIBLE);
                            btnMyMessages.setVisibility(View.INVISIBLE);
                            layoutFooter.setVisibility(View.INVISIBLE);

                            Log.d(getClass().getSimpleName(), "QuoteStatus != 0 or 3");
                        }

                        else
                        {
                            // If Formula Miles = 0 (only if QuoteStatus = 0 or 3)
                            if (Double.parseDouble(bidTranFormulaMiles) == 0)
                            {
                                txtLayoutHeader.setText("Please wait while dispatch adjusts the miles on the order...");
                                btnLegend.setVisibility(View.INVISIBLE);
                                btnMyMessages.setVisibility(View.INVISIBLE);
                                layoutFooter.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                txtLayoutHeader.setText("Enter your bid below.");
                                layoutFooter.setVisibility(View.VISIBLE);
                            }

                            txtLayoutHeader.setVisibility(View.VISIBLE);
                        }

                    }


                    //Matches the current driver, agent in the list.
                    if (bidTranExTrackingId.equalsIgnoreCase(userid) || bidTranExTrackingId.equalsIgnoreCase(agentID))
                    {
                        // Pref defaults are the literal key names, so a missing "Name" shows as
                        // "Name".
                        String bidTranDriverID = sharedPrefs.getString("DriverID", "DriverID");
                        String bidTranUserName = sharedPrefs.getString("Name", "Name");

                        // This is an agent bid, bidder set to agent and driver name in item details
                        if (bidTranExTrackingId.equalsIgnoreCase(agentID) && !bidTranAgentDriverName.contains("null"))
                        {
                            item_details.setBidder(bidTranAgentDriverName);
                        }
                        // This is the user bid
                        else
                        {
                            item_details.setBidder(bidTranUserName);
                        }


                        if ((quoteStatus.equals("0") || quoteStatus.equals("3")))
                        {
                            // Each of the user's open rows restarts the elapsed timer from its own
                            // Effective time, so the last such row decides what is shown.
                            createCountUpTimer(bidTranEffective);

                            // Check for user bid on another quote
                            if (bidTranUnderBidID.length() > 0 && !bidID.equalsIgnoreCase(bidTranUnderBidID))
                            {
                                Log.d(getClass().getSimpleName(), "GetSearchResults: user underbid with another quote");
                                txtLayoutHeader.setText("You Currently have a pending bid on BID ID: "
                                        + bidTranUnderBidID + ".\n\nIf you want to bid on this load instead, please remove your bid on ID: " + bidTranUnderBidID);
                                txtLayoutHeader.setVisibility(View.VISIBLE);
                                layoutFooter.setVisibility(View.INVISIBLE);
                                thislist.setVisibility(View.INVISIBLE);
                                btnLegend.setVisibility(View.INVISIBLE);
                                btnMyMessages.setVisibility(View.INVISIBLE);
                            }

                            // Check for quote currently quoted
                            if (bidTranStatus.equals("3"))
                            {
                                txtLayoutHeader.setText("Your Bid is Currently Quoted");
                                txtLayoutHeader.setVisibility(View.VISIBLE);
                                layoutFooter.setVisibility(View.INVISIBLE);
                            }
                        }
                        else
                        {
                            txtActiveTime.setText("Closed");
                        }


                        // Green marks the user's row when the server lists it first, and yellow
                        // marks it anywhere else. The test uses the server index i, not the row's
                        // place in results.
                        if (i == 0)
                        {
                            item_details.setResourceColor(R.drawable.bid_transaction_green);
                        }
                        else
                        {
                            item_details.setResourceColor(R.drawable.bid_transaction_yellow);
                        }
                    }


                    // Status "2" marks a winning row. If the first kept row is the user's own, its
                    // colour goes back to the default icon. The header names the winner by this
                    // row's bidder label.
                    if (bidTranStatus.equals("2"))
                    {
                        int rsize = results.size();
                        if (rsize > 0)
                        {
                            if (results.get(0).getExtrackingID().equalsIgnoreCase(userid) || results.get(0).getExtrackingID().equalsIgnoreCase(agentID))
                            {
                                results.get(0).setResourceColor(R.drawable.sendmessage);
                            }
                        }

                        txtLayoutHeader.setText("Bid was Won by: " + item_details.getBidder());
                        txtLayoutHeader.setVisibility(View.VISIBLE);
                        layoutFooter.setVisibility(View.INVISIBLE);
                    }


                    // Rows whose per-mile or total bid reads "0.00" are not listed. They only
                    // refresh the miles text, with an empty distance shown as "0".
                    if (newjobject.getString("PPMBid") == null || newjobject.getString("TotalBid") == null || newjobject.getString("PPMBid").equals("0.00") | bidTranTotalBid.equals("0.00"))
                    {
                        if (bidTranFormulaMiles == null || bidTranFormulaMiles.isEmpty())
                        {
                            bidTranFormulaMiles = "0";
                        }
                        formulaMiles.setText(bidTranFormulaMiles);
                    }
                    else
                    {
                        if (item_details.getTotalBid().length() > 0 || item_details.getPPMBid().length() > 0)
                        {
                            results.add(item_details);
                        }

                    }

                    i++;
                }
            }

            catch(Exception e)
            {
                e.getLocalizedMessage();
                e.printStackTrace();
                Toast.makeText(context, "Connection Unavailable",Toast.LENGTH_SHORT).show();            }

            return results;
        }

        /**
         * Parses Effective as "MM/dd/yyyy hh:mm:ss a" in English, for example "03/04/2020 01:02:03
         * PM". If parsing fails, the time stays at now and the count starts near zero.
         */
        public void createCountUpTimer(String bidTranEffective)
        {


            NumberFormat nfSeconds = NumberFormat.getInstance();
            nfSeconds.setMaximumFractionDigits(0);
            nfSeconds.setMinimumFractionDigits(0);
            nfSeconds.setMinimumIntegerDigits(2);
            nfSeconds.setMaximumIntegerDigits(2);

            Log.d(getClass().getSimpleName(), "setCountDownTimers: effective:" + bidTranEffective);

            String format = "MM/dd/yyyy hh:mm:ss a";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            Date timeElapsedEffective = new Date();

            try
            {
                timeElapsedEffective = sdf.parse(bidTranEffective);

            } catch (ParseException e)
            {
                e.printStackTrace();
            }

            // Seeds the elapsed value once. Later ticks add 1000 to it rather than rereading the
            // clock.
            setTimeElapsedMilis(String.valueOf(System.currentTimeMillis() - timeElapsedEffective.getTime()));

            if (countUpTimer != null)
            {
            countUpTimer.cancel();
            }
            // About 11.5 days of one-second ticks. The display is driven from onTick only;
            // onFinish just logs.
            countUpTimer = new CountDownTimer(999999999, 1000)
            {

                @Override
                public void onTick(long l)
                {
                 try
                 {
                  long elapsedMillis = 1000 + Long.parseLong(getTimeElapsedMilis());
                  setTimeElapsedMilis(String.valueOf(elapsedMillis));
                  // Over an hour the display is hours, minutes and two-digit seconds. For example,
                  // 3,665,000 ms gives 1 h, 1 m and 5 s, shown as "1h:1m:05s".
                  if (elapsedMillis > 3600000)
                  {
                      Long hours = ((elapsedMillis / 1000)/60)/60;
                      Long minutes = ((elapsedMillis / 1000)/60)%60;
                      int seconds = (int)((elapsedMillis / 1000)%60);
                      txtActiveTime.setText(hours+"h:"+minutes+"m:"+nfSeconds.format(seconds)+"s");
                  }
                  else if (elapsedMillis > 60000)
                  {
                      Long minutes = (elapsedMillis / 1000)/60;
                      int seconds = (int)((elapsedMillis / 1000)%60);
                      txtActiveTime.setText(minutes+":"+nfSeconds.format(seconds));
                  } else {
                      txtActiveTime.setText(nfSeconds.format(elapsedMillis / 1000) + "s");
                  }

                 } catch (Exception e) {
                     Log.d(getClass().getName(), "onTick: EXCEPTION " + e.getLocalizedMessage());
                 }
                }

                @Override
                public void onFinish()
                {
                    Log.d(getClass().getSimpleName(), "onFinish: CountDown finished");
                }
            };
            countUpTimer.start();

        }

        /**
         * Needs a non-null adapter. The scroll is posted so it runs after the list has taken the
         * new item count.
         */
        public void updateAdapterNewData()
        {
            adapter.notifyDataSetChanged();
            list.post(scrollDown);
        }

        Runnable scrollDown = new Runnable()
        {
            @Override
            public void run()
            {
                // Selects the last row, so the newest transaction is in view.
                list.setSelection(adapter.getCount() - 1);
            }
        };



        /**
         * Loads the bid's transactions off the main thread and rebuilds the list on it.
         * doInBackground returns the array as text only so that onPostExecute can tell a result
         * from a failure.
         */
        private class GetCurrentTransactionsTask extends AsyncTask<String, Integer, String>
        {

            JSONArray newarray;
            ProgressDialog progress;

            @Override
            protected void onPreExecute()
            {

                progress = new ProgressDialog(getActivity());
            }

            @Override
            protected String doInBackground(String... args)
            {



                try
                {
                    newarray = getCurrentTransactionsArray();
                    // If no array has ever parsed, newarray is null and toString throws. The empty
                    // catch then leads to a null result and no list update.
                    return newarray.toString();
                } catch (Exception e)
                {

                }


                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                // Skipped when the load failed, which leaves the current adapter and views as they
                // are.
                if (result != null && newarray!=null)
                {
                    ArrayList<ListTransactionDetails> resultList = GetSearchResults(newarray);
                    Log.d(getTag(), "onPostExecute: NewResult List Size: " + resultList.size());
                    // The adapter about to be replaced stops its quoted timer first.
                    if (adapter != null && adapter.countUpTimerQuoted != null)
                    {
                        adapter.countUpTimerQuoted.cancel();
                    }

                    if (agentID.isEmpty())
                    {
                        // The adapter gets the id whose rows count as the user's own: userid
                        // normally, agentID when an agent is selected.
                        adapter = new TransactionListAdapter(resultList, getActivity(), userid, bidID, quoteStatus);
                    }
                    //Agent
                    else
                    {
                        adapter = new TransactionListAdapter(resultList, getActivity(), agentID, bidID, quoteStatus);
                    }
                    Log.d(getTag(), "onPostExecute: Adapter getCount(): " + adapter.getCount());

                    list.setAdapter(adapter);
                    list.setClickable(true);
                    list.setFocusable(true);
                    list.setFocusableInTouchMode(true);
                }
            }
        }

        /**
         * Posts the bid typed into the two rate fields, then reloads the list. It must be started
         * before those fields are cleared, as the Send Bid listener does.
         */
        public class PostTransactionTask extends AsyncTask<String, Integer, String>
        {

            ProgressDialog progress;
            Apicall callapi;
            JSONArray newarray;
            ListTransactionDetails postTransactionDetails;
            Boolean isRemoval = false;

            PostTransactionTask()
            {
            }

            @Override
            protected void onPreExecute()
            {

                progress = new ProgressDialog(getActivity());
                progress.setMessage("Posting Bid");

                // The bid values are the displayed, locale-formatted strings, for example
                // "1,000.00", not parsed numbers.
                postTransactionDetails = new ListTransactionDetails();
                postTransactionDetails.setTotalBid(txtAllInRate.getText().toString());
                postTransactionDetails.setPPMBid(txtRateMile.getText().toString());
                if (agentID.isEmpty())
                {
                    postTransactionDetails.setExtrackingID(userid);
                }
                else
                {
                    postTransactionDetails.setExtrackingID(agentID);
                }
                postTransactionDetails.setBidID(bidID);


                // Only the exact text "0.00" is refused. A cancelled AsyncTask does not receive
                // onPostExecute, so no toast or reload follows.
                if (postTransactionDetails.getTotalBid().equalsIgnoreCase("0.00"))
                {
                    Toast.makeText(context, "$0 bids not allowed",Toast.LENGTH_SHORT).show();
                    this.cancel(true);
                }
            }



            @Override
            protected String doInBackground(String... args)
            {

                try
                {


                    // Apicall records whether the connection failed. onPostExecute reads that flag
                    // from this instance.
                    callapi = new Apicall();
                        callapi.postBidTransaction(postTransactionDetails);

                    return new String();

                } catch (Exception e)
                {
                    e.getLocalizedMessage();
                    e.printStackTrace();
                }


                return new String();
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);


                // Chooses the toast from the Apicall failure flag. Either way the list is then
                // reloaded from the server.
                if (!callapi.connectionFailed)
                {
                    Toast.makeText(context, "Bid Submitted",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(context, "Bid Failed to Send",Toast.LENGTH_SHORT).show();
                }

                getTransactionsTask = new GetCurrentTransactionsTask();
                getTransactionsTask.execute();
            }

        }

    }

}
