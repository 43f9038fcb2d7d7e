/*
 * Shows one bid's details. Ids are read from shared preferences, and GetBidDetailsTask fetches the
 * bid JSON off the main thread through GetBidObject. onPostExecute then fills the text views and,
 * for open bids, starts a one-second ticker showing how long the bid has been open. A
 * "bid_details" broadcast received while the fragment is resumed triggers a fresh fetch. The
 * background fetch and the UI update share jObject and the mConnectionFailed flag, and the ticker
 * keeps its running total in timeElapsedMilis between ticks.
 */
package com.calberia.extracking.mybids.current;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calberia.extracking.R;
import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;
import com.calberia.extracking.login;
import com.calberia.extracking.mybids.BidStatusAnnotation;
import com.calberia.extracking.mybids.MyBidsTabs;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 *  This class is to show details for my current bid
 * 
 */
public class CurrentBidDetails extends Fragment {

	/**
	 * Holds the last parsed bid. GetBidObject returns it unchanged when a fetch fails, so it can
	 * be null before any success, or stale.
	 */
	JSONObject jObject;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor editor;
	String userid;
	String prefpkid;
	ArrayAdapter<String> adapter;
	ArrayList<String> bids;
	TextView txtBidId;
	TextView txtMiles,txtOriginState,txtPickupDeadline,txtPieces,txtWeight,txtLength,txtWidth,txtHeight,txtDestState,txtDestDeadline,txtOriginComments,txtDestComments,txtReferences,txtVehicle,txtStackable,txtHazardous,txtDockHigh,txtMilesAway,lblDeliverDirect,txtDeliverDirect,txtOriginAddress,txtDestAddress,txtOriginName,txtDestName,txtDispatcher, txtVerbalStatus, txtActiveTime;
	String formattedTime;
	String newtime;
	GetBidDetailsTask newtask;
	Boolean isUserLoggedIn;
	/**
	 * Replaced each time an open-status result arrives and cancelled in onDestroyView.
	 */
	CountDownTimer countUpTimer;
	Button back;
	private final String TAG = this.getClass().getSimpleName();
	String bidID=new String();
	String agentID=new String();
	String classID = new String();
    /**
     * Written on the background thread by GetBidObject and read on the main thread in
     * onPostExecute.
     */
    boolean mConnectionFailed = false;
    /**
     * Milliseconds since the bid's Effective time, kept as a decimal string; each tick parses it,
     * adds 1000 and writes it back.
     */
    String timeElapsedMilis = "0";

    public String getTimeElapsedMilis() {
        return timeElapsedMilis;
    }

    public void setTimeElapsedMilis(String timeElapsedMilis) {
        this.timeElapsedMilis = timeElapsedMilis;
    }

