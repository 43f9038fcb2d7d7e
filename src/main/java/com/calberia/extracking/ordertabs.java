/*
 * Fills the action bar with order tabs chosen by the stored class_id: "0" and "999" get Current
 * and History, and any other value, including a missing one read as "", gets only Current.
 * Selecting a tab replaces the container with the current-orders or history fragment through the
 * transaction the action bar passes in; unselecting and reselecting do nothing.
 */
package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ordertabs extends Fragment {
	
	private static final String APP_SHARED_PREFS = "extracking_preferences";
	private SharedPreferences sharedPrefs;
	private String classId = new String();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
        View rootView = inflater.inflate(R.layout.fragment_ordertabs, container, false);
        super.onCreate(savedInstanceState);

        sharedPrefs = getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
    	
        classId = sharedPrefs.getString("class_id", "");
    	
		
		// Get the ActionBar here to configure the way it behaves.
		final ActionBar ab = getActivity().getActionBar();
		if (ab != null) {
			// Cleared first, so building this view again does not pile up duplicate tabs.
			ab.removeAllTabs();
		}
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				
				try{
					// Positions follow the order tabs were added in, so 0 is always Current and 1
					// exists only for classes 0 and 999.
					if(tab.getPosition() == 0){ 
						//current orders tab selected
						ft.replace(R.id.container, new orders.ordersfragment() );  
	
	
					}else if(tab.getPosition() == 1){  
						//order history tab selected
						ft.replace(R.id.container, new orderhistoryfragment() );  
	
					}
				}catch(Exception e)
				{
					Log.d("ERROR: orders.java", "onTabSelected: " + e.getMessage()); 
				}

			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction ft) {

			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction ft) {

			}
		};

		// create tabs based on class id of user
		if(classId.equals("0") || classId.equals("999")){
			for (int i = 0; i < 2; i++) {
	
				String title = "";
	
				if(i == 0)
					title = "Current";
				else if(i == 1)
					title = "History";
	
	
				ab.addTab(ab.newTab().setText(title)
						.setTabListener(tabListener));
	
			}
	    }else{
			// other classes only get the current orders tab
			ab.addTab(ab.newTab().setText("Current")
					.setTabListener(tabListener));
	    }
		
		
		return rootView;
	}

 


}
