/*
 * Binds Feed objects to list rows. getView fills a new or recycled row with the author's name,
 * department and position, group, message text, profile image, timestamp, like state, counts and
 * attachment buttons. getItem and getView read the same list the adapter was built with. A tap on
 * the profile image opens that member's profile screen. Taps on the comment, count, image and file
 * buttons all open the feed's detail screen for a result.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class FeedsAdapter extends ArrayAdapter<Feed> {

	private LayoutInflater inflater;
	/**
	 * The same list is handed to ArrayAdapter, so getItem, getView and the base class's count all
	 * work on one list.
	 */
	private ArrayList<Feed> items;
	Context context;

	public FeedsAdapter(Context context, int resourceId, ArrayList<Feed> items) {
		super(context, resourceId, items);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.context = context;
	}

	@Override
	public Feed getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// A recycled row still shows the previous feed, so every visibility, text size and
		// typeface below is set in both branches; dropping one branch would let stale state from
		// another row show through.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.feed, null);

		final Feed feed = items.get(pos);
		if (feed != null) {
			((TextView) convertView.findViewById(R.id.name)).setText(feed
					.getName());

			TextView departmentView = (TextView) convertView
					.findViewById(R.id.department);
			// Both values must be non-null. Both non-empty gives "Sales/Manager"; otherwise plain
			// concatenation shows whichever one is set, so "Sales" and "" gives "Sales", and two
			// empty values give an empty line.
			if (!feed.getDepartment().equals("")
					&& !feed.getPosition().equals(""))
				departmentView.setText(feed.getDepartment() + "/"
						+ feed.getPosition());
			else
				departmentView
						.setText(feed.getDepartment() + feed.getPosition());

			TextView groupView = (TextView) convertView
					.findViewById(R.id.group);
			// A missing or empty group name hides the view with GONE, so the row takes up no space
			// for it.
			if (feed.getGroupName() != null
					&& !feed.getGroupName().equals("")) {
				groupView.setText("\u25b6 " + feed.getGroupName());
				groupView.setVisibility(View.VISIBLE);
			} else
				groupView.setVisibility(View.GONE);

			TextView textView = (TextView) convertView.findViewById(R.id.text);
			textView.setText(feed.getPlaintext());
			Linkify.addLinks(textView, Linkify.ALL);
			// Notices get 17sp bold text and other feeds 14sp normal text, both in
			// scale-independent pixels.
			if (feed.isNotice()) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				textView.setTypeface(null, Typeface.BOLD);
			} else {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setTypeface(null, Typeface.NORMAL);
			}
			
			ImageView profileView = (ImageView) convertView
					.findViewById(R.id.profile);

			// Glide loads the profile image in the background and puts it into the view when it
			// arrives.
			GlideApp.with(context)
				.load(feed.getProfile())
					.into(profileView);

			// Opens the member's profile with "memberId" and an "update" flag set to true, through
			// the adapter's context.
			profileView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, PersonViewActivity.class);
					i.putExtra("memberId", feed.getMemberId());
					i.putExtra("update", true);
					context.startActivity(i);
				}
			});

			TextView dateView = (TextView) convertView.findViewById(R.id.date);
			Calendar c = Calendar.getInstance();
			// The date is read as a string of seconds and multiplied by 1000 to get milliseconds.
			// Calendar months start at 0, hence the +1. Fields are not zero-padded, so 9:05 on the
			// 3rd of March shows as "2020-3-3 9:5".
			c.setTimeInMillis(Long.valueOf(feed.getDate()) * 1000);
			dateView.setText(c.get(Calendar.YEAR) + "-" 
					+ (c.get(Calendar.MONTH) + 1) 
					+ "-" + c.get(Calendar.DAY_OF_MONTH) + " " 
					+ 	c.get(Calendar.HOUR_OF_DAY) 
					+ ":" + c.get(Calendar.MINUTE) 
					);
			
			Button likeBtn = (Button) convertView.findViewById(R.id.like);
			likeBtn.setTag(R.id.position, pos);
			likeBtn.setTag(R.id.message_id, feed.getMessageId());

			Button unlikeBtn = (Button) convertView.findViewById(R.id.unlike);
			unlikeBtn.setTag(R.id.position, pos);
			unlikeBtn.setTag(R.id.message_id, feed.getMessageId());
			// Both buttons carry the same position and message id tags, and exactly one of them is
			// visible, chosen by isLiked.
			if (feed.isLiked()) {
				likeBtn.setVisibility(View.GONE);
				unlikeBtn.setVisibility(View.VISIBLE);
			} else {
				likeBtn.setVisibility(View.VISIBLE);
				unlikeBtn.setVisibility(View.GONE);
			}

			// The context must be an Activity for this cast to work. The whole Feed and its
			// position are sent so the detail screen's result can be matched to a row under
			// request code 1.
			OnClickListener itemClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, FeedViewActivity.class);
					intent.putExtra("feed", feed);
					intent.putExtra("position", pos);
					
					((Activity)context).startActivityForResult(intent, 1);
				}
			};

			Button commentsBtn = (Button) convertView.findViewById(R.id.comment);
			commentsBtn.setOnClickListener(itemClickListener);
			
			((ImageButton) convertView.findViewById(R.id.liked_count_icon)).setOnClickListener(itemClickListener);
			Button likedCountBtn = (Button) convertView.findViewById(R.id.liked_count);
			likedCountBtn.setText( feed.getLikedCount() + "");
			likedCountBtn.setOnClickListener(itemClickListener);

			((ImageButton) convertView.findViewById(R.id.liked_count_icon)).setOnClickListener(itemClickListener);
			Button commentCountBtn = (Button) convertView.findViewById(R.id.comments_count);
			commentCountBtn.setText( feed.getCommentsCount() + "");
			commentCountBtn.setOnClickListener(itemClickListener);
			
			ImageView saved = (ImageView) convertView.findViewById(R.id.bookmarked);
			if(feed.isFavorited())
				saved.setVisibility(View.VISIBLE);
			else
				saved.setVisibility(View.INVISIBLE);
			
			Button imagesBtn = (Button) convertView.findViewById(R.id.images);
			// getImages and getFiles must return non-null lists; a button is shown only when its
			// list has at least one entry.
			if (feed.getImages().size() > 0) {
				imagesBtn.setVisibility(View.VISIBLE);
			} else {
				imagesBtn.setVisibility(View.GONE);
			}
			imagesBtn.setOnClickListener(itemClickListener);
			
			Button filesBtn = (Button) convertView.findViewById(R.id.files);
			if (feed.getFiles().size() > 0) {
				filesBtn.setVisibility(View.VISIBLE);
			} else {
				filesBtn.setVisibility(View.GONE);
			}
			filesBtn.setOnClickListener(itemClickListener);
		}
		return convertView;
	}
}
