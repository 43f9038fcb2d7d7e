/*
 * Backs a list view of settlement detail rows from a list of items given at construction. For each
 * position, getView inflates a settlementdetailslistlayout row and copies the item's order ID,
 * origin, destination and pay amount into its four text views.
 */
package com.calberia.extracking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class settlementdetailslistadapter extends BaseAdapter {
    Context context;
    private ArrayList<SettlementDetailsListItemDetails> itemDetailsrrayList;

    LayoutInflater layoutInflator;


    public settlementdetailslistadapter(ArrayList<SettlementDetailsListItemDetails> l, Context ctx) {
        // The list is kept by reference, so later changes to the caller's list show in getCount
        // and getView once notifyDataSetChanged is called.
        itemDetailsrrayList = l;
        context = ctx;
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
        // The position doubles as the row ID, so IDs shift when items are inserted or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try{
            layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated on every call and convertView is replaced, not reused.
            convertView = layoutInflator.inflate(R.layout.settlementdetailslistlayout, parent, false);
            TextView ordersID = (TextView) convertView.findViewById(R.id.orderid);
            TextView originC = (TextView) convertView.findViewById(R.id.origin);
            TextView destinationC = (TextView) convertView.findViewById(R.id.destination);
            TextView PayAmount = (TextView) convertView.findViewById(R.id.payamount);

            ordersID.setText(itemDetailsrrayList.get(position).getOrderId());
            originC.setText(itemDetailsrrayList.get(position).getOrigin());
            destinationC.setText(itemDetailsrrayList.get(position).getDestination());
            PayAmount.setText(itemDetailsrrayList.get(position).getPayAmount());



            return convertView;
        }catch(Exception e){
            // Any failure, such as a missing view ID, is only logged, and null is returned instead
            // of a row.
            Log.d("ERROR:", "settlementslistadapter.getView: " + e.getMessage());
        }
        return null;



    }
}
