/*
 * Backs a list of bid transactions. Each row shows the bidder, rates and status text, plus a
 * remove button that only the current user's own rows can expose. When the user's row and the
 * overall quote status are both "3", a CountDownTimer is used as an upward clock. It keeps the
 * elapsed milliseconds in the row object and the formatted text in a position-keyed map, then
 * calls notifyDataSetChanged each second so getView redraws it. Confirming a removal posts a
 * zeroed transaction in an AsyncTask, drops the row locally and toasts the outcome.
 */
package com.calberia.extracking.mybids.current;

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
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.mybids.BidStatusAnnotation;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class TransactionListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflator;
    /**
     * Static, so every adapter instance and the static accessors share one list; each constructor
     * call replaces it for all of them.
     */
    private static ArrayList<ListTransactionDetails> itemDetailsrrayList;
    /**
     * Formatted elapsed-time text keyed by list position, written by the timer ticks and read back
     * by getView for the quoted row.
     */
    HashMap<Integer, String> hashTimeRemaining;
    /**
     * Compared only against "0" and "3" to decide whether the quoted timer runs and whether the
     * remove button appears.
     */
    String quoteStatus;
    /**
     * Stays null until the first qualifying row is bound, so at most one timer is started per
     * adapter, tied to that row's position.
     */
    CountDownTimer countUpTimerQuoted;
    private View.OnClickListener bidCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("D", "onClick: TransactionListAdapter: bidCanceled");
        }
    };
    String userExtID = new String();
    String currentBidID = new String();

    public TransactionListAdapter(ArrayList<ListTransactionDetails> itemArrayList, Context context, String userExtID, String currentBidID, String quoteStatus) {
        // Row ownership is decided by a case-insensitive match between this ID and each row's
        // extracking ID.
        this.setUserExtID(userExtID);
        this.setCurrentBidID(currentBidID);

        hashTimeRemaining = new HashMap<>();

        itemDetailsrrayList = itemArrayList;
        this.quoteStatus = quoteStatus;
        this.context = context;
    }

    public String getQuotedDateTime(int position) {
        return itemDetailsrrayList.get(position).getQuotedDateTime();
    }

    /**
     * Elapsed milliseconds are stored as a String on the row, so readers must parse it with
     * Long.parseLong.
     */
    public String getItemMilliSec(int position) {
        return itemDetailsrrayList.get(position).getMilliSecRemaining();
    }

    public void setItemMilliSec(int position, String milli) {
        itemDetailsrrayList.get(position).setMilliSecRemaining(milli);
    }

    public String getCurrentBidID() {
        return currentBidID;
    }

    public void setCurrentBidID(String currentBidiD) {
        this.currentBidID = currentBidiD;
    }

    public String getUserExtID() {
        return userExtID;
    }

    public void setUserExtID(String userExtID) {
        this.userExtID = userExtID;
    }

    public static ArrayList<ListTransactionDetails> getItemDetailsrrayList() {
        return itemDetailsrrayList;
    }

    public static void setItemDetailsrrayList(ArrayList<ListTransactionDetails> itemDetailsrrayList) {
        TransactionListAdapter.itemDetailsrrayList = itemDetailsrrayList;
    }

    public void addHashTimeRemaining(Integer key, String time) {
        this.hashTimeRemaining.put(key, time);
    }

    @Override
    public int getCount() {
        return itemDetailsrrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemDetailsrrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //produce each row
        CurrentBidListViewHolder holder = null;

        // View-holder pattern: inflate and look up the child views once, then reuse them from the
        // tag on recycled rows.
        if (convertView == null) {

            layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflator.inflate(R.layout.bidtransactionslayout, parent, false);

            holder = new CurrentBidListViewHolder();

            holder.bidder = (TextView) convertView.findViewById(R.id.bidder);
            holder.bidStatus = (TextView) convertView.findViewById(R.id.bidStatus);
            holder.bidRate = (TextView) convertView.findViewById(R.id.bidrate);
            holder.bidAllRate = (TextView) convertView.findViewById(R.id.bidallrate);
            holder.btnBidCancel = (ImageButton) convertView.findViewById(R.id.btnRemoveBid);

            holder.quotedDateTime = (TextView) convertView.findViewById(R.id.quotedDateTime);


            convertView.setTag(holder);
        } else {
            holder = (CurrentBidListViewHolder) convertView.getTag();
        }

        holder.bidder.setText(itemDetailsrrayList.get(position).getBidder());
        holder.bidRate.setText(itemDetailsrrayList.get(position).getPPMBid());
        holder.bidAllRate.setText(itemDetailsrrayList.get(position).getTotalBid());

        if (itemDetailsrrayList.get(position).getStatus().equals(BidStatusAnnotation.BID_ACCEPTED)) {
            holder.bidStatus.setText("Bid Won ");
        } else if (itemDetailsrrayList.get(position).getStatus().equals(BidStatusAnnotation.DISPATCH_BID_DENIED)) {
            holder.bidStatus.setText("Bid Denied ");
        } else if (itemDetailsrrayList.get(position).getStatus().equals("3")) {
            if (itemDetailsrrayList.get(position).getExtrackingID().equalsIgnoreCase(getUserExtID())) {
                holder.bidStatus.setText("Bid Quoted: ");
            } else {
                holder.bidStatus.setText("");
            }
        } else {
            holder.bidStatus.setText("");
        }

        Log.d(getClass().getSimpleName(), "getView: itemDetailsrrayList.get(position).getExtrackingID(): " + itemDetailsrrayList.get(position).getExtrackingID());
        Log.d(getClass().getSimpleName(), "getView: quoteStatus: " + quoteStatus);
        Log.d(getClass().getSimpleName(), "getView: itemDetailsrrayList.get(position).getStatus(): " + itemDetailsrrayList.get(position).getStatus());

        // The timer text needs all three conditions: own row, quoteStatus "3" and row status "3".
        // Every other path clears the field, because recycled views would otherwise show another
        // row's time.
        if (itemDetailsrrayList.get(position).getExtrackingID().equalsIgnoreCase(getUserExtID())) {
            if (quoteStatus.equals("3")) {
                if (itemDetailsrrayList.get(position).getStatus().equals("3")) {
                    Log.d(getClass().getSimpleName(), "getView: extid match, quotestatus = 3, bidstatus = 3");
                    if (countUpTimerQuoted == null) {
                        setCountupTimer(position);
                    }
                    holder.quotedDateTime.setText(hashTimeRemaining.get(position));
                } else {
                    holder.quotedDateTime.setText("");
                }
            } else {
                holder.quotedDateTime.setText("");
            }
        } else {
            holder.quotedDateTime.setText("");
        }

        // The remove button shows for the user's own row when quoteStatus is "0", or when it is
        // "3" and the row itself is not yet "3". Any other combination hides and disables it.
        if (itemDetailsrrayList.get(position).getExtrackingID().equalsIgnoreCase(getUserExtID())) {
            if (quoteStatus.equals("0") || quoteStatus.equals("3")) {
                if (itemDetailsrrayList.get(position).getExtrackingID().equalsIgnoreCase(getUserExtID())) {
                    if (quoteStatus.equals("3")) {
                        if (itemDetailsrrayList.get(position).getStatus().equals("3")) {
                            holder.btnBidCancel.setEnabled(false);
                            holder.btnBidCancel.setVisibility(View.INVISIBLE);
                        } else {
                            holder.btnBidCancel.setEnabled(true);
                            holder.btnBidCancel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.btnBidCancel.setEnabled(true);
                        holder.btnBidCancel.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                holder.btnBidCancel.setEnabled(false);
                holder.btnBidCancel.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.btnBidCancel.setEnabled(false);
            holder.btnBidCancel.setVisibility(View.INVISIBLE);
        }

        // The listener is replaced on every bind, so the captured position always matches the row
        // currently shown in this view.
        holder.btnBidCancel.setTag(position);
        holder.btnBidCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogRemoveBidCurrentList dialogRemoveBidCurrentList = new DialogRemoveBidCurrentList(context);
                dialogRemoveBidCurrentList.setNewTitle("Remove Bid?");
                dialogRemoveBidCurrentList.setBodyMsg("Clicking Yes will remove your bid");
                dialogRemoveBidCurrentList.show();

                dialogRemoveBidCurrentList.ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemDetailsrrayList.get(position).getBidID();
                        // The request is fired without waiting for its result, and the row is
                        // removed locally right away; the toast in onPostExecute is the only
                        // feedback on failure.
                        new PostRemoveTransactionTask(getUserExtID(), getCurrentBidID()).execute();
                        itemDetailsrrayList.remove(position);
                        notifyDataSetChanged();
                        dialogRemoveBidCurrentList.dismiss();
                    }
                });
                Log.d(getClass().getSimpleName(), "onClick: currentBidListAdapter Clicked");
            }
        });
        convertView.setBackgroundResource(itemDetailsrrayList.get(position).getResourceColor());
        return convertView;
    }

    public void setCountupTimer(int position) {
        Date pStartDate = null;
        try {
            String quotedDateStr = this.getQuotedDateTime(position);

            Log.d(this.getClass().getSimpleName(), "setCountDownTimers: effective:" + quotedDateStr);

            // Parsing uses a 12-hour clock with an AM/PM marker and the device's default time
            // zone; any parse failure is caught below, so no timer starts.
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

            pStartDate = sdf2.parse(quotedDateStr);

            long timeStart = pStartDate.getTime();
            long timeNow = System.currentTimeMillis();


            // Milliseconds since the quote time; it seeds the per-item counter that the ticks advance.
            long elapsedMillis = timeNow - timeStart;

            // Example: a quote parsed 90 seconds before now stores "90000", which the first tick
            // raises to 91000.
            this.setItemMilliSec(position, String.valueOf(elapsedMillis));

            Log.d(this.getClass().getSimpleName(), "setCountDownTimers: " + elapsedMillis + "");
            // Only called when a valid start time was parsed, so onTick always finds a numeric
            // string to parse.
            createCountDownTimer(position);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createCountDownTimer(final int position) {
        // Two integer digits and no fractions pad seconds to a fixed width, so 5 seconds prints as
        // "05".
        final NumberFormat nfSeconds = NumberFormat.getInstance();
        nfSeconds.setMaximumFractionDigits(0);
        nfSeconds.setMinimumFractionDigits(0);
        nfSeconds.setMinimumIntegerDigits(2);
        nfSeconds.setMaximumIntegerDigits(2);

        Log.d(getClass().getSimpleName(), "createCountDownTimer: ");
        // counts up the time elapsed since the quote, one second per tick
        countUpTimerQuoted = new CountDownTimer(999999999, 1000) {
            final int innerPosition = position;


            public void onTick(long millisUntilFinished) {
                try {
                    // The stored value is read, advanced and written back, so the row object holds
                    // the running total between ticks.
                    long elapsedMillis = Long.parseLong(getItemMilliSec(position));
                    elapsedMillis = elapsedMillis + 1000;
                    setItemMilliSec(position, String.valueOf(elapsedMillis));


                    // Over an hour: 3725000 ms gives 1 hour, 62 % 60 = 2 minutes and 5 seconds,
                    // shown as "1h:2m:05s".
                    if (elapsedMillis > 3600000) {
                        Long tHours = elapsedMillis / 1000 / 60 / 60;
                        Long tMinutes = elapsedMillis / 1000 / 60 % 60;
                        int tSeconds = (int) (elapsedMillis / 1000 % 60);

                        String hrsMinSecStr = tHours + "h:" + tMinutes + "m:" + nfSeconds.format(tSeconds) + "s";

                        addHashTimeRemaining(position, hrsMinSecStr);
                    } else if (elapsedMillis > 60000) {
                        Long tMinutes = elapsedMillis / 1000 / 60;
                        int tSeconds = (int) (elapsedMillis / 1000 % 60);


                        String minSecStr = tMinutes + ":" + nfSeconds.format(tSeconds);

                        addHashTimeRemaining(position, minSecStr);
                    } else {
                        // sending data back to the listview to update
                        addHashTimeRemaining(position, nfSeconds.format(elapsedMillis / 1000) + "s");
                    }

                    // Redrawing the whole list is how the new text reaches the visible row, since
                    // getView reads it from the map.
                    notifyDataSetChanged();
                } catch (Exception e) {
                    Log.d(getClass().getName(), "onTick: EXCEPTION " + e.getLocalizedMessage());
                }
            }

            public void onFinish() {

                // When the timer runs out, the row's text is set to "0" and the list is refreshed.
                addHashTimeRemaining(position, "0");
                Log.d(getClass().getSimpleName(), "onFinish: CountDown finished");

                notifyDataSetChanged();
            }
        }.start();
    }

    /**
     * Posts a transaction for the given user and bid with both totals and the status set to "0",
     * then reports the outcome with a toast.
     */
    public class PostRemoveTransactionTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progress;
        ListTransactionDetails transactionDetails;
        JSONArray newarray;
        Apicall callapi;
        String userid;
        String bidID;

        PostRemoveTransactionTask(String userid, String bidID) {
            this.userid = userid;
            this.bidID = bidID;
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setMessage("Posting Bid");
            // The payload is built on the UI thread before the background call, so doInBackground
            // only sends it.
            transactionDetails = new ListTransactionDetails();
            transactionDetails.setTotalBid("0");
            transactionDetails.setPPMBid("0");
            transactionDetails.setExtrackingID(userid);
            transactionDetails.setBidID(bidID);
            transactionDetails.setStatus("0");
        }

        @Override
        protected String doInBackground(String... param) {
            // Errors are printed and swallowed; success or failure reaches the user only through
            // the connectionFailed flag read in onPostExecute.
            try {
                callapi = new Apicall();
                callapi.postBidTransaction(transactionDetails);
            } catch (Exception e) {
                e.getLocalizedMessage();
                e.printStackTrace();
                return new String();
            }
            return new String();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // connectionFailed is read from the Apicall instance used for this request, so each
            // task reports its own call.
            if (callapi.connectionFailed == false) {
                Toast.makeText(context, "Bid Removed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Bid Removal Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Caches the child views of one inflated row so that recycled rows skip the findViewById
     * lookups.
     */
    private static class CurrentBidListViewHolder {
        public TextView bidder;
        public TextView bidStatus;
        public TextView bidRate;
        public TextView bidAllRate;
        public TextView quotedDateTime;
        public ImageButton btnBidCancel;
    }

}
