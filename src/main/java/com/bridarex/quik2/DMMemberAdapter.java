/*
 * Renders Person rows from the person_row layout for picking a member, showing name, department,
 * position and a Glide-loaded profile image, with the call button hidden. Rows are recycled
 * through convertView, and every view is set again on each bind.
 */
package com.bridarex.quik2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DMMemberAdapter extends ArrayAdapter<Person>{
	private ArrayList<Person> items;
	private LayoutInflater inflater;
	Context context;
	
	public DMMemberAdapter(Context context, int resource, ArrayList<Person> objects) {
		super(context, resource, objects);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = objects;
		this.context = context;
	}
	
	@Override
	public Person getItem(int i) {
		// Reads from the same list that was handed to the superclass, so it returns the same
		// Person that ArrayAdapter would.
		return items.get(i);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (v == null) {
			v = inflater.inflate(R.layout.person_row, null);
		}
		
		Person person = items.get(position);
		if (person != null) {
			
			// name text view
			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(person.getName());
			
			// department text view
			TextView department = (TextView) v.findViewById(R.id.department);
			department.setText(person.getDepartment());
			
			// position text view
			TextView positionText = (TextView) v.findViewById(R.id.position);
			positionText.setText(person.getPosition());
			
			// profile image view
			ImageView thumbnail = (ImageView) v.findViewById(R.id.profile);

			GlideApp.with(context).load(person.getProfile())
			.into(thumbnail);	
			
			// call button is hidden in this list
			ImageButton call = (ImageButton) v.findViewById(R.id.call);			
			// INVISIBLE keeps the button's space in the layout, so the other views stay where they
			// are. It is set on every bind because recycled rows come from the same layout.
			call.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}
}