    private static final String APP_SHARED_PREFS = "extracking_preferences";
	/**
	 * Each broadcast starts a new GetBidDetailsTask and overwrites newtask, so overlapping tasks
	 * each update the views when they finish.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
		try{

			Log.d(TAG,"BroadcastReceiver:OnReceive Called");
			newtask = new GetBidDetailsTask();
			newtask.execute();

		} catch (Exception ex) { ex.getLocalizedMessage();ex.printStackTrace(); }
		}


	};


	@Override
	public void onPause() {
		try {
			// unregisterReceiver throws when the receiver is not registered, for example if
			// registration failed in onResume; the catch lets onPause still reach super.
			getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ue) {
			ue.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the ticker so it no longer writes to views from the destroyed layout.
		if(countUpTimer!=null)
			countUpTimer.cancel();
	}

	@Override
	public void onResume() {
		try {
		    sharedPrefs = this.getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
            
			// Re-read on each resume so a broadcast-triggered fetch uses the bid currently
			// selected in preferences.
			bidID = sharedPrefs.getString("selected_bid", new String());

			agentID = sharedPrefs.getString("selected_agent_ExtID", new String());
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("bid_details");
			// The receiver is registered on the application context here and unregistered in
			// onPause.
			this.getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}


		super.onResume();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.fragment_tab_transactions_details, container, false);
		back = (Button) rootView.findViewById(R.id.btnback);
		sharedPrefs = this.getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // Unset values become empty strings; an empty agentID selects the shorter request URL in
        // GetBidObject.
        bidID = sharedPrefs.getString("selected_bid", new String());
        classID = sharedPrefs.getString("class_id", new String());
		agentID = sharedPrefs.getString("selected_agent_ExtID", new String());
		try {
			// getActionBar can return null, and the catch keeps view creation going.
			getActionBar().setTitle("Bid Details");
		} catch (Exception e) {
			e.printStackTrace();
		}

		txtBidId= (TextView) rootView.findViewById(R.id.bidID);
		txtMiles= (TextView) rootView.findViewById(R.id.txtMiles);
		txtOriginState= (TextView) rootView.findViewById(R.id.txtOriginState);
		txtPickupDeadline= (TextView) rootView.findViewById(R.id.txtPickupDeadline);
		txtPieces= (TextView) rootView.findViewById(R.id.txtPieces);
		txtWeight= (TextView) rootView.findViewById(R.id.txtWeight);
		txtLength= (TextView) rootView.findViewById(R.id.txtLength);
		txtWidth= (TextView) rootView.findViewById(R.id.txtWidth);
		txtHeight= (TextView) rootView.findViewById(R.id.txtHeight);
		txtDestState= (TextView) rootView.findViewById(R.id.txtDestState);
		txtDestDeadline= (TextView) rootView.findViewById(R.id.txtDestDeadline);
		txtOriginComments= (TextView) rootView.findViewById(R.id.txtOriginComments);
		txtDestComments= (TextView) rootView.findViewById(R.id.txtDestComments);
		txtReferences= (TextView) rootView.findViewById(R.id.txtReferences);
		txtVehicle= (TextView) rootView.findViewById(R.id.txtVehicle);
		txtStackable= (TextView) rootView.findViewById(R.id.txtStackable);		
		txtHazardous= (TextView) rootView.findViewById(R.id.txtHazardous);
		txtDockHigh= (TextView) rootView.findViewById(R.id.txtDockHigh);	
		txtMilesAway= (TextView) rootView.findViewById(R.id.txtMilesAway);		
		txtReferences= (TextView) rootView.findViewById(R.id.txtReferences);	
		txtDispatcher= (TextView) rootView.findViewById(R.id.txtDispatcher);		
		txtActiveTime= (TextView) rootView.findViewById(R.id.txtActiveTime);
        txtVerbalStatus = (TextView) rootView.findViewById(R.id.verbalStatus);

		View.OnClickListener backListener = new View.OnClickListener() 
		{

			public void onClick(View v) {
				backtobids();

			}
		};
		back.setOnClickListener(backListener);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = this.getActivity();


		sharedPrefs = activity.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
		// Without a stored id, the literal "ex_id" is used and ends up in the request URL.
		userid = sharedPrefs.getString("ex_id", "ex_id");
		prefpkid = sharedPrefs.getString("selected_pkid", "selected_pkid");  
		
		// With no logged-in flag, this opens login, finishes the activity and starts no fetch.
		if (isUserLoggedIn == false){

			Intent goToLogin = new Intent(activity, login.class);
			goToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(goToLogin);
			getActivity().finish();
			return;
		}
		
		bids = new ArrayList<>();
		adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1,bids);
		newtask = new GetBidDetailsTask();

		// Start the asynchronous task
		newtask.execute();

	}

	
	/**
	 * Swaps "T" for a space, parses the result as yyyy-MM-dd HH:mm:ss and reformats it as
	 * MM-dd-yyyy HH:mm. On null or unparsable input, it returns the previous formattedTime, which
	 * is null before any success.
	 */
	public String processTime(String rawtime)
	{
		try {
			newtime = rawtime.replace("T", " ");
			Date date;

			date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(newtime);
	
			// formatter for message date and time
			SimpleDateFormat timeFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm");
			formattedTime = timeFormatter.format(date.getTime());
		} catch (Exception e) {
			
		}
		return formattedTime;
	}
	
	/**
	 * The new tabs fragment rebuilds the action bar. The transaction is not added to the back
	 * stack, so Back does not return to this detail view.
	 */
	public void backtobids()
	{
		Fragment fragment = new MyBidsTabs();		
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
	}
	private android.app.ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	public JSONObject GetBidObject()
    {
        try {
			Log.d(getTag(),"GetBidObject: " + ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment().toString());
            String url;
            // With userid "7" and bidID "42", the URL is base + "/ExTrackingBidDetails/7/42"; with
            // agent "A1" it becomes ".../7/42/A1".
            if (agentID.isEmpty()) {
                url  = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment() +
                        "/ExTrackingBidDetails/" + userid + "/" + bidID;
            } else {
                url = ProjectEnvironment.getProjectEnvironment().getCurrentEnviroment() +
                        "/ExTrackingBidDetails/" + userid + "/" + bidID + "/" + agentID;
            }

            Apicall call = new Apicall();

            Log.d(getTag(), "GetBidObject: " + url);

            // getBidDetails fills call.bidStr. A body that cannot be parsed throws in the next
            // line and is treated as a failed connection.
            call.getBidDetails(url);
            jObject = new JSONObject(call.bidStr);
            mConnectionFailed = false;

        } catch (Exception ex) {
            // Set on a failed fetch and cleared by the next fetch that succeeds.
            mConnectionFailed = true;
            Log.d("ERROR", "CurrentBidDetails.GetBidobject: " + ex.getMessage());
        }
        return jObject;
    }

