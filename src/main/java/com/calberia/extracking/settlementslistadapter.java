/*
 * Backs a list view of settlement batches from a list of items given at construction. For each
 * position, getView inflates a settlementslistlayout row and shows the batch ID and begin date as
 * stored. It converts the end date from its timestamp form into a short month/day/year string and
 * tints the row with the item's background color.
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

public class settlementslistadapter extends BaseAdapter {
    Context context;
    private ArrayList<SettlementsListItemDetails> itemDetailsrrayList;

    LayoutInflater layoutInflator;


    public settlementslistadapter(ArrayList<SettlementsListItemDetails> l, Context ctx) {
        // Kept by reference, not copied, so the adapter sees the caller's later edits to this
        // list.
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
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try{
            layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on each call; attachToRoot is false so the list view adds the
            // row itself.
            convertView = layoutInflator.inflate(R.layout.settlementslistlayout, parent, false);
            TextView batchID = (TextView) convertView.findViewById(R.id.mytext);
            TextView beginDate = (TextView) convertView.findViewById(R.id.mydate);
            TextView endDate = (TextView) convertView.findViewById(R.id.endDate);

            batchID.setText(itemDetailsrrayList.get(position).getBatchID());
            beginDate.setText(itemDetailsrrayList.get(position).getBeginDate());

            String endDt = itemDetailsrrayList.get(position).getEndDate();
            // The end date must match this pattern exactly, e.g. "2021-03-05T14:30:00" is shown as
            // "03/05/21"; a null or mismatched string throws and the row shows no end date.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
            Date enDate = formatter.parse(endDt);
            SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd/yy",Locale.ENGLISH);

            endDate.setText(newFormat.format(enDate));

            // Runs after the end-date parse, so a row whose end date fails to parse also keeps the
            // layout's default background.
            convertView.setBackgroundColor(itemDetailsrrayList.get(position).getInBackgroundColor());

            return convertView;
        }catch(Exception e){
            Log.d("ERROR:", "settlementslistadapter.getView: " + e.getMessage());
        }
        // Reached only after an exception. If inflation succeeded, this is the new, partly filled
        // row; otherwise it is the view the list passed in, which may be null.
        return convertView;



    }
}
