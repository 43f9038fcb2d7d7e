/*
 * Shows the user's current bids in a list, each row counting up how long the bid has been open and
 * offering a button to withdraw it. The constructor calls setCountDownTimers for every item. That
 * method parses the item's effective time, stores now minus that time on the item, and starts a
 * one-second CountDownTimer. Each tick adds 1000 to the stored value, writes formatted text into
 * hashTimeRemaining by position, and calls notifyDataSetChanged so getView redraws the rows.
 * Confirming a removal runs PostDriverBidStatus, which posts a denied status through Apicall off
 * the main thread, shows a toast and sends a "bid_details" broadcast. Timers pile up in
 * countDownTimerList until cancelCountDownTimers stops them.
 */
package com.calberia.extracking.mybids.current;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.mybids.BidStatusAnnotation;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class CurrentBidListAdapter extends BaseAdapter {
    LayoutInflater layoutInflator;
    /**
     * Static, so every adapter instance and the static getter and setter share one list, and
     * constructing another adapter replaces it for all of them.
     */
    static ArrayList<ListBidDetails> itemDetailsrrayList;
    List<CountDownTimer> countDownTimerList = new ArrayList<>();
    Context context;
    long millisTotal;
    String mUserID = new String();
    String mClassID = new String();
    /**
     * Open-time text keyed by list position, written by the timers and read by getView.
     */
    HashMap<Integer,String> hashTimeRemaining = new HashMap<>();
    public CurrentBidListAdapter(ArrayList<ListBidDetails> itemDetailsrrayList, Context context, String mUserID,String mClassID) {
        this.itemDetailsrrayList = itemDetailsrrayList;
        this.mUserID= mUserID;
        this.context = context;
        this.mClassID = mClassID;

        // Starts one timer per item, tied to its position at this moment; an item whose effective
        // time fails to parse gets no timer.
        for (int x = 0; x < itemDetailsrrayList.size(); x++) {
            setCountDownTimers(x);
        }
    }

    public static ArrayList<ListBidDetails> getItemDetailsrrayList() {
        return itemDetailsrrayList;
    }

    public static void setItemDetailsrrayList(ArrayList<ListBidDetails> itemDetailsrrayList) {
        CurrentBidListAdapter.itemDetailsrrayList = itemDetailsrrayList;
    }

    public void addHashTimeRemaining(Integer position,String time) {
        this.hashTimeRemaining.put(position,time);
    }

    @Override
    public int getCount() {
        return itemDetailsrrayList.size();
    }

    public String getEffective(int position) {
        return itemDetailsrrayList.get(position).getEffective();
    }

    public String getStatus(int position) {
        return itemDetailsrrayList.get(position).getStatus();
    }

    public String getItemMilliSec(int position) {
        return itemDetailsrrayList.get(position).getMilliSecRemaining();
    }

    public void setItemMilliSec(int Position, String newValue) {
        itemDetailsrrayList.get(Position).setMilliSecRemaining(newValue);
    }

    @Override
    public Object getItem(int position) {
        return itemDetailsrrayList.get(position);
    }

    public List<CountDownTimer> getCountDownTimerList() {
        return countDownTimerList;
    }

    public void setCountDownTimerList(List<CountDownTimer> countDownTimerList) {
        this.countDownTimerList = countDownTimerList;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Inflates a fresh row on every call and ignores the recycled view, so every widget must
        // be filled here each time.
        layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflator.inflate(R.layout.fragment_currentbidlistlayout, viewGroup, false);
        TextView bidIdentifierText = (TextView) view.findViewById(R.id.bidIdentifier);
        TextView bidAgentDriverName = (TextView) view.findViewById(R.id.bidAgentDriverName);
        // The agent or driver name shows only for class ID "999" and only when the name is not the
        // literal text "null"; otherwise it is removed from the layout with GONE.
        if(mClassID.equals("999") && !(itemDetailsrrayList.get(position).getAgentDriverName().equals("null"))){
            bidAgentDriverName.setText(itemDetailsrrayList.get(position).getAgentDriverName());
        }else{
            bidAgentDriverName.setVisibility(View.GONE);
        }
        TextView bidOpenText = (TextView) view.findViewById(R.id.timeopen);

        TextView bidStatusText = (TextView) view.findViewById(R.id.bidStatus);
        TextView bidRoute = (TextView) view.findViewById(R.id.txtRoute);
        TextView bidMiles = (TextView) view.findViewById(R.id.txtMiles);
        final ImageButton btnBidCancel = (ImageButton) view.findViewById(R.id.btnRemoveBid);

        // Strips the " | " separator from the verbal miles text before display.
        bidMiles.setText(itemDetailsrrayList.get(position).getVerbalMiles().replace(" | ", ""));//set verbal miles here
        bidRoute.setText(itemDetailsrrayList.get(position).getRoute());
        bidIdentifierText.setText("Bid ID: " + itemDetailsrrayList.get(position).getBidID() + itemDetailsrrayList.get(position).getVerbalStatus());
        // Shows whatever the timer for this position last wrote; before any entry exists the map
        // lookup yields null.
        bidOpenText.setText("Time Open: "+hashTimeRemaining.get(position));
        // Status "3" hides the remove button, and INVISIBLE keeps its space in the row.
        if(itemDetailsrrayList.get(position).getStatus().equals("3")){
            btnBidCancel.setVisibility(View.INVISIBLE);
        }
        bidStatusText.setText(itemDetailsrrayList.get(position).getVerbalStatus());
        btnBidCancel.setTag(position);

        btnBidCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final DialogRemoveBidCurrentList dialogRemoveBidCurrentList = new DialogRemoveBidCurrentList(context);
                dialogRemoveBidCurrentList.setNewTitle("Remove Bid?");
                dialogRemoveBidCurrentList.setBodyMsg("Clicking Yes will remove the bid from this list and add it to your bid history");
                dialogRemoveBidCurrentList.show();
                // The dialog looks up its ok button in onCreate, which runs during show(), so the
                // listener can only be attached after show().
                dialogRemoveBidCurrentList.ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(getClass().getSimpleName(), "onClick:  position: "+btnBidCancel.getTag());
                        String bidID = itemDetailsrrayList.get(position).getBidID();
                        // Class ID "999" posts with the item's ExTracking ID; any other class
                        // posts with the user's own ID.
                        if(mClassID.equalsIgnoreCase("999")){
                            new PostDriverBidStatus(itemDetailsrrayList.get(position).getExTrackingID(),bidID).execute();
                        }else{
                            new PostDriverBidStatus(mUserID,bidID).execute();
                        }
                        // Only redraws the rows; the item stays in the list until the data behind
                        // the adapter is replaced.
                        notifyDataSetChanged();
                        dialogRemoveBidCurrentList.dismiss();
                    }
                });
                Log.d(getClass().getSimpleName(), "onClick: currentBidListAdapter Clicked");
            }
        });

        view.setBackgroundColor(itemDetailsrrayList.get(position).getInBackgroundColor());
        return view;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cancels every timer created so far but does not clear the list.
     */
    void cancelCountDownTimers(){
        for (int x = 0;x<countDownTimerList.size();x++){
            countDownTimerList.get(x).cancel();
        }


    }

    /**
     * Starts a repeating one-second timer for one row and registers it for cancelling. A duration
     * of 999999999 ms, about 11.6 days, is how long the row keeps counting before onFinish writes
     * "0".
     */
    public void createCountDownTimer(final int position){
        /**
         * Number Format for the final 2 digits of a value
         */
        NumberFormat nfSeconds = NumberFormat.getInstance();
        // Exactly two integer digits: 5 formats as "05", and a value above 99 keeps only its last
        // two digits.
        nfSeconds.setMaximumFractionDigits(0);
        nfSeconds.setMinimumFractionDigits(0);
        nfSeconds.setMinimumIntegerDigits(2);
        nfSeconds.setMaximumIntegerDigits(2);
        CountDownTimer countDownTimer = new CountDownTimer(999999999, 1000){

            final int innerPosition = position;

        public void onTick(long millisUntilFinished) {
            try{
                // Reads the running total from the item rather than from this timer, so the
                // starting offset and every earlier tick carry forward. A parse failure is caught
                // below and only logged, and the next tick tries again.
                long milliSec = Long.parseLong(getItemMilliSec(position));
                milliSec = milliSec + 1000;
                // Store the elapsed time so it advances by one second per tick
                setItemMilliSec(position,String.valueOf(milliSec));
                // Over an hour: 3,725,000 ms is 3725 s, which gives 1 hour, 2 minutes and 5
                // seconds, shown as "1h:2m:05s".
                if(milliSec>3600000) {//if timer is longer than 60min
                    Long totalSeconds = milliSec/1000;
                     Long hours = totalSeconds/60/60;
                     Long minutes = totalSeconds/60%60;
                     int seconds = (int) (totalSeconds%60);
                    addHashTimeRemaining(position,hours+"h:"+minutes+"m:"+nfSeconds.format(seconds)+"s");
                }else {
                    // Over a minute: 125,000 ms is 125 s, shown as "2:05"; exactly 3,600,000 lands
                    // here and shows "60:00".
                    if (milliSec > 60000) {//if timer is longer than 60 sec
                        Long totalSeconds = milliSec / 1000;
                        Long minutes = totalSeconds / 60;
                        final int seconds = (int) (totalSeconds % 60);

                        addHashTimeRemaining(position, minutes + ":" + nfSeconds.format(seconds));
                    } else {
                        // Under a minute: 45,000 ms shows "45s" and exactly 60,000 shows "60s"; a
                        // negative total also lands here.
                        addHashTimeRemaining(position, nfSeconds.format(milliSec / 1000) + "s");
                    }

                }
                notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
                Log.d(getClass().getName(), "onTick: EXCEPTION "+e.getLocalizedMessage());
            }

        }

        public void onFinish() {
            addHashTimeRemaining(position, "0");

            Log.d(getClass().getSimpleName(), "onFinish: CountDown finished");
           notifyDataSetChanged();
        }
    }.start();

        countDownTimerList.add(countDownTimer);

    }

    public void setCountDownTimers(int position){
        try {
            String effectiveDateTime = getEffective(position);
            Log.d(getClass().getSimpleName(), "setCountDownTimers: effective:" + effectiveDateTime);
            // The English locale keeps the AM/PM marker parseable in any device language, and the
            // time is read in the device's default time zone.
            DateFormat dfm = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
            Date convertedDate = new Date();
            Date date = dfm.parse(effectiveDateTime);
            long milisCurrentDate = System.currentTimeMillis();
            long millisEffectDate = date.getTime();
            // An effective time 90 seconds ago gives 90000, which the first tick turns into 91000;
            // a future effective time gives a negative value.
            long millisTotal = milisCurrentDate - millisEffectDate;
            setItemMilliSec(position,String.valueOf(millisTotal));
            Log.d(getClass().getSimpleName(), "setCountDownTimers: "+millisTotal);
            createCountDownTimer(position);


        } catch (Exception e) {
            // A failure anywhere above ends here with no timer started, so the row's open-time
            // text is never set.
            e.printStackTrace();
        }

    }

    /**
     * Posts a driver-bid-denied status for one bid; the first constructor argument becomes the
     * transaction's ExTracking ID, whichever ID the caller passes.
     */
    public class PostDriverBidStatus extends AsyncTask<String,Integer,String>{

        Apicall callapi;
        ListTransactionDetails transactionDetails;
        String mUserID, mBidID;
        int mPosition;
        ProgressDialog progress;
        JSONArray newarray;

        PostDriverBidStatus(String userID,String bidID){
            mBidID = bidID;
            mUserID = userID;
        }
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background step, so the request object is
            // complete before doInBackground sends it.
            transactionDetails = new ListTransactionDetails();
            transactionDetails.setStatus(BidStatusAnnotation.DRIVER_BID_DENIED);
            transactionDetails.setExtrackingID(mUserID);
            transactionDetails.setBidID(mBidID);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                callapi = new Apicall();
                // The network call runs off the main thread, and the empty string returned either
                // way is ignored by onPostExecute.
                callapi.postBidDriverStatus(transactionDetails);
            } catch (Exception e) {
                e.getLocalizedMessage();
                e.printStackTrace();
                return new String();
            }
            return new String();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Success is read from the Apicall flag, not from the task's result.
            if (callapi.connectionFailed != true) {
                Toast.makeText(context, "Driver Bid Status Updated", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Driver Status Update Failed", Toast.LENGTH_SHORT).show();
            }
            // Sent whether or not the update succeeded, so any receiver registered for
            // "bid_details" hears about it either way.
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction("bid_details");
            context.sendBroadcast(intentBroadcast);
        }
    }

}