    public void createCountUpTimer(String startTime) {

	    // Pads to exactly two integer digits, so 5 seconds shows as "05".
	    final NumberFormat nfSeconds = NumberFormat.getInstance(); // get instance
	    nfSeconds.setMaximumFractionDigits(0); // no decimal places
	    nfSeconds.setMinimumFractionDigits(0);
	    nfSeconds.setMinimumIntegerDigits(2); // set minimum length of front part
		nfSeconds.setMaximumIntegerDigits(2);

		Log.d(this.getClass().getSimpleName(), "setCountDownTimers: effective:" + startTime);
		// Effective must be in English 12-hour form. On a parse failure, past stays at the current
		// time, so the count starts near zero.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
		Date past = new Date();
		try {
			past = sdf.parse(startTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Seeds the total once with now minus the Effective time; later ticks only add to it.
		setTimeElapsedMilis(String.valueOf(System.currentTimeMillis() - past.getTime()));

		// A countdown of 999999999 ms, about 11.6 days, with 1-second ticks is used as a count-up:
		// millisUntilFinished is ignored and each tick only redraws the elapsed time.
		countUpTimer = new CountDownTimer(999999999, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				try {

					// The total advances by a fixed 1000 per tick rather than re-reading the
					// clock, so any delay in tick delivery adds up.
					long timeElapsed = Long.parseLong(getTimeElapsedMilis());

					timeElapsed += 1000;
					setTimeElapsedMilis(String.valueOf(timeElapsed));

					// Above one hour, 3,725,000 ms gives 3725 s: hours 1, minutes 62 % 60 = 2 and
					// seconds 5, shown as "Time Open: 1h:2m:05s".
					if (timeElapsed > 3600000) {
						Long hours = timeElapsed / 1000 / 60 / 60;
						Long minutes = (timeElapsed / 1000 / 60) % 60;
						int seconds = (int) (timeElapsed / 1000 % 60);

						txtActiveTime.setText("Time Open: " + hours + "h:" + minutes
								+ "m:" + nfSeconds.format(seconds) + "s");

					} else if (timeElapsed > 60000) {
						// Between one minute and one hour, 125,000 ms gives minutes 2 and seconds
						// 5, shown as "Time Open: 2:05".
						Long minutes = timeElapsed / 1000 / 60;
						int seconds = (int) (timeElapsed / 1000 % 60);

						txtActiveTime.setText("Time Open: " + minutes
								+ ":" +  nfSeconds.format(seconds));
					} else {
						// Up to one minute, 42,000 ms shows as "Time Open: 42s".
						int seconds = (int) (timeElapsed / 1000);

						txtActiveTime.setText("Time Open: " + nfSeconds.format(seconds) + "s");
					}
				} catch (Exception e) {
					Log.d(this.getClass().getName(), "onTick: EXCEPTION " + e.getLocalizedMessage());
				}
			}

			@Override
			public void onFinish() {
				Log.d(this.getClass().getSimpleName(), "onFinish: CountDown finished");
			}
		}.start();
	}

	/**
	 * Shows a progress dialog, fetches the bid in the background and then writes it into the outer
	 * fragment's views on the main thread.
	 */
	private class GetBidDetailsTask extends AsyncTask<String, Integer, String> {
		ProgressDialog progress;
		JSONObject newobject;
		String newtime;
		String formattedTime;


		/**
		 * Takes the text after the first newline as references and sets txtReferences to it, or to
		 * empty when there is no second line. A null input returns without touching the view.
		 */
		private void formatDistance(String stringDetails) {
			if (stringDetails == null)
				return;
			String references = "";
			String[] lineSplit = new String[0];
			String[] bidIDType = new String[0];
			String[] finalResult = new String[0];

			String tempString = null;

			lineSplit = stringDetails.split("\n", 2);


			if (lineSplit != null && lineSplit.length > 0) {
				bidIDType = lineSplit[0].split("\\|");

				Log.d(this.getClass().getName(), "formatDistance: lineSplit length: " + lineSplit.length);

			}

			if (lineSplit.length > 1 && lineSplit != null) {
				Log.d(this.getClass().getName(), "formatDistance: lineSplit[1]: " + lineSplit[1]);

				references = lineSplit[1];

			}
			if (bidIDType != null && bidIDType.length > 0) {
				tempString = bidIDType[0];
			}
			if (bidIDType != null && bidIDType.length > 1) {
				finalResult = bidIDType[1].split(":");

				if (finalResult != null && finalResult.length > 1) {
					tempString = finalResult[1];
				}

			}

			txtReferences.setText(references);

		}

		/**
		 * Same conversion as the outer processTime, but it writes this task's own newtime and
		 * formattedTime fields.
		 */
		public String processTime(String rawtime)
		{
			try {
				newtime = rawtime.replace("T", " ");
				Date date;

				date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(newtime);
		
				// formatter for message date and time
				SimpleDateFormat timeFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm");
				formattedTime = timeFormatter.format(date.getTime());
			} catch (Exception e) {
				
			}
			return formattedTime;
		}
		
		@Override
		protected void onPreExecute() {
			try {

				// If the dialog cannot be created, the failure is only logged and progress stays
				// null, which the null check at the end of onPostExecute allows for.
				progress = new ProgressDialog(CurrentBidDetails.this.getActivity());
				progress.setMessage("Getting Bid Details...");
				progress.show();

			} catch (Exception ex) {
				Log.d("ERROR","tabBidDetails.onPreExecute: " + ex.getMessage());
			}

		}

		@Override
		protected String doInBackground(String... params) {

			// GetBidObject may return null if no fetch has succeeded yet. onPostExecute tests
			// mConnectionFailed before reading newobject, and the returned string is ignored.
			newobject=new JSONObject();
			try {
				newobject = GetBidObject();
			} catch (Exception e) {
				Log.d("ERROR","getBiddetailtask.doinbackground: " + e.getMessage());
			}
			return new String();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try
			{
				// On a failed fetch, the dialog is closed, a toast is shown and the early return
				// skips all field updates.
				if (mConnectionFailed) {
					progress.dismiss();
					Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
					return;
				} else {
					// A missing QuoteID throws into the catch. An empty one navigates back to the
					// tabs, but the lines below still run against this fragment's views.
					if (newobject.getString("QuoteID") == null || newobject.getString("QuoteID").equals("")) {
						backtobids();
					}

					// The server strings are joined directly, with no separator between bidID,
					// VerbalStatus and VerbalMiles.
					txtBidId.setText("Bid ID: " + bidID +
							   newobject.getString("VerbalStatus") + newobject.getString("VerbalMiles") + " | "
							 + newobject.getString("MilesOut") + " Miles from Pickup | Contact: " +
							 newobject.getString("Dispatcher"));

					txtOriginState.setText(newobject.getString("Origin"));

					txtPickupDeadline.setText(newobject.getString("ETAPickup"));
					txtPieces.setText(newobject.getString("Pieces"));
					txtWeight.setText(newobject.getString("Weight"));
					txtLength.setText(newobject.getString("DIMS"));

					txtReferences.setText(newobject.getString("CustomerRequests"));
					txtVehicle.setText(newobject.getString("Vehicle"));

					// Removes every " | " from VerbalMiles, then appends one, so "12 mi | " stays
					// "12 mi | ".
					txtMiles.setText(newobject.getString("VerbalMiles").replace(" | ", "") + " | ");

					// org.json getBoolean accepts a boolean or the strings "true" and "false"; any
					// other value throws into the catch.
					if (newobject.getBoolean("Stackable")) {
						txtStackable.setText("YES");
					} else {
						txtStackable.setText("NO");
					}
					if (newobject.getBoolean("Hazardous")) {
						txtHazardous.setText("YES");
					} else {
						txtHazardous.setText("NO");
					}
					if (newobject.getBoolean("DockHigh")) {
						txtDockHigh.setText("YES");
					} else {
						txtDockHigh.setText("NO");
					}

					txtDestState.setText(newobject.getString("Destination"));

					txtDestDeadline.setText(newobject.getString("ETADelivery"));

					// Status "0" (ACTIVE) or "3" counts as open and starts the ticker; any other
					// status shows "Closed".
					if (newobject.getString("Status").equals(BidStatusAnnotation.ACTIVE) || newobject.getString("Status").equals("3")) {
						if (countUpTimer != null) {
							// Cancelling the old timer first keeps only one timer writing to
							// txtActiveTime.
							countUpTimer.cancel();
						}

						// A fetch ending after onDestroyView starts no timer; nothing would cancel it.
						if (getView() != null) {
							createCountUpTimer(newobject.getString("Effective"));
						}
					} else {
						txtActiveTime.setText("Closed");
					}
				}

			}
			catch (Exception e) {
				// A missing or mistyped key stops the updates at that point, and fields set before
				// it keep their new values.
				Log.d(TAG, "onPostExecute: " + e.getMessage());
				Log.d(this.getClass().getSimpleName(), "onPostExecute: ERROR");
				e.printStackTrace();
			}

			// Closes the dialog on both the success path and the exception path.
			if (progress != null) {
				progress.dismiss();
			}

		}


	}

}
