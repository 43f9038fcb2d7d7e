/*
 * Shows the current user's order history as a list that can be narrowed to a date range and opened
 * into a details screen. onCreateView starts getorderhistorytask. Its worker thread calls
 * getorderhistoryobject to fetch and parse the history. Its onPostExecute turns
 * historyTask.newarray into rows with GetSearchResults and shows them. The two date fields share
 * myCalendar and set dateFrom and dateTo. Search then runs getFilteredListTask, which filters the
 * fetched rows into filteredResultList and swaps the list's adapter. Tapping a row stores its
 * order id and PKID in shared preferences before orderhistorydetails replaces this fragment.
 */
package com.calberia.extracking;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class orderhistoryfragment extends Fragment {
	

	/**
	 * Assigned before the task runs; getorderhistoryobject, GetSearchResults and onDestroyView all
	 * reach the running fetch through this field, so it must point at the task whose results are
	 * being read.
	 */
	getorderhistorytask historyTask;
	SharedPreferences sharedPrefs;
	EditText edittextdatefrom;
	/**
	 * Shared by both date pickers: each dialog opens on myCalendar's current day and each pick
	 * overwrites it, so after choosing a start date the end picker opens on that same day.
	 */
	Calendar myCalendar = Calendar.getInstance();
	EditText edittextdateto;
	// A bound the user has not picked leaves that side of the range open.
	Date dateFrom = new Date(0);
	Date dateTo = new Date(Long.MAX_VALUE);
	/**
	 * Rebuilt from newresult on every Search, while newresult keeps the full fetched history, so a
	 * new range always starts again from all fetched rows.
	 */
	ArrayList<HistoryListItemDetails> filteredResultList;
	ArrayList<HistoryListItemDetails> newresult;
	Context context;
	/**
	 * Last array parsed from the API; a later request that fails keeps it, so
	 * getorderhistoryobject then returns the earlier contents, or null if no request ever
	 * succeeded.
	 */
	JSONArray jArray;
	String userid;
    private boolean isUserLoggedIn;
	SharedPreferences.Editor editor;
	orderhistorylistadapter adapter;
	ListView list;
	getorderhistorytask getlastorderhistory;
	HistoryListItemDetails item_details;
	private static final String APP_SHARED_PREFS = "extracking_preferences";
	
	
	
	
 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context = getActivity();
			View rootView = inflater.inflate(R.layout.fragment_orderhistory, container, false);
			super.onCreate(savedInstanceState);
			sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
			// With no stored id this is the literal "ex_id", which then becomes the last path
			// segment of the history URL.
			userid = sharedPrefs.getString("ex_id", "ex_id");
			
		
			
			 list=(ListView)rootView.findViewById(R.id.ordershistorylist);
			 
			 // Execute the getorderhistorytask to retrieve live data
	         try{   
				    // Set before execute so that getorderhistoryobject, running on the task's
				    // worker thread, can flag mConnectionFailed on this same task.
				    historyTask = new getorderhistorytask();
				    historyTask.execute();
					}
			    catch(Exception e){
			    	Toast toast = Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT);
					toast.show();
					Log.d("ERROR:","orderhistoryfragment.onCreateView: " + e.getMessage());}
			 
			 
			 
		        Button buttonSearch = (Button) rootView.findViewById(R.id.btnSearch);
		    	
		    	edittextdatefrom = (EditText)rootView.findViewById(R.id.datefrom);
		    	edittextdateto = (EditText)rootView.findViewById(R.id.dateto);
		    	
		    	// Copies the picked day into myCalendar; updateFromLabel then shows it and turns
		    	// it into dateFrom.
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
		        
		  // Same as the start listener, but updateToLabel turns the day into the end bound dateTo.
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
		        
		        // Each tap filters the already-fetched newresult and does not fetch again; before
		        // the history arrives newresult is null, the filter's catch fires and the list is
		        // set to an empty one.
		        buttonSearch.setOnClickListener(new View.OnClickListener() {
		    		
		    		public void onClick(View v) {
		    			
		    			getFilteredListTask filterTask = new getFilteredListTask();
		    			filterTask.execute();
		    			
		    	    	}
		    	} );
		        
		        	edittextdatefrom.setOnClickListener(new View.OnClickListener() {
		            
		            @Override
		            public void onClick(View arg0) {
		                new DatePickerDialog(context, datefromlistener, myCalendar
		                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
		                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		            }
		        });
		       
		        edittextdateto.setOnClickListener(new View.OnClickListener() {
		            
		            @Override
		            public void onClick(View arg0) {
		                new DatePickerDialog(context, datetolistener, myCalendar
		                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
		                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		            }
		        });
		        
		 
		 // Reads the order id and PKID back from the tapped row's mytext and mydate views, where
		 // the adapter put them, and stores them under selected_order and selected_pkid; the
		 // details fragment is swapped in even if storing failed.
		 list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  		  {
		 	 public void onItemClick(AdapterView<?> parent, View convertView, int position, long id)
	  			{
	  				Fragment historyDetailsFragment = new orderhistorydetails();
	  				
	  				try{
	  					TextView textOrderid = (TextView) convertView.findViewById(R.id.mytext);
	  				    TextView textPKID = (TextView) convertView.findViewById(R.id.mydate);
	  				     	
	  				    String valueid = textOrderid.getText().toString();
	  				    String valuepkid = textPKID.getText().toString();
	  				
	  				    sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
	  	       		    editor = sharedPrefs.edit();
	  	       		    editor.putString("selected_order", valueid );
	  	       		    editor.putString("selected_pkid", valuepkid );
	  	       		    // commit writes before returning, so both keys are saved before the
	  	       		    // transaction below is queued.
	  	       		    editor.commit();
	  				}catch(Exception e){
	  					Log.d("ERROR", "orderhistoryfragment.onItemClick: " + e.getMessage());
	  				}
	  				
	  				
	  				getFragmentManager()
	  				.beginTransaction()
	  				.replace(R.id.container, historyDetailsFragment )
	  				.commit();
	  				
	  			}
	  		  });
		   	
		    	
		 

		    	
		    	
		
		return rootView;
	 }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fetch belongs to this view: it is stopped with its dialog here, and the next
		// onCreateView starts a new one.
		historyTask.cancel(true);
		historyTask.progress.dismiss();
	}
	
	/**
	 * Builds filteredResultList from the deliverby dates in newresult that fall between dateFrom
	 * and dateTo, both included.
	 */
	private void updateListSearchDates(){
		try{
		// Made before the loop, so when newresult is still null the outer catch leaves an empty
		// list in place instead of the previous result.
		filteredResultList = new ArrayList<HistoryListItemDetails>();
		 for(int i=0; i < newresult.size(); i++)
	      {
			 try{
			 String dateTimeFromApiOrderHistory = newresult.get(i).getDeliverby();
			 // Expects timestamps like "2014-03-05T14:30:00"; a row that fails to parse is left
			 // out and the loop goes on.
			 DateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			 // Parsed in the device's default time zone, like the picked bounds; a pick shown as
			 // 03/05/14 keeps "2014-03-05T14:30:00" because it lies between 00:00:00.000 and
			 // 23:59:59.999 of that day.
			 Date orderHistoryDate = apiDateFormat.parse(dateTimeFromApiOrderHistory);
			 
			 // dateFrom holds the start and dateTo the end of the picked days, so orders on the
			 // boundary days are kept.
			 if(!orderHistoryDate.before(dateFrom) && !orderHistoryDate.after(dateTo)){
				 filteredResultList.add(newresult.get(i));
			 }
			 }
			 catch(Exception e){
				 Log.d("ERROR:","orderhistoryfragment.filterListFromCriteria: " + e.getMessage());
			 }
			 
	      }
		}
		catch(Exception e){
			Log.d("ERROR:","orderhistoryfragment.filterListFromCriteria: " + e.getMessage());
		}
		
		// Logs 0 when nothing matched or when the history was not loaded yet.
		Log.d("Size:","updateListSearchDates:  filteredResultsList.size = " + filteredResultList.size() );
	}
	
	
	/**
	 * The label is written before the time is cleared; MM/dd/yy has no time part, so the text is
	 * the same either way.
	 */
	private void updateFromLabel() {

        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edittextdatefrom.setText(sdf.format(myCalendar.getTime()));
        // The start of the picked day is stored as a Date snapshot, so later myCalendar changes
        // leave dateFrom alone.
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        dateFrom = myCalendar.getTime();
    }
	
	/**
	 * Also leaves myCalendar at 23:59:59.999, which the next picker ignores because it reads only
	 * year, month and day.
	 */
	private void updateToLabel() {

        String myFormat = "MM/dd/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        edittextdateto.setText(sdf.format(myCalendar.getTime()));
        // Same picked-date snapshot as dateFrom, taken at the end of the day for the upper bound.
        myCalendar.set(Calendar.HOUR_OF_DAY, 23);
        myCalendar.set(Calendar.MINUTE, 59);
        myCalendar.set(Calendar.SECOND, 59);
        myCalendar.set(Calendar.MILLISECOND, 999);
        dateTo = myCalendar.getTime();
    }
	
	/**
	 * <p>
	 * Fetches the order history of the current user from the API.
	 * This method should be called from a background thread as it
	 * blocks while waiting for the API response.
	 * </p>
	 * 
	 * @return JSONArray the order history, or the previously loaded array if the request fails.
	 */
	
	public JSONArray getorderhistoryobject(){
        
		try{
		    // The user id is the last path segment, so each user gets their own list.
		    String orderhistoryurl = "https://dev.parcel-service.example:225/ExTrackingOrderHistoryList/" + userid;
		    
		   
		    Apicall apicall = new Apicall();
		    apicall.getOrderHistory(orderhistoryurl);	   
			    
			// A reply that is not JSON skips the connectionFailed check below, keeps jArray as it
			// was and leaves mConnectionFailed false, so GetSearchResults later shows "Error"
			// rather than "Connection Unavailable".
			jArray = new JSONArray(apicall.orderHistoryStr);
			if(apicall.connectionFailed){
			// Uses historyTask, so this only holds when called from inside the task that historyTask points to.
			historyTask.mConnectionFailed=true;	
			}
				
			}
			
			
		    catch(JSONException e){
		    	// a reply that is not JSON is an error, not a lost connection
				}
		    catch(Exception e){
		    // Any other failure, such as the network call throwing, counts as a lost connection.
		    historyTask.mConnectionFailed=true;
				}
	 
		 return jArray;
		
	
	}
	
	
	
	   /**
     * Task for retrieving the order history from the API.
     */
    
    private class getorderhistorytask extends AsyncTask<String, Integer, String>{
    	
    	private orderhistoryfragment _activity;
    	ProgressDialog progress;
    	/**
    	 * Written on the worker thread in doInBackground and read on the UI thread by
    	 * GetSearchResults once onPostExecute runs.
    	 */
    	JSONArray newarray;
    	/**
    	 * Read by GetSearchResults only when building rows fails, to choose between the
    	 * "Connection Unavailable" and "Error" toasts.
    	 */
    	boolean mConnectionFailed = false;
    	
    	
    	
		@Override
		protected String doInBackground(String... params) {
			
			
			try{
				newarray = getorderhistoryobject();
				// A null array, left by a first request that failed, makes toString throw, and the
				// catch turns that into an empty result.
				return newarray.toString();
			}
			catch(Exception e){
				return new String();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog shows for the whole fetch
			// until onPostExecute or onDestroyView dismisses it.
			progress=new ProgressDialog(getActivity());
			progress.setMessage("Searching for Order History...");
			progress.show();
			 
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			// The outcome of doInBackground is ignored; rows are rebuilt from historyTask.newarray instead.
			newresult = GetSearchResults();			
		
			adapter=new orderhistorylistadapter(newresult,context);
			list.setAdapter(new orderhistorylistadapter(newresult, context));
			list.setClickable(true);
			list.setFocusable(true);
			list.setFocusableInTouchMode(true);
			progress.dismiss();
			
			
		
		}
    }
    
    /**
     * Builds one row per element of historyTask.newarray, keeping OrderID, PKID and DeliverBy.
     * Confirmed and PickupBy are read without being kept, so an element missing any of the five
     * keys throws; the loop stops, the rows built so far are returned and a toast is shown. A null
     * array takes the same path. It must run on the UI thread because of the toasts, which
     * onPostExecute ensures.
     */
    private ArrayList<HistoryListItemDetails> GetSearchResults(){
    	
		 ArrayList<HistoryListItemDetails> results = new ArrayList<HistoryListItemDetails>();

			try{
	
			   for(int i=0; i < historyTask.newarray.length(); i++)
		       {
					

			    	// A new object is made for each row, so this field only ever refers to the
			    	// last row built.
			    	item_details = new HistoryListItemDetails();
			    	
			        JSONObject entry = historyTask.newarray.getJSONObject(i);    
			        
			        String orderid = entry.getString("OrderID");
			        String pkid = entry.getString("PKID");
			        entry.getString("Confirmed");
			        entry.getString("PickupBy");
			     	String deliverby = entry.getString("DeliverBy");
			     	
			     	item_details.setOrderid(orderid);
			     	item_details.setPkid(pkid);
			     	item_details.setDeliverby(deliverby);
		
			      
			     	results.add(item_details);
			     		
		           
		       }

			}	
		       
			catch(Exception e){
				
				if(historyTask.mConnectionFailed){
					Toast toast = Toast.makeText(getActivity(), "Connection Unavailable", Toast.LENGTH_SHORT);
					toast.show();
				}
				else{
				Toast toast = Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT);
				toast.show();
				}
				Log.d("ERROR: ", "orderhistoryfragment.GetSearchResults: " + e.getMessage());
				}
			return results;
		    
	 }
	
    /**
     * Runs the date filter off the UI thread, then back on it points the list at a new adapter
     * over filteredResultList. It reads newresult, dateFrom and dateTo as they are when
     * doInBackground starts.
     */
    private class getFilteredListTask extends AsyncTask<String, Integer, String>{
    	
    	
		@Override
		protected String doInBackground(String... params) {
		updateListSearchDates();
			 
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			
			adapter=new orderhistorylistadapter(filteredResultList,context);
			list.setAdapter(new orderhistorylistadapter(filteredResultList, context));
			list.setClickable(true);
			list.setFocusable(true);
			list.setFocusableInTouchMode(true);
			
			
		
		}
    }
    
    
    
}
