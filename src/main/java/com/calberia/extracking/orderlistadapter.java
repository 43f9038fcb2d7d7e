/*
 * Feeds the current-orders ListView: each orderlistlayout row shows an order's id and PKID over
 * the background colour chosen when the rows were built.
 */
package com.calberia.extracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class orderlistadapter extends BaseAdapter {
	
	/**
	 * Static, so every instance shares it and the latest constructor call decides what all of them
	 * show.
	 */
	private static ArrayList<ListItemDetails> itemDetailsrrayList ;
	
	LayoutInflater layoutInflator;
	
	Context context;
	
	public orderlistadapter(ArrayList<ListItemDetails> orderdetails, Context mcontext)
	
	{
		itemDetailsrrayList = orderdetails;
		this.context = mcontext;
		
	}
	
	public int getCount() {
		return itemDetailsrrayList.size(); 
	}

	public Object getItem(int position) {
		return itemDetailsrrayList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row each time and has no catch, so any failure here reaches the ListView
	 * instead of being logged.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	
	{
		
		
		this.layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = layoutInflator.inflate(R.layout.orderlistlayout, parent, false);
		TextView orderid = (TextView)convertView.findViewById(R.id.mytext);
		TextView pkid = (TextView)convertView.findViewById(R.id.mydate);
		
		orderid.setText(itemDetailsrrayList.get(position).getOrderid());
		pkid.setText(itemDetailsrrayList.get(position).getPkid());
		
		
		convertView.setBackgroundColor(itemDetailsrrayList.get(position).getInBackgroundColor());
				
		return convertView;
		
	}
	
}
