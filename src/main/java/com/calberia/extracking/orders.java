/*
 * Shows the logged-in user's current orders. ordersfragment reads the login flag and user id from
 * the project's shared preferences and sends users who are not logged in to the login screen.
 * Otherwise it runs getorderstask, which fetches the orders, turns them into coloured rows on the
 * worker thread and gives them to orderlistadapter on the UI thread. onCreateView only inflates
 * the layout; the list is found and wired later in onActivityCreated, once the activity's views
 * exist. Tapping a row with a numeric PKID saves the order and PKID and opens
 * orderdetailsfragment.
 */
package com.calberia.extracking;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import com.calberia.extracking.api.Apicall;
import com.calberia.extracking.api.ProjectEnvironment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate only calls super and sets no layout; the work happens in the nested fragment.
 */
public class orders extends Activity{
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
	}


	
	/**
	 * Static, so it can be created without an orders instance, as ordertabs does with new
	 * orders.ordersfragment().
	 */
	public static class ordersfragment extends Fragment
	{
		

		/**
		 * Read by GetSearchResults to reach the array the running task parsed, so it must be set
		 * before the task runs.
		 */
		getorderstask ordersTask;
		SharedPreferences sharedPrefs;
		JSONArray jArray;
		String userid;
		private boolean isUserLoggedIn;
		SharedPreferences.Editor editor;
		orderlistadapter adapter;
		ListView list;
		ListItemDetails item_details;
		private static final String APP_SHARED_PREFS = "extracking_preferences";
		private String orderselected;
		Context context;
		
		/**
		 * Runs after onCreateView, once the host activity's views exist, so the list is looked up
		 * through getActivity().
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);

	        
	        context = getActivity();
	        
	     // Permit network access on the main thread
		     if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) 
		     {
		         StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		         StrictMode.setThreadPolicy(policy);
		     }
	        
		     try
			    {
			    	
		    	 	// If reading preferences throws, isUserLoggedIn stays false and the user is
		    	 	// sent to login below.
		    	 	sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
				    isUserLoggedIn = sharedPrefs.getBoolean("userLoggedInState", false);
				    Log.d(this.getClass().getSimpleName(), "is logged in:" + isUserLoggedIn);
				    userid = sharedPrefs.getString("ex_id", "ex_id");
				    list=(ListView)this.getActivity().findViewById(R.id.orderslist);
			}
			catch(Exception e){
				Toast toast = Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT);
				toast.show();
			}
			if(!isUserLoggedIn)
		    {
				Intent intent = new Intent(getActivity(), login.class );
		    	//prevent user from navigating back to this activity	    	
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);               
		    	
		    	startActivity(intent);
		    			    	
		 		// The fetch below does not start for a finishing activity.
		 		getActivity().finish();
		 		return;
		    }
			
			try{   
			    // Assigned before execute because GetSearchResults, called inside the task, reads
			    // ordersTask.newarray.
			    ordersTask = new getorderstask();
			    ordersTask.execute();
				}
		    catch(Exception e){
		    	
			}
			
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  		  {
	  			// pkValue starts empty, so if reading the row throws, the check below keeps the
	  			// current screen.
	  			public void onItemClick(AdapterView<?> parent, View convertView, int position, long id)
	  			{
	  				Fragment orderdetailsfragment = new orderdetailsfragment();
	  				String pkValue = new String();
	  				try{
	  					TextView textOrderid = (TextView) convertView.findViewById(R.id.mytext);
	  				    TextView textPKID = (TextView) convertView.findViewById(R.id.mydate);
	  				    
	  				    pkValue = textPKID.getText().toString();

	  				    String valueid = textOrderid.getText().toString();
	  				    String valuepkid = textPKID.getText().toString();
	  				
	  	         	    sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
	  		          	editor = sharedPrefs.edit();
	  	       		    editor.putString("selected_order", valueid );
	  	       		    editor.putString("selected_pkid", valuepkid );
	  	       		    editor.commit();
	  	         	}catch(Exception e){
	  				}
	  				
	  				// Opens details only for a non-empty numeric PKID.
	  				if(!TextUtils.isEmpty(pkValue) && TextUtils.isDigitsOnly(pkValue)){
	  				getFragmentManager()
	  				.beginTransaction()
	  				.replace(R.id.container, orderdetailsfragment )
	  				.commit();
	  				}
	  				
	  			}
	  		  });
			

		}

	     
	  	   /**
	  	    * Only inflates fragment_orders and reads the user id; the fetch and list wiring wait
	  	    * for onActivityCreated.
	  	    */
	  	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
	  		   context = getActivity();
	  		 
			
			View rootView = inflater.inflate(R.layout.fragment_orders, container, false);
			super.onCreate(savedInstanceState);
			sharedPrefs = ProjectEnvironment.getProjectEnvironment().getSharedPreferences();
			userid = sharedPrefs.getString("ex_id", "ex_id");
			
			
			
			
			
			
			return rootView;
		 }
	  	   
	    /**
	     * Retrieve the order array object from the query of the API.
	     * 
	     */
	  	   
	    public JSONArray getorderarray(){                  
	    	
		    Log.d(getTag(), "getorderarray: jArray:" + jArray.toString());
		
		    return jArray;                                           
		    
		}
	    
	   /**
	     * Task for retrieving the current orders from the API.
	     */
	    
	    private class getorderstask extends AsyncTask<String, Integer, String>{
	    	
	    	private ordersfragment _activity;
	    	ProgressDialog progress;
	    	/**
	    	 * Both written and read on the worker thread: doInBackground parses into it, then
	    	 * GetSearchResults reads it through ordersTask.
	    	 */
	    	JSONArray newarray;
	    	ArrayList<ListItemDetails> newresult;
			
			@Override
			protected void onPreExecute() {
				progress=new ProgressDialog(getActivity());
				progress.setMessage("Searching for Orders...");
				progress.show();
				 
			}
			@Override
			protected String doInBackground(String... params) {
				
				// The user id becomes the last path segment; with no stored id this is the literal
				// "ex_id".
				String orderurl = "https://dev.parcel-service.example:225/ExTrackingOrderList/" + userid;
			
				Apicall apicall = new Apicall();
				apicall.getOrders(orderurl);
			
				try 
				{
					// A reply that does not parse leaves newarray null; GetSearchResults then
					// throws on it, logs and returns an empty list, so the screen shows no orders
					// and no toast.
					newarray = new JSONArray(apicall.ordersStr);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				// Rows are built here on the worker thread, so nothing in GetSearchResults may
				// touch views.
				newresult = GetSearchResults();
				
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				
				super.onPostExecute(result);
				// Adapter errors are swallowed so the dialog below is still dismissed.
				try{
					adapter=new orderlistadapter(newresult,context);
					list.setAdapter(new orderlistadapter(newresult, context));
					list.setClickable(true);
					list.setFocusable(true);
					list.setFocusableInTouchMode(true);
				}
				catch(Exception e){
					
				}
				
				if(progress!= null)
					progress.dismiss();
			
			}
	    }
	    
	    /**
	     * Turns ordersTask.newarray into row items, colouring confirmed orders green and those whose
	     * Confirmed is the string "null" gray.
	     */
	    private ArrayList<ListItemDetails> GetSearchResults(){
	    	
			 ArrayList<ListItemDetails> results = new ArrayList<ListItemDetails>();

			
			   try{
		
				   for(int i=0; i < ordersTask.newarray.length(); i++)
			       {
						
				    	item_details = new ListItemDetails();
				    	
				        JSONObject entry = ordersTask.newarray.getJSONObject(i);    
				        
				        String orderid = entry.getString("OrderID");
				        String pkid = entry.getString("PKID");
				        String confirmed = entry.getString("Confirmed");
				     	
				     	// Green is the default; only the exact text "null", which Android's
				     	// org.json getString gives for a JSON null, turns a row gray, while an
				     	// empty string or any other value stays green.
				     	item_details.setInBackgroundColor(Color.GREEN);
				     	if ("null".equals(confirmed)){
				     		item_details.setInBackgroundColor(Color.GRAY);
				     	}
				     	item_details.setOrderid(orderid);
				     	item_details.setPkid(pkid);
			
				      
				     	results.add(item_details);
				     		
			           
			       }
				   
				  
	
				}	
			       
				catch(Exception e){
					// A bad element stops the loop, but the rows built before it are still
					// returned.
					Log.d(getTag(), "GetSearchResults: " + e.getMessage());
					e.printStackTrace();
					}
				return results;
			    
		 }
		
		
	}
}
