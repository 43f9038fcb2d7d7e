/*
 * Adapts a list of ListItemDetails to list rows. For each position it inflates the listlayout row
 * and fills the name, image, date and background colour from the item at that position.
 */
package com.calberia.extracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {

    /**
     * Static, so constructing another adapter replaces the list that every existing instance
     * reads.
     */
    private static ArrayList<ListItemDetails> itemDetailsrrayList;
    Context context;

    LayoutInflater layoutInflator;

    public CustomListAdapter(ArrayList<ListItemDetails> itemDetails, Context context){
        itemDetailsrrayList = itemDetails;
        this.context = context;
    }

    public int getCount() {
        return itemDetailsrrayList.size();
    }

    public Object getItem(int position) {
        return itemDetailsrrayList.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so an id names whatever item currently sits at that index.
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        layoutInflator =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The passed convertView is replaced by a freshly inflated row on each call.
        convertView = layoutInflator.inflate(R.layout.listlayout,parent,false);

        TextView txtName = (TextView) convertView.findViewById(R.id.mytext);
        ImageView imageView = (ImageView)convertView.findViewById(R.id.myimage);
        TextView txtdate = (TextView) convertView.findViewById(R.id.mydate);

        txtName.setText(itemDetailsrrayList.get(position).getName());
        imageView.setImageResource(itemDetailsrrayList.get(position).getImage());
        txtdate.setText(itemDetailsrrayList.get(position).getDate());
        // The background colour comes from each item, so rows can be coloured one by one.
        convertView.setBackgroundColor(itemDetailsrrayList.get(position).getInBackgroundColor());


        return convertView;
    }


}
