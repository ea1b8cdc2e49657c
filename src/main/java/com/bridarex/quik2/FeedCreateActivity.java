/*
 * A screen for writing and posting a message, with optional file and image attachments and a
 * choice of target. On create it fills in any shared text, takes the starting target from the
 * groupId extra, and starts two background tasks. One task pages through the joined groups, and
 * the other reads whether the current user is an admin. Picked attachments are copied into the
 * cache directory and collected in files. post sends the text, target and files in one request,
 * and on success it returns to the feed list. The title, the group dialog and PostTask all share
 * currentGroupId.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedCreateActivity extends Activity {
	private ProgressDialog dialog;
	OAuth2Reqester oauth;
	EditText sendEt;
	ArrayList<File> files;
	/**
	 * Either a real group id or one of the keywords "company", "notice", "bookmark" or "myfeeds",
	 * which PostTask turns into request parameters.
	 */
	String currentGroupId = "";
	ArrayList<Group> gArray;
	TextView mTitle;
	ImageButton selectGroupBtn;
	/**
	 * Set by GetWriterTask. Until that task finishes, displayGroups treats the user as non-admin
	 * and offers no notice entry.
	 */
	boolean isAdmin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_create);
		oauth = new OAuth2Reqester(this);
		gArray = new ArrayList<Group>();
		files = new ArrayList<File>();
		sendEt = (EditText) findViewById(R.id.body);

		String sharedText = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null && !sharedText.equals("")) {
			sendEt.setText(sharedText);
		}

		// Without the extra, the target is "company", for which PostTask sends no group parameter.
		if (getIntent().hasExtra("groupId")) {
			currentGroupId = getIntent().getStringExtra("groupId");
		} else {
			currentGroupId = "company";
		}

		mTitle = (TextView) findViewById(R.id.tv_title);
		String groupName = getIntent().getStringExtra("name");

		if (currentGroupId.equals("company")) {
			mTitle.setText(getString(R.string.post_to,
					getString(R.string.to_colleagues)));
		} else if (currentGroupId.equals("notice")) {
			mTitle.setText(R.string.notice);
		} else if (currentGroupId.equals("bookmark")) {
			mTitle.setText(getString(R.string.post_to,
					getString(R.string.to_colleagues)));
		} else {
			mTitle.setText(getString(R.string.post_to, groupName));
		}

		mTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing until GetGroupsTask has delivered at least one group.
				if (gArray.size() > 0) {
					displayGroups();
				}
			}
		});

		selectGroupBtn = (ImageButton) findViewById(R.id.select_group);
		selectGroupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (gArray.size() > 0) {
					displayGroups();
				}
			}
		});

		// Both tasks start after the views are bound, because GetGroupsTask's onPostExecute shows
		// selectGroupBtn.
		new GetGroupsTask().execute();
		new GetWriterTask().execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		// Request 1 comes from attach (any type) and request 2 from attachPic (images). Both copy
		// the picked item into the cache and update the attachment count. On IOException nothing
		// is added.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// The URI of the selected file
				try {
					File file = getDocumentfromUri(this, data.getData());
					files.add(file);
					Button attachedBtn = (Button) findViewById(R.id.post_attached);
					attachedBtn.setText(getString(R.string.total_attached,
							files.size()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			try {
				File file = getFilefromUri(this, data.getData());
				files.add(file);
				Button attachedBtn = (Button) findViewById(R.id.post_attached);
				attachedBtn.setText(getString(R.string.total_attached,
						files.size()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the DATA column of the first row that the media query yields for the URI.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		startManagingCursor(cursor);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void goBack(View v) {
		finish();
	}

	public void post(View v) {
		// Empty text is ignored, even when files are attached.
		if (!sendEt.getText().toString().equals("")) {
			new PostTask().execute();
		}

	}

	public void attach(View v) {

		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);

		getContentIntent.setType("*/*");
		startActivityForResult(getContentIntent, 1);
	}

	public void attachPic(View v) {
		Intent getContentIntent = new Intent(Intent.ACTION_PICK);
		getContentIntent.setType("image/*");
		startActivityForResult(getContentIntent, 2);

	}

	class PostTask extends AsyncTask<Void, Void, JSONObject> {
		String sendMessage = "";

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FeedCreateActivity.this, "",
					getString(R.string.posting));
			// The text is read here on the main thread, before doInBackground runs.
			sendMessage = sendEt.getText().toString();
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// "company" and "myfeeds" send no target, "notice" sends notice=true, "bookmark" sends
			// nothing, and any other value is sent as group_id.
			if (!currentGroupId.equals("myfeeds")
					&& !currentGroupId.equals("company")) {
				if (currentGroupId.equals("notice")) {
					params.add(new BasicNameValuePair("notice", "true"));
				} else if (currentGroupId.equals("bookmark")) {

				} else {
					params.add(new BasicNameValuePair("group_id", currentGroupId));
				}

			}

			params.add(new BasicNameValuePair("text", sendMessage));
			return oauth
					.postWithFilesJSONObject(
							"https://api.feedhost.example/v2/messages/create.json",
							params, files);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A response with an "error" key keeps the screen open and shows the server's
			// "message", or the generic posting error if that key can't be read.
			if (result.has("error")) {
				dialog.dismiss();
				String message = getString(R.string.posting_error);
				try {
					message = result.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(FeedCreateActivity.this, message,
						Toast.LENGTH_SHORT).show();
			} else {
				dialog.dismiss();
				sendEt.setText("");
				Intent i = new Intent(FeedCreateActivity.this,
						FeedsActivity.class);
				// CLEAR_TOP removes activities above an existing FeedsActivity instead of stacking
				// a new one on top.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}

		}
	}

	public void displayGroups() {
		// Admins see colleagues and notice first, so group i sits at index i + 2, while others see
		// only colleagues, so group i sits at i + 1. For example, with three groups an admin's
		// choice 4 selects gArray.get(2).
		if (isAdmin) {
			String[] items = new String[gArray.size() + 2];
			items[0] = getString(R.string.to_colleagues);
			items[1] = getString(R.string.notice);

			for (int i = 0; i < gArray.size(); i++) {
				items[i + 2] = gArray.get(i).getName();
			}

			AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
			alertBox.setTitle(getString(R.string.select_group));
			alertBox.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						currentGroupId = "company";
						mTitle.setText(getString(R.string.post_to,
								getString(R.string.to_colleagues)));

					} else if (which == 1) {
						currentGroupId = "notice";
						mTitle.setText(R.string.notice);
					} else {
						currentGroupId = gArray.get(which - 2).getGroupId();
						mTitle.setText(getString(R.string.post_to,
								gArray.get(which - 2).getName()));
					}

				}
			});

			// Close only dismisses the dialog, because tapping an item has already set
			// currentGroupId and the title.
			alertBox.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertBox.show();

		} else {
			String[] items = new String[gArray.size() + 1];
			items[0] = getString(R.string.to_colleagues);

			for (int i = 0; i < gArray.size(); i++) {
				items[i + 1] = gArray.get(i).getName();
			}

			AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
			alertBox.setTitle(getString(R.string.select_group));
			alertBox.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						currentGroupId = "company";
						mTitle.setText(getString(R.string.post_to,
								getString(R.string.to_colleagues)));

					} else {
						currentGroupId = gArray.get(which - 1).getGroupId();
						mTitle.setText(getString(R.string.post_to,
								gArray.get(which - 1).getName()));
					}

				}
			});

			alertBox.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertBox.show();
		}

	}

	class GetGroupsTask extends AsyncTask<Void, Void, Void> {
		// gArray is filled from this on the main thread, once all pages have come back.
		ArrayList<Group> groups = new ArrayList<Group>();

		@Override
		protected Void doInBackground(Void... params) {
			JSONArray array = new JSONArray();
			// Offset paging requests cursor 0, 100, 200 and so on with count 100, and stops at the
			// first empty page.
			int cursor = 0;
			do {

				array = oauth
						.get("https://api.feedhost.example/v2/groups/joined.json?cursor="
								+ cursor + "&count=100");
				// A null response ends the loop early, but onPostExecute still runs and adds the
				// groups gathered so far.
				if (array == null) return null;
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject obj = array.getJSONObject(i);
							Group group = new Group(obj);
							groups.add(group);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} else {
					break;
				}
				cursor = cursor + 100;

			} while (true);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so displayGroups sees groups only from this point on.
			gArray.addAll(groups);
			if (gArray.size() > 0) {
				selectGroupBtn.setVisibility(View.VISIBLE);
			}

		}

	}

	class GetWriterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The request and the Person parse run on the background thread. isAdmin is written
			// here and read later by displayGroups.
			JSONObject user = oauth
					.getJSONObject("https://api.feedhost.example/v2/users/current.json");
			Person u = new Person(user);
			if (u.isAdmin()) {
				isAdmin = true;
			} else {
				isAdmin = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * This helper and createTempDocumentFile resolve to the same cache path, named after the URI's
	 * file name.
	 */
	public File createTempImageFile(Context context, Uri uri) throws IOException {
		return cacheFileFor(uri);
	}

	private File cacheFileFor(Uri uri) throws IOException {
		File base = this.getCacheDir().getCanonicalFile();
		// getName drops any directory parts of the name, so "a/b.txt" gives "b.txt". The check
		// below throws when the canonical result is not directly inside the cache directory, as
		// with a name of "..".
		File outputFile = new File(base, new File(getFileName(uri)).getName());
		if (!base.equals(outputFile.getCanonicalFile().getParentFile())) {
			throw new IOException("Invalid file name");
		}
		return outputFile;
	}

	public File getFilefromUri(Context context, Uri uri) throws IOException {

		InputStream input = context.getContentResolver().openInputStream(uri);
		File target = createTempImageFile(context, uri);

		// FileOutputStream truncates, so a later pick with the same file name replaces the earlier
		// copy in the cache.
		FileOutputStream output = new FileOutputStream(target);

		final byte[] buffer = new byte[1024];
		int read;
		// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}
		output.close();
		input.close();

		return target;
	}

	/**
	 * For content URIs the provider's DISPLAY_NAME is used. Otherwise, or when the query gives no
	 * value, the last path segment is used, so "/storage/x/photo.jpg" gives "photo.jpg".
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null,
					null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	public File createTempDocumentFile(Context context, Uri uri)
			throws IOException {
		return cacheFileFor(uri);
	}

	/**
	 * Performs the same copy as getFilefromUri and is used for results of request 1 from attach.
	 */
	public File getDocumentfromUri(Context context, Uri uri) throws IOException {

		InputStream input = context.getContentResolver().openInputStream(uri);
		File target = createTempDocumentFile(context, uri);

		FileOutputStream output = new FileOutputStream(target);

		final byte[] buffer = new byte[1024];
		int read;
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}
		output.close();
		input.close();

		return target;
	}

}
