/*
 * Backs a list of closed bids, building one row per ListBidDetails entry held in a static list
 * that every instance of the adapter shares. Each row shows bid id, contact, closing date and
 * route. Rows whose quote status is "0" or "3" get a button that opens a confirmation dialog; on
 * confirm, PostDriverBidStatus posts status "0" for the bid in the background and the row is
 * dropped from the list. Countdown timers started through setCountDownTimers write the remaining
 * milliseconds back into the item and a formatted label into a position-keyed map each second,
 * then refresh the list.
 */
package com.calberia.extracking.mybids.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.mybids.current.DialogRemoveBidCurrentList;
import com.calberia.extracking.mybids.current.ListBidDetails;
import com.calberia.extracking.mybids.current.ListTransactionDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class BidHistoryListAdapter extends BaseAdapter {

    /**
     * Static, so the constructor and the setter both replace the one list that every adapter
     * instance reads; the most recently set list wins.
     */
    static ArrayList<ListBidDetails> itemDetailsrrayList;
    Context context;
    LayoutInflater layoutInflator;
    /**
     * Duration for the next timer; setCountDownTimers assigns it just before createCountDownTimer
     * reads it.
     */
    long millisTotal;
    String mUserID = new String();
    String mClassID = new String();
    /**
     * Label per row position, such as "2:05", "45s" or "0" once finished; a later write for the
     * same position replaces the earlier one.
     */
    HashMap<Integer, String> hashTimeRemaining = new HashMap<>();

    public BidHistoryListAdapter(ArrayList<ListBidDetails> listBidDetails, Context applicationContext,
                                 String userID, String classIdentifier) {
        this.itemDetailsrrayList = listBidDetails;
        this.mUserID = userID;
        this.mClassID = classIdentifier;
        context = applicationContext;
    }

    public static ArrayList<ListBidDetails> getItemDetailsrrayList() {
        return itemDetailsrrayList;
    }

    public static void setItemDetailsrrayList(ArrayList<ListBidDetails> itemDetailsrrayList) {
        BidHistoryListAdapter.itemDetailsrrayList = itemDetailsrrayList;
    }

    public void addHashTimeRemaining(Integer position, String remaining) {
        hashTimeRemaining.put(position, remaining);
    }

    @Override
    public int getCount() {
        return itemDetailsrrayList.size();
    }

    public String getStatus(int position) {
        return itemDetailsrrayList.get(position).getStatus();
    }

    public String getItemMilliSec(int position) {
        return itemDetailsrrayList.get(position).getMilliSecRemaining();
    }

    public void setItemMilliSec(int position, String millisec) {
        itemDetailsrrayList.get(position).setMilliSecRemaining(millisec);
    }

    @Override
    public Object getItem(int i) {
        return itemDetailsrrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Every timer createCountDownTimer starts is added here, so cancelCountDownTimers can stop
     * them all.
     */
    List<CountDownTimer> countDownTimerList = new ArrayList<CountDownTimer>();

    public List<CountDownTimer> getCountDownTimerList() {
        return countDownTimerList;
    }

    public void setCountDownTimerList(List<CountDownTimer> countDownTimerList) {
        this.countDownTimerList = countDownTimerList;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final View myView;
        // A new row is inflated on each call instead of reusing the passed-in view, so width and
        // visibility changes made for one row never carry over to another.
        layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myView = layoutInflator.inflate(R.layout.fragment_bidhistorylistlayout, viewGroup, false);
        final TextView bidIdentifier = (TextView) myView.findViewById(R.id.bidIdentifier);
        final TextView bidDispatcher = (TextView) myView.findViewById(R.id.bidDispatcher);
        final TextView bidStatus = (TextView) myView.findViewById(R.id.bidStatus);
        final TextView bidEffective = (TextView) myView.findViewById(R.id.bidEffective);
        final TextView bidRoute = (TextView) myView.findViewById(R.id.txtRoute);
        final ImageButton btnBidCancel = (ImageButton) myView.findViewById(R.id.btnRemoveBid);

        // Only quote statuses "0" and "3" show the button; for any other status it keeps the width
        // and visibility the layout gives it.
        if (itemDetailsrrayList.get(position).getQuoteStatus().equals("0")
                || itemDetailsrrayList.get(position).getQuoteStatus().equals("3")) {
            // widen the button to 100dp and show it
            LinearLayout.LayoutParams cb = (LinearLayout.LayoutParams) btnBidCancel.getLayoutParams();
            float myWidth = 100.0f;
            float densityScaler = context.getResources().getDisplayMetrics().density;
            // Converts 100dp to pixels with rounding: density 2.0 gives 200.5, cast to 200;
            // density 1.5 gives 150.5, cast to 150.
            cb.width = (int)(myWidth * densityScaler + 0.5f);
            btnBidCancel.setLayoutParams(cb);
            btnBidCancel.setVisibility(View.VISIBLE);
        }

        final TextView bidAgentDriverName = (TextView) myView.findViewById(R.id.bidAgentDriverName);
        // Only class ID "999" shows the agent driver name, and the literal text "null" counts as
        // no name; otherwise GONE hides the field so it takes no space.
        if (mClassID.equals("999")
            && !itemDetailsrrayList.get(position).getAgentDriverName().equals("null"))
            bidAgentDriverName.setText(itemDetailsrrayList.get(position).getAgentDriverName());
        else
            bidAgentDriverName.setVisibility(View.GONE);

        bidIdentifier.setText(itemDetailsrrayList.get(position).getBidID());
        bidDispatcher.setText(" | Contact: " + itemDetailsrrayList.get(position).getDispatcher());
        bidEffective.setText("Closed: " + itemDetailsrrayList.get(position).getEffective());
        bidRoute.setText(itemDetailsrrayList.get(position).getRoute());

        // The tag is read back only for the log message in the confirm handler.
        btnBidCancel.setTag(position);
        /* on click listener for cancel bid button */
        btnBidCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                DialogRemoveBidCurrentList dialogRemoveBidCurrentList = new DialogRemoveBidCurrentList(context);

                dialogRemoveBidCurrentList.setNewTitle("Interested in Bid?");
                dialogRemoveBidCurrentList.setBodyMsg("Clicking Yes will add this bid back to your current bids");
                dialogRemoveBidCurrentList.show();
                // The confirm handler is attached to the dialog's ok button after the dialog is
                // shown; each click on the row button builds a new dialog.
                dialogRemoveBidCurrentList.ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d (getClass().getSimpleName(), "onClick:  position: " + btnBidCancel.getTag());
                        String bidID = itemDetailsrrayList.get(position).getBidID();
                        // For class "999" the row's ExTracking ID is sent as the user identifier;
                        // any other class sends the adapter's own user ID.
                        if (mClassID.equalsIgnoreCase("999")) {
                            new PostDriverBidStatus(itemDetailsrrayList.get(position).getExTrackingID(), bidID).execute();
                        } else {
                            new PostDriverBidStatus(mUserID, bidID).execute();
                        }

                        // The item leaves the shared list at once, without waiting for the
                        // background post, so the row vanishes even if the post later fails; the
                        // refresh rebuilds rows and later items shift up one position.
                        itemDetailsrrayList.remove(position);
                        notifyDataSetChanged();
                        dialogRemoveBidCurrentList.dismiss();
                    }
                });
                Log.d(getClass().getSimpleName(), "onClick: currentBidListAdapter Clicked");
            }
        });

        myView.setBackgroundColor(itemDetailsrrayList.get(position).getInBackgroundColor());
        return myView;
    } //end getview

    /**
     * Cancels every tracked timer but leaves them in the list, so calling this twice cancels the
     * same timers again.
     */
    void cancelCountDownTimers() {
        for (int x = 0; x < countDownTimerList.size(); x++) {
            countDownTimerList.get(x).cancel();
        }
    }

    /**
     * Relies on millisTotal being set beforehand; ticks every 1000 ms and starts immediately.
     */
    public void createCountDownTimer(final int position) {

        // Exactly two integer digits and no fraction: 5 formats as "05", 45 as "45".
        NumberFormat nfSeconds = NumberFormat.getInstance();
        nfSeconds.setMaximumFractionDigits(0);
        nfSeconds.setMinimumFractionDigits(0);
        nfSeconds.setMinimumIntegerDigits(2);
        nfSeconds.setMaximumIntegerDigits(2);

        CountDownTimer countDownTimer = new CountDownTimer(millisTotal, 1000) {
            final int innerPosition = position;

            @Override
            public void onTick(long millisUntilFinished) {
                int mins;
                int secs;

                try {
                    // Stores the remaining milliseconds in the item, so a later setCountDownTimers
                    // for this position resumes from here rather than from the first value.
                    setItemMilliSec(position, String.valueOf(millisUntilFinished));
                    // Trace: 125000 ms gives 125000 / 1000 / 60 = 2 minutes and 125 % 60 = 5
                    // seconds, so "2:05". Exactly 60000 fails the test and falls to the seconds
                    // branch as "60s".
                    if (millisUntilFinished > 60000) {
                        Long time = millisUntilFinished / 1000 / 60;
                        mins = time.intValue();
                        secs = (int) ((millisUntilFinished / 1000)  % 60);
                        String text = mins + ":" + nfSeconds.format(secs);
                        addHashTimeRemaining(position, text);
                    } else {
                        // Below a minute only seconds show: 45000 ms gives "45s", 5000 ms gives
                        // "05s".
                        secs = (int) ((millisUntilFinished / 1000));
                        String text = nfSeconds.format(secs) + "s";
                        addHashTimeRemaining(position, text);
                    }

                    // Each tick refreshes the whole list; any exception, such as a position past
                    // the end after an item was removed, is logged and that tick is skipped.
                    notifyDataSetChanged();
                } catch (Exception e) {
                    Log.d(getClass().getName(), "onTick: EXCEPTION " + e.getLocalizedMessage());
                }
            }

            public void onFinish() {
                // "0" marks the countdown as finished for this position.
                addHashTimeRemaining(position, "0");
                Log.d(getClass().getSimpleName(), "onFinish: CountDown finished");
                notifyDataSetChanged();
            }
        }.start();
        countDownTimerList.add(countDownTimer);
    }

    public void setCountDownTimers(int position) {


        try {
            // Parses the item's stored milliseconds; if the value is not a number, the exception
            // is swallowed and no timer starts for that position.
            millisTotal = Long.parseLong(getItemMilliSec(position));
            createCountDownTimer(position);
        } catch (Exception e) {

        }

    }

    /**
     * Sends one bid status update off the main thread, then shows a toast based on the outcome.
     */
    public class PostDriverBidStatus extends AsyncTask<String, Integer, String> {

        ListTransactionDetails transactionDetails;
        String mBidID;
        String mUserID;
        Apicall callapi;
        JSONArray newarray;
        ProgressDialog progress;

        PostDriverBidStatus(String userID, String bidID) {
            mBidID = bidID;
            mUserID = userID;
        }

        @Override
        protected void onPreExecute() {
            // Built on the main thread before the background step: status "0", with the passed
            // identifier stored as the extracking ID.
            transactionDetails = new ListTransactionDetails();
            transactionDetails.setStatus("0"); //Bid Status
            transactionDetails.setExtrackingID(mUserID);
            transactionDetails.setBidID(mBidID);

        }

        @Override
        protected String doInBackground(String... voids) {

            try {

                callapi = new Apicall();
                // Exceptions are only printed; the returned string is always empty, so the outcome
                // comes from the Apicall's connectionFailed flag instead.
                callapi.postBidDriverStatus(transactionDetails);
            } catch (Exception e) {
                e.getLocalizedMessage();
                e.printStackTrace();
            }
            return new String();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The connectionFailed flag set by the Apicall alone decides which toast appears.
            if (!callapi.connectionFailed) {
                Toast.makeText(context, "Driver Bid Status Updated", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Driver Status Update Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
