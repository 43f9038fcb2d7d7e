/*
 * Builds the order details screen by switching the host activity's action bar to tab navigation
 * with two tabs, each tied through a TabListener to its own child fragment. Tabs already on the
 * bar are removed before these two are added, so opening the screen again still leaves exactly
 * two.
 */
package com.calberia.extracking;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class orderdetailsfragment extends Fragment {
	
	Fragment fragmentTab1 = new taborderdetails();
	Fragment fragmentTab2 = new taborderupdates();
	
	ActionBar.Tab Tab1;
	ActionBar.Tab Tab2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_orderdetails,
				container, false);
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActivity().getActionBar();
		
		actionBar.setTitle("Order Details");
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		Tab1 = actionBar.newTab().setText("Tab1");
		Tab2 = actionBar.newTab().setText("Tab2");

		Tab1.setTabListener(new TabListener(fragmentTab1));
		Tab2.setTabListener(new TabListener(fragmentTab2));

		// These labels replace the placeholder text given when the tabs were created.
		Tab1.setText("Order Details");
		Tab2.setText("Order Updates");
		
		//Remove old tabs (if any)
		actionBar.removeAllTabs();
		
		actionBar.addTab(Tab1);
		actionBar.addTab(Tab2);

		return rootView;
	}

}
