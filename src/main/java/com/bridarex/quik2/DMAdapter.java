/*
 * Renders each message of one conversation as a chat bubble row. Messages sent by the logged-in
 * member use dm_my_row and all others use dm_your_row; that member's id is read once from the
 * "prefs" shared preferences when the adapter is built. Each row shows the text and a date built
 * from the DM's seconds value.
 */
package com.bridarex.quik2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class DMAdapter extends ArrayAdapter<DM> {
	private ArrayList<DM> items;
	private LayoutInflater inflater;
	Context context;
	String memberId = "";

	public DMAdapter(Context context, int resource, ArrayList<DM> objects) {
		super(context, resource, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = objects;
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		memberId = prefs.getString("member_id", "");
	}

	@Override
	public DM getItem(int i) {
		return super.getItem(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so a fresh row is inflated on every call; a recycled view
		// could carry the other of the two layouts.
		View v = null;
		
		DM dm = items.get(position);

		// The member id is "" when no "member_id" preference exists, and then every message takes
		// the dm_your_row branch.
		if (dm.getSenderId().equals(memberId)) {
			v = inflater.inflate(R.layout.dm_my_row, null);
		} else {
			v = inflater.inflate(R.layout.dm_your_row, null);			
		}
		
		if (dm != null) {
			TextView text = (TextView) v.findViewById(R.id.text);
			text.setText(dm.getText());
			TextView date = (TextView) v.findViewById(R.id.date);
			
			Calendar c = Calendar.getInstance();
		    // Widening to long before multiplying avoids int overflow: 1,700,000,000 seconds times
		    // 1000 is far above the int limit of 2,147,483,647.
		    c.setTimeInMillis(Long.valueOf(dm.getDate()) * 1000);
		    
		    // Calendar.MONTH is zero-based, so 1 is added; January (0) prints as 1. Fields are
		    // printed without zero padding.
		    date.setText(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
		}

		return v;
	}
}
