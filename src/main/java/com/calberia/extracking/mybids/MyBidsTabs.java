/*
 * Builds the My Bids screen by turning the hosting activity's action bar into a two-tab bar. A
 * shared tab listener swaps either the current-bids list or the bid-history list into the
 * container view. The tabs are rebuilt each time this fragment's view is created.
 */
package com.calberia.extracking.mybids;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calberia.extracking.R;
import com.calberia.extracking.mybids.current.MyCurrentBidsList;
import com.calberia.extracking.mybids.history.MyBidHistoryListFragment;

public class MyBidsTabs extends Fragment {

	private SharedPreferences sharedPrefs;
    private static final String APP_SHARED_PREFS = "extracking_preferences";
    private String classId = new String();

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.fragment_mybidstabs, container, false);

		super.onCreate(savedInstanceState);

        sharedPrefs = this.getActivity().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        classId = sharedPrefs.getString("class_id", "");

		ActionBar bar = getActivity().getActionBar();
		// With no action bar, the plain layout is returned and no tabs or list fragment are set
		// up.
		if (bar == null) {
			return rootView;
		}
		// Tabs are re-added on every view creation, for example when the bid details screen
		// navigates back with a new MyBidsTabs, so old tabs are cleared first to avoid duplicates.
		bar.removeAllTabs();

		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setTitle("My Bids");
		TabListener tabListener = new TabListener() {

			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
                try {
                    // Position 0 shows current bids and position 1 shows history; any other
                    // position leaves the container unchanged.
                    if(tab.getPosition() == 0){
                        ft.replace(R.id.container, new MyCurrentBidsList.MyCurrentBidsListFragment());
                    }else if (tab.getPosition() == 1) {
                        ft.replace(R.id.container, new MyBidHistoryListFragment());
                    }
                }catch (Exception ex){
                    Log.d("ERROR: orders.java", "onTabSelected: " + ex.getMessage());
                }
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
		};
		// The loop order sets each tab's position, which must match the positions tested in
		// onTabSelected. Adding the first tab to an empty bar selects it, which loads the
		// current-bids list.
		for (int i = 0; i < 2; i++) {
			String title="";
			if (i == 0) {
				title = "Currently Available";		
			}else if(i==1){
				title = "Bid History";
			}
			bar.addTab(bar.newTab().setText(title).setTabListener(tabListener));
		}
		
		
		return rootView;

	}

}
