/*
 * Renders each Noti as a notification_row: its text, a date built from a seconds timestamp, an
 * arrow shown only for types "1" and "2", and a tinted background while unread. The adapter keeps
 * its own reference to the list it is given, and getItem and getView read from that list.
 */
package com.bridarex.quik2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class NotificationAdapter extends ArrayAdapter<Noti>{
	Context context;
    private LayoutInflater inflater;
    private ArrayList<Noti> items;
    
    /**
     * textViewResourceId only goes to super; getView inflates notification_row itself.
     */
    public NotificationAdapter(Context context, int textViewResourceId, ArrayList<Noti> objects) {
    	super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = objects;
		this.context = context;
	}
    
	@Override
	public Noti getItem(int position) {
		return items.get(position);
	}
   
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	View v = convertView;	  
        // A recycled row is reused as is, so every field below must be set again on each call.
        if(v == null) {
            v = inflater.inflate(R.layout.notification_row, null);
        }
        
        Noti n = items.get(position);
        
        if(n != null) {
	        TextView text = (TextView)v.findViewById(R.id.text);	        
	        text.setText(n.getText());
	        
	        TextView date = (TextView)v.findViewById(R.id.date); 
			Calendar cal = Calendar.getInstance();
			// getDate holds seconds as a string and is multiplied to milliseconds, so "60" becomes
			// 60000. A non-numeric value throws NumberFormatException.
			cal.setTimeInMillis(Long.valueOf(n.getDate()) * 1000);
			// Fields are not zero-padded, so 9:05 on March 7 shows as "-3-7 9:5" after the year.
			date.setText(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + " "
					+ cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
	        
	        ImageView arrow = (ImageView)v.findViewById(R.id.arrow);
	        // Types "1" and "2" are the only ones NotificationsActivity opens on tap.
	        if(n.getType().equals("1") || n.getType().equals("2")) {
	        	arrow.setVisibility(View.VISIBLE);
	        } else {
	        	arrow.setVisibility(View.INVISIBLE);
	        }
	        
	        // The else branch must clear the tint, or a recycled row from an unread item would
	        // stay tinted.
	        if(n.isRead() == false) {
	        	v.setBackgroundColor(Color.rgb(248, 250, 252));
	        } else {
	        	v.setBackground(null);
	        }
        }
        
        return v;
	}
}
