/*
 * Builds the conversation-list rows. For each DM it shows the party who is not the logged-in
 * member: the recipient when that member sent it, otherwise the sender. Each row shows that
 * party's name, a department/position line, the message text and a Glide-loaded profile image.
 * Rows are recycled through convertView, and both branches set every view, so a reused row keeps
 * nothing from the DM it showed before.
 */
package com.bridarex.quik2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DMListAdapter extends ArrayAdapter<DM> {
	private ArrayList<DM> items;
	private LayoutInflater inflater;
	Context context;
	String memberId = "";

	public DMListAdapter(Context context, int resource, ArrayList<DM> objects) {
		super(context, resource, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = objects;
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Read once here; "" when no member id is stored, which sends every DM to the sender
		// branch.
		memberId = prefs.getString("member_id", "");
	}

	@Override
	public DM getItem(int i) {
		return super.getItem(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.dm_list_row, null);
		}

		DM dm = items.get(position);
		if (dm != null) {

			if (dm.getSenderId().equals(memberId)) {
				TextView name = (TextView) v.findViewById(R.id.name);
				name.setText(dm.getRecipientName());
				
				TextView info = (TextView) v.findViewById(R.id.info);
				// DM leaves department and position empty when the JSON lacks them. A slash
				// appears only when both are non-empty, e.g.
				// "Sales/Manager". Otherwise whichever one is non-empty is shown on its own.
				if (!dm.getRecipientDepartment().equals("") && !dm.getRecipientPosition().equals("")) {
					info.setText(dm.getRecipientDepartment() + "/" + dm.getRecipientPosition());					
				} else {
					info.setText(dm.getRecipientDepartment() + dm.getRecipientPosition());
				}

				TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(dm.getText());
				// Unread messages get the darker blue and read ones grey; DMListActivity flips
				// read and calls notifyDataSetChanged to repaint.
				if (!dm.isRead()) {
					text.setTextColor(Color.parseColor("#48628c"));
				} else {
					text.setTextColor(Color.parseColor("#a8a8a8"));
				}

				// profile image view
				ImageView thumbnail = (ImageView) v.findViewById(R.id.profile);

				// Glide's into() on a recycled ImageView replaces any earlier request for that
				// view, so an older load does not land in this row.
				GlideApp.with(context).load(dm.getRecipientProfileUrl())
				.into(thumbnail);	
			} else {
				TextView name = (TextView) v.findViewById(R.id.name);
				name.setText(dm.getSenderName());
				
				TextView info = (TextView) v.findViewById(R.id.info);
				// Same slash rule as the recipient branch, applied to the sender's department and
				// position.
				if (!dm.getSenderDepartment().equals("") && !dm.getSenderPosition().equals("")) {
					info.setText(dm.getSenderDepartment() + "/" + dm.getSenderPosition());	
				} else {
					info.setText(dm.getSenderDepartment() + dm.getSenderPosition());
				}

				TextView text = (TextView) v.findViewById(R.id.text);
				text.setText(dm.getText());
				if (!dm.isRead()) {
					text.setTextColor(Color.parseColor("#48628c"));
				} else {
					text.setTextColor(Color.parseColor("#a8a8a8"));
				}

				// profile image view
				ImageView thumbnail = (ImageView) v.findViewById(R.id.profile);

				GlideApp.with(context).load(dm.getSenderProfileUrl())
				.into(thumbnail);
			}
		}
		
		return v;
	}
}
