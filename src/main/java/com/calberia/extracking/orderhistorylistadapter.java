/*
 * Feeds the history ListView: each orderlistlayout row shows the order id, the PKID and the
 * DeliverBy time turned from "yyyy-MM-dd'T'HH:mm:ss" into MM/dd/yy, drawn over the item's
 * background colour.
 */
package com.calberia.extracking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class orderhistorylistadapter extends BaseAdapter {
	
	/**
	 * Static, so it is shared by all instances: building a new adapter points every existing one
	 * at the new list.
	 */
	private static ArrayList<HistoryListItemDetails> itemDetailsrrayList ;
	
	LayoutInflater layoutInflator;
	
	Context context;
	
	public orderhistorylistadapter(ArrayList<HistoryListItemDetails> orderdetails, Context mcontext)
	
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
	 * Inflates a new row on each call instead of reusing convertView; "2014-03-05T14:30:00" shows
	 * as "03/05/14". The colour is set after the date parse, so a null or unparsable DeliverBy
	 * leaves the row with id and PKID but no colour.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	
	{
		
		try{
		this.layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = layoutInflator.inflate(R.layout.orderlistlayout, parent, false);
		TextView orderid = (TextView)convertView.findViewById(R.id.mytext);
		TextView pkid = (TextView)convertView.findViewById(R.id.mydate);
		TextView deliverBy = (TextView)convertView.findViewById(R.id.deliverBy);
		
		orderid.setText(itemDetailsrrayList.get(position).getOrderid());
		pkid.setText(itemDetailsrrayList.get(position).getPkid());
	 	
		String dateTimeFromApiOrderHistory = itemDetailsrrayList.get(position).getDeliverby();
		DateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		 Date orderHistoryDate = apiDateFormat.parse(dateTimeFromApiOrderHistory);
		 DateFormat displayDateFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH); 
		 String orderTimeToDisplay = displayDateFormat.format(orderHistoryDate);
		    
		 deliverBy.setText(orderTimeToDisplay);
		
		
		convertView.setBackgroundColor(itemDetailsrrayList.get(position).getInBackgroundColor());
		}
		catch(Exception e){
			Log.d("ERROR:","orderhistorylistadapter.getView: " + e.getMessage());
			// On a parse or other failure the row is returned as far as it was filled in.
			return convertView;
		}
				
		return convertView;
		
	}
	
}
