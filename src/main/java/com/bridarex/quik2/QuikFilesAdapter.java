/*
 * Adapter behind the files list that binds each QuikFile to a file_row view, reusing the recycled
 * row when the ListView passes one in. getItem and getView both read the list handed to the
 * constructor, so a screen that changes that list and notifies the adapter sees its rows change.
 */
package com.bridarex.quik2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the files list: name, type and size, and a thumbnail for images.
 */
public class QuikFilesAdapter extends ArrayAdapter<QuikFile> {
	private ArrayList<QuikFile> items;
	private LayoutInflater inflater;
	Context context;

	public QuikFilesAdapter(Context context, int resource, ArrayList<QuikFile> objects) {
		super(context, resource, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = objects;
		this.context = context;
	}

	@Override
	public QuikFile getItem(int i) {
		return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			// Inflated without a parent, so the row layout's own root layout params are not
			// applied.
			v = inflater.inflate(R.layout.file_row, null);
		}

		QuikFile file = items.get(position);
		if (file != null) {
			TextView filename = (TextView) v.findViewById(R.id.filename);
			filename.setText(file.getFilename());

			TextView info = (TextView) v.findViewById(R.id.info);
			// A link has no meaningful size, so its row shows the link text; other files show type
			// and size, e.g. "pdf 2048 B".
			if (file.getFiletype().equals("link")) {
				info.setText(file.getLink());
			} else {
				info.setText(file.getFiletype() + " " + file.getFilesize() + " B");
			}

			ImageView thumb = (ImageView) v.findViewById(R.id.thumb);
			// Every row requests its thumb URL, and loading into a recycled ImageView replaces
			// whatever image an earlier row left there.
			GlideApp.with(context).load(file.getThumbUrl()).into(thumb);
		}

		return v;
	}
}
