/*
 * Binds each Person in the list to a row inflated from person_row. It fills name, department and
 * position, loads the profile image through GlideApp, and sets up a call button whose behaviour
 * depends on how many numbers the person has: several open a chooser dialog, one dials directly,
 * and none hides the button. The list passed in is kept as items. It is read when a row is bound
 * and read again, by position, when a button is tapped.
 */
package com.bridarex.quik2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PersonAdapter extends ArrayAdapter<Person> {
	private LayoutInflater inflater;
	private ArrayList<Person> items;

	Context context;

	public PersonAdapter(Context context, int textViewResourceId,
			ArrayList<Person> items) {
		super(context, textViewResourceId, items);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;

		this.context = context;
	}

	@Override
	public Person getItem(int position) {
		// Reads the same list object that was handed to super, so positions agree with the
		// adapter's count.
		return this.items.get(position);
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		if (view == null) {
			// A new row is inflated only when no recycled view is offered; otherwise an old row is
			// rebound, so every field below has to be reset on each call.
			view = inflater.inflate(R.layout.person_row, null);
		}

		final Person p = items.get(pos);

		if (p != null) {
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(p.getName());

			TextView department = (TextView) view
					.findViewById(R.id.department);
			department.setText(p.getDepartment());

			TextView position = (TextView) view.findViewById(R.id.position);
			position.setText(p.getPosition());

			ImageView imageView = (ImageView) view.findViewById(R.id.profile);

			GlideApp.with(context).load(p.getProfile()).into(imageView);

			ImageButton call = (ImageButton) view.findViewById(R.id.call);
			// Keeps the button from taking focus, so that tapping elsewhere on the row still
			// reaches the list's item click handler.
			call.setFocusable(false);
			if (p.getNumbers().size() > 1) {
				call.setVisibility(View.VISIBLE);
				call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies the numbers into an array because setItems takes an array; the
						// dialog's which index then maps straight back into getNumbers().
						String[] numbers = new String[items.get(pos).getNumbers().size()];

						for (int i = 0; i < items.get(pos).getNumbers().size(); i++) {
							numbers[i] = items.get(pos).getNumbers().get(i);
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setItems(numbers,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// ACTION_DIAL only opens the dialer with the number filled
										// in; the user still has to place the call.
										Intent callIntent = new Intent(
												Intent.ACTION_DIAL,
												Uri.parse("tel:"
														+ items.get(pos)
																.getNumbers()
																.get(which)));
										context.startActivity(callIntent);
									}
								});
						// The Close button's handler is empty because the dialog dismisses itself
						// when the button is pressed.
						builder.setPositiveButton(R.string.close,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
					}
				});
			} else if (p.getNumbers().size() == 1) {
				call.setVisibility(View.VISIBLE);
				call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + items.get(pos).getNumbers().get(0)));
						context.startActivity(callIntent);
					}
				});
			} else {
				// A recycled row may still carry a listener from an earlier person; hiding the
				// button means it cannot be tapped.
				call.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
