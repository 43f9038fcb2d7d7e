/*
 * Shows the full details and status history of one past order, chosen earlier and kept in shared
 * preferences, and offers a button back to the order list. onCreateView binds the text views and
 * the back button, then onActivityCreated checks login, reads the user and order ids and starts
 * getorderdetailtask. That task fetches the order record and its status record one after the other
 * on a background thread, keeping them in the fragment fields jObject and jStatusDetailsObject.
 * onPostExecute then fills the views from those two fields on the UI thread. onDestroyView cancels
 * the task and closes its dialog when the view goes away.
 */
package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class orderhistorydetails extends Fragment {

	Boolean isUserLoggedIn;
	
	/**
	 * All reads here (login state, ids, class) come from this one private preferences file, so the
	 * keys must match whatever screen wrote them.
	 */
	private static final String APP_SHARED_PREFS = "extracking_preferences";

    /**
     * Set by either fetch when the request itself fails; onPostExecute reads it only to choose
     * which error toast to show.
     */
    boolean mConnectionFailed = false;
	ArrayAdapter<String> adapter;
	ArrayList<String> orders;
	
	Button back;
	
	TextView txtOrderId, txtMiles, txtOriginName, txtOriginAddress, txtOriginState, txtPickupDeadline, txtPieces, txtWeight, txtLength, txtWidth,
	txtHeight, txtDestName, txtDestAddress, txtDestState, txtDestDeadline, txtOriginComments, txtDestComments, lblPay, txtPay, txtReferences, txtConfirmed, txtAtOrigin,
	txtPickedUp, txtAtDestination, txtDelivered, txtBOL, txtPOD;
	
	
	String newtime, formattedTime, userid;
	
	/**
	 * Order key placed in the order-detail URL.
	 */
	String prefpkid;
	/**
	 * Order number placed in the status URL; it is a different key from prefpkid, and each request
	 * needs its own.
	 */
	String prefOrderId;

	/**
	 * Written by the background fetches and read by onPostExecute; either stays null if its fetch
	 * never produced valid JSON, which makes onPostExecute fall into its error toast.
	 */
	JSONObject jObject,jStatusDetailsObject;

	getorderdetailtask newtask;

	SharedPreferences sharedPrefs;
	SharedPreferences.Editor editor;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();

		View view = inflater
				.inflate(R.layout.fragment_historyorderdetails, container, false);

		back = (Button) view.findViewById(R.id.btnback);
		
		// Read here rather than in onActivityCreated, because the pay check below runs before that
		// method.
		sharedPrefs = activity.getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);

		// initializing the textviews
		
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
		
		lblPay = (TextView) view.findViewById(R.id.lblPay);
		txtPay = (TextView) view.findViewById(R.id.txtPay);
		txtReferences = (TextView) view.findViewById(R.id.txtReferences);
		
		txtConfirmed = (TextView) view.findViewById(R.id.txtConfirmed);
		txtAtOrigin = (TextView) view.findViewById(R.id.txtAtOrigin);
		txtPickedUp = (TextView) view.findViewById(R.id.txtPickedUp);
		txtAtDestination = (TextView) view.findViewById(R.id.txtAtDestination);
		txtDelivered = (TextView) view.findViewById(R.id.txtDelivered);
		
		txtBOL = (TextView) view.findViewById(R.id.txtBOL);
		txtPOD = (TextView) view.findViewById(R.id.txtPOD);
		
		// pay is only shown for class "0"
		if(!sharedPrefs.getString("class_id", "").equals("0")){
			lblPay.setVisibility(TextView.INVISIBLE);
			txtPay.setVisibility(TextView.INVISIBLE);
		}
		//end of textview initialization

		View.OnClickListener btnlistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backtoorders();
			}

		};

		back.setOnClickListener(btnlistener);

		return view;
	}

	/**
	 * Runs after onCreateView, so every text view the task later writes to already exists when the
	 * task is started here.
	 */
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
				
		// shared preferences initialization
		sharedPrefs = activity.getSharedPreferences(APP_SHARED_PREFS, Activity.MODE_PRIVATE);
		
		// get the boolean value from the shared preferences where you stored
		// it
		isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
		
		// If the keys are missing, the defaults are the key names themselves, and that text then
		// goes into the request URLs.
		userid = sharedPrefs.getString("ex_id", "ex_id");
		prefpkid = sharedPrefs.getString("selected_pkid", "selected_pkid");
		prefOrderId = sharedPrefs.getString("selected_order", "");
		
		// A logged-out user is sent to login and no request is started.
		if(!isUserLoggedIn){
			Intent homeIntent = new Intent(activity, login.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(homeIntent);
	        activity.finish();
	        return;
		}

		orders = new ArrayList<String>();

		adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, orders);

		newtask = new getorderdetailtask();
		
		// Only one task per view: onDestroyView cancels this reference, and a later call replaces
		// it with a fresh task.
		newtask.execute();
				
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The request belongs to this view: it is stopped with its dialog here, and the next
		// onActivityCreated starts a new one.
		if(newtask != null){
			newtask.cancel(true);
			if(newtask.progress != null){
				newtask.progress.dismiss();
			}
		}
	}

	/**
	 * Turns a server time such as "yyyy-MM-ddTHH:mm:ss" into "MM-dd-yyyy HH:mm" by swapping the T
	 * for a space, parsing, and formatting again, so seconds are dropped. parse reads from the
	 * start of the text and can ignore what follows the seconds. A null argument throws inside the
	 * try and also ends as null.
	 */
	public String processTime(String datetime) {
		try {
			newtime = datetime.replace("T", " ");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date value = formatter.parse(newtime);

			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm");

			formattedTime = dateFormatter.format(value.getTime());
			return formattedTime;
		} catch (Exception e) {
			// unparseable or missing time (e.g. "null")
			return null;
		}
	}
	
	/**
	 * Swaps in a new list fragment in place of this one. Nothing is added to the back stack, so
	 * the system back button does not return to these details.
	 */
	public void backtoorders() {

		Fragment fragment = new orderhistoryfragment();

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, fragment)
				.commit();
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
	
	/**
	 * Runs on the background thread. If the reply does not parse, the method returns before it
	 * reads the call's own failure flag, and jObject keeps whatever it held before (null on a
	 * first run).
	 */
	public JSONObject getorderobject(){
		try {
				
			String urlString = "https://dev.tracking-api.example:225//ExTrackingOrderDetail/" + userid + "/" + prefpkid;
	        Apicall apicall = new Apicall();
	        // getOrders fills ordersStr and connectionFailed on the same Apicall object, so both
	        // are read only after this call returns.
	        apicall.getOrders(urlString);
	        jObject = new JSONObject(apicall.ordersStr);
	        
	        if(apicall.connectionFailed) {
                mConnectionFailed = true;
            }
	        
		} catch (JSONException e) {
			// a reply that is not JSON is an error, not a lost connection
		} catch (Exception e) {
			mConnectionFailed = true;

		}
		return jObject;
	}
    
    /**
     * Works the same way as getorderobject, but asks for the status times and BOL/POD of the order
     * number rather than the order key.
     */
    public JSONObject getStatusDetailsObject(){
    	try {
			
			String urlString = "https://dev.tracking-api.example:225/OrderStatus/" + userid + "/" + prefOrderId;
            Log.d("URL", "getStatusDetailsObject: " + urlString);
            Apicall apicall = new Apicall();
            apicall.getOrders(urlString);
            jStatusDetailsObject = new JSONObject(apicall.ordersStr);
            
            if(apicall.connectionFailed) {
                mConnectionFailed = true;
            }
            
        } catch (JSONException e) {
            // a reply that is not JSON is an error, not a lost connection
        } catch (Exception e) {
            mConnectionFailed = true;
        }
        return jStatusDetailsObject;
    }
    
    /**
     * Its String result is only the order JSON text, and onPostExecute never uses it; the views
     * are filled from the fragment's two JSON fields.
     */
    private class getorderdetailtask extends AsyncTask<String, Integer, String> {

		/**
		 * Stays null if the dialog could not be built; onPostExecute and onDestroyView both check
		 * for that before dismissing.
		 */
		ProgressDialog progress;
		JSONObject newobject, newstatusobject;
		
		protected void onPreExecute() {
			try {
				// getActivity can be null if the fragment is already detached; any such failure is
				// swallowed, so the fetch still runs, just without a dialog.
				progress = new ProgressDialog(getActivity());
                progress.setMessage("Getting Order Details...");
                progress.show();
			} catch (Exception e) {
				
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";

			try {
			// The two requests run one after the other, so the status fetch starts only after the
			// order fetch has finished or failed.
			newobject = getorderobject();
			newstatusobject = getStatusDetailsObject();
			// A null jObject throws here and is swallowed, which leaves response as "".
			response = jObject.toString();
			
				} catch (Exception e) {}	
			
			return response;
		}

		private String formatComments(String comments) {
			String formattedComment = "";
			if(comments != null){ //newline removal...
				formattedComment = comments.replace("\n", "").replace("\r", "");
			}
			
			return formattedComment;
		}//end formatComments

		/*
		 * Format Miles, References and Pay
		 * 	line one holds the distance and the pay, separated by "|", the pay after a ":"
		 * 	an optional second line holds the references. (String split will contain 2 values.)
		 * 	Note: if 2 lines are present, delim will be "\n"
		 */
		private void formatDistance(String distanceString) {
			String firstLine = "";
			String secondLine = "";
			String miles = "";
			String pay = "";
			String references = "";
			
			if(distanceString != null){
				//we only reach this point if the string is not null.
				String newlineDelim  = "\n";
				String pipeDelim  = "\\|";
				String colonDelim = ":";
				
				// The limit of 2 keeps any later newlines inside the references text.
				String[] lineSplit  = distanceString.split(newlineDelim, 2);
				if(null != lineSplit && lineSplit.length > 0){
					firstLine = lineSplit[0];
					Log.d(getClass().getName(), "formatDistance: lineSplit length: " + lineSplit.length);
				}
				if(null != lineSplit && lineSplit.length > 1){
					secondLine = lineSplit[1];
					Log.d(getClass().getName(), "formatDistance: lineSplit[1]: " + lineSplit[1]);
				}
				
				String[] pipeSplit = firstLine.split(pipeDelim);
				if(pipeSplit.length > 0 && pipeSplit != null){
					miles = pipeSplit[0];
				}
				if((pipeSplit.length > 1 && pipeSplit != null)){
					// A pay part with no colon gives a one-element array, so pay stays "".
					String[] colonSplit = pipeSplit[1].split(colonDelim);
					if(colonSplit.length > 1  && colonSplit != null){
						pay = colonSplit[1];
					}
				}
				references = secondLine;
				
				txtMiles.setText(miles);
				txtPay.setText(pay);
				txtReferences.setText(references);
			}
		}//end formatDistance


		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				
				
				//textview strings initialization here..
				String orderId, distance, originName, originAddress, originCity, originState, originZip, pickupDeadline,
				pieces, 
				weight, length, width, height, 
				destName, destAddress, destCity, destState, destZip, destDeadline,
				originComments, destComments;
				String confirmed, atOrigin, pickedUp, atDest, delivered, bol, pod;
				
				
				// Every getString throws if its key is absent, and the catch below shows a toast.
				// Views filled before the missing key keep their new values, and the ones after it
				// keep their old text.
				orderId = jObject.getString("OrderID");
				txtOrderId.setText(orderId);
				
				distance = jObject.getString("Distance");
				formatDistance(distance); //format distance, sets txtMiles, txtPay, and txtReferences all at once.
				
				originName = jObject.getString("OriginName");
				txtOriginName.setText(originName);
				originAddress = jObject.getString("OriginAddress");
				txtOriginAddress.setText(originAddress);
				
				originCity = jObject.getString("OriginCity");
				originState = jObject.getString("OriginState");
				originZip = jObject.getString("OriginZip");
				// City, state and zip are joined with single spaces into one line.
				txtOriginState.setText(originCity + " " + originState + " " + originZip);
				
				pickupDeadline = jObject.getString("PickupBy");
				// processTime returns null when the value is not a parseable time, so this view
				// may be given null.
				String formattedTime= processTime(pickupDeadline);
				txtPickupDeadline.setText(formattedTime);
				
				pieces = jObject.getString("Pieces");
				txtPieces.setText(pieces);
				weight = jObject.getString("Weight");
				txtWeight.setText(weight);
				length = jObject.getString("ParcelLength");
				txtLength.setText(length);
				width = jObject.getString("ParcelWidth");
				txtWidth.setText(width);
				height = jObject.getString("ParcelHeight");
				txtHeight.setText(height);
				destName = jObject.getString("DestName");
				txtDestName.setText(destName);
				destAddress = jObject.getString("DestAddress");
				txtDestAddress.setText(destAddress);
				
				destCity = jObject.getString("DestCity");
				destState = jObject.getString("DestState");
				destZip = jObject.getString("DestZip");
				txtDestState.setText(destCity + " " + destState + " " + destZip);
				
				destDeadline = jObject.getString("DeliverBy");
				formattedTime = processTime(destDeadline);
				txtDestDeadline.setText(formattedTime);
				
				// Comments are written only when present, so an empty value leaves the view with
				// the text it already had.
				if(jObject.getString("DestComments").length() > 0){
					destComments = jObject.getString("DestComments");
					txtDestComments.setText(destComments);
				}
				
				if(jObject.getString("OriginComments").length() > 0){
					originComments = jObject.getString("OriginComments");
					txtOriginComments.setText(originComments);
				}
				
				//status details
				confirmed = jStatusDetailsObject.getString("Confirmed");				
				atOrigin = jStatusDetailsObject.getString("AtOrigin");
				pickedUp = jStatusDetailsObject.getString("PickedUp");
				atDest = jStatusDetailsObject.getString("AtDestination");
				delivered = jStatusDetailsObject.getString("Delivered");
				
				confirmed = processTime(confirmed);
				atOrigin = processTime(atOrigin);
				pickedUp = processTime(pickedUp);
				atDest = processTime(atDest);
				delivered = processTime(delivered);
				
				// only the first missing status is cleared
				if(confirmed == null || confirmed.equals("null")){
					confirmed = "";
				}
				
				else if(atOrigin == null || atOrigin.equals("null")){
					atOrigin = "";
				}
				
				else if(pickedUp == null || pickedUp.equals("null")){
					pickedUp = "";
				}
				
				else if(atDest == null || atDest.equals("null")){
					atDest = "";
				}
				
				else if(delivered == null || delivered.equals("null")){
					delivered = "";
				}
				
				txtConfirmed.setText(confirmed);
				txtAtOrigin.setText(atOrigin);
				txtPickedUp.setText(pickedUp);
				txtAtDestination.setText(atDest);
				txtDelivered.setText(delivered);
				
				//BOL and POD.
				bol = jStatusDetailsObject.getString("BOL");
				pod = jStatusDetailsObject.getString("POD");
				// A JSON null arrives from getString as the text "null", so that is what is
				// checked and blanked.
				if(bol == null || bol.equals("null")){
					bol = "";
				}
				
				if(pod == null || pod.equals("null")){
					pod = "";
				}
				txtPOD.setText(pod);
				txtBOL.setText(bol);
				
				
			} catch (Exception e) {
				
				// The toast depends on whether any request in this run reported a connection
				// failure. Malformed JSON or a missing key gives the general "Error" toast
				// instead.
				if(mConnectionFailed){ //show a toast to alert user.
                	//connection to the api server failed.
                	Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT).show();
                }else{
                	Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                	//some error has occured
                }
			}
			
			// This runs after the toast as well as after success. If the dialog could not be
			// created in onPreExecute, progress is null here and there is nothing to dismiss.
			if(progress != null){
				progress.dismiss();
			}

		}

	}
	
}
