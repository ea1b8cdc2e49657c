/*
 * Lists one row per conversation partner, built from a page of the DM timeline that OAuth2Reqester
 * fetches on a background task. Each returned message is appended to a JSONArray in hash, keyed by
 * the other party's id (the recipient when the logged-in member sent it, otherwise the sender).
 * Only the first message seen for each partner becomes a row in dmArray. Tapping a row, or
 * starting with a "memberId" extra, opens DMViewActivity with that partner's array. Its result
 * either replaces the array and moves the returned last DM to the top, or only marks the row read,
 * and selectedIndex links the result to the row that was opened.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMListActivity extends Activity {
	/**
	 * True while LoadDMTask is running; onCreate checks it before starting the first load.
	 */
	private boolean mLockListView = false;

	View footer;

	// 현재 Cursor 값, 현재 cursor부터 count만큼 요청
	int cursor = 0;
	/**
	 * Page size sent to the server; onPostExecute compares the number of returned items with it to
	 * decide whether the footer should go.
	 */
	int count = 100;

	// DM 목록을 Adapter에 전달할 Array
	ArrayList<DM> dmArray;
	
	// key : memberId, values : JSON Array
	HashMap<String, JSONArray> hash = new HashMap<String, JSONArray>();

	DMListAdapter mAdapter;
	OAuth2Reqester oauth;
	ProgressBar mProgressCircle;
	ListView mLv;
	TextView emptyView;
	
	String memberId = "";
	/**
	 * Index into dmArray of the conversation that was last opened; onActivityResult uses it to
	 * find the row to mark read or to replace, so it has to be set before startActivityForResult.
	 */
	int selectedIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dm_list);

		oauth = new OAuth2Reqester(this);

		dmArray = new ArrayList<DM>();
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// Identifies the logged-in member and is "" if no id has been stored; it decides which
		// side of each DM counts as the other party.
		memberId = prefs.getString("member_id", "");

		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);
		mLv = (ListView) findViewById(R.id.lv);

		emptyView = (TextView) findViewById(R.id.empty);

		mLv.setEmptyView(emptyView);

		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				selectedIndex = position;
				DM dm = (DM) parent.getItemAtPosition(position);
				Intent intent = new Intent(DMListActivity.this, DMViewActivity.class);
				
				if (dm.getSenderId().equals(memberId)) {					
					// Each row in dmArray was added at the same moment as a hash entry under the
					// same partner id, so this lookup finds that partner's message array.
					intent.putExtra("json", hash.get(dm.getRecipientId()).toString());
					intent.putExtra("name", dm.getRecipientName());
					intent.putExtra("member_id", dm.getRecipientId());
				} else {					
					intent.putExtra("json", hash.get(dm.getSenderId()).toString());
					intent.putExtra("name", dm.getSenderName());
					intent.putExtra("member_id", dm.getSenderId());
				}
				// Request code 1 is the only one onActivityResult acts on.
				startActivityForResult(intent, 1);
			}

		});

		footer = getLayoutInflater().inflate(R.layout.footer, null, false);

		if (!mLockListView) {
			new LoadDMTask().execute();
		}
	}
	
	public void goHome(View v) {
		Intent intent = new Intent(this, DashboardActivity.class);
		// CLEAR_TOP reuses a dashboard that is already in the back stack and drops the activities
		// above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.logout:
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						return oauth.getJSONObject("https://api.service.example/v2/android_logout.json");
					}

					@Override
					protected void onPostExecute(JSONObject object) {
						try {
							// Logout counts as successful only when "error" is the string "0"; in
							// that case every preference, member_id included, is cleared before
							// the app returns to MainActivity.
							if (object.has("error") && object.getString("error").equals("0")) {
								SharedPreferences.Editor edit = getBaseContext().getSharedPreferences("prefs", MODE_PRIVATE).edit();
								edit.clear();
								edit.commit();
	
								Intent intent = new Intent(getApplicationContext(), MainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
	
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.execute();
				break;
			case R.id.settings:
				Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(settings);
				break;
		}		
		// Both menu branches still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	class LoadDMTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			emptyView.setText(R.string.loading);
			mProgressCircle.setVisibility(View.VISIBLE);
			mLockListView = true;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 특정 시점부터 특정 개수만큼 가져옴, 시점 : cursor, 개수 : count
			JSONArray array = oauth.get("https://api.service.example/v2/dm/timeline.json?cursor=" + cursor + "&count=" + count);
			// A null response returns 0, which onPostExecute handles the same way as an empty
			// page.
			if (array == null) return 0;

			if (array.length() > 0) {
				for (int i=0; i<array.length(); i++) {
					try {
						JSONObject object = array.getJSONObject(i);
					
						DM dm = new DM(object);
						// This new array is kept only when the partner has not been seen yet;
						// otherwise it is replaced by the stored array and the message is appended
						// to that.
						JSONArray arr = new JSONArray();
						
						// Example: with member id "7", a message from 7 to 12 and a reply from 12
						// to 7 both land under key "12", and only whichever comes first in the
						// response becomes the row.
						if (dm.getSenderId().equals(memberId)) {
							if (!hash.containsKey(dm.getRecipientId())) {								
								arr.put(object);
								
								hash.put(dm.getRecipientId(), arr);
								
								dmArray.add(dm);
							} else {								
								arr = hash.get(dm.getRecipientId());
								arr.put(object);
								hash.put(dm.getRecipientId(), arr);
							}							
						} else {
							if (!hash.containsKey(dm.getSenderId())) {
								arr.put(object);
								hash.put(dm.getSenderId(), arr);
								
								dmArray.add(dm);
							} else {									
								arr = hash.get(dm.getSenderId());
								arr.put(object);
								hash.put(dm.getSenderId(), arr);
							}
						}
						
					} catch (JSONException e) {
						// A failed element is skipped and the loop goes on with the rest.
						e.printStackTrace();
					}
				}
			}

			// The raw element count is returned, skipped elements included, and cursor advances by
			// exactly this amount.
			return array.length();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Example: a first page of 40 items (fewer than 100) removes the footer, creates the
			// adapter and moves cursor to 40; later non-empty pages only refresh the existing
			// adapter.
			if (result > 0) {
				if (cursor == 0) {
					if (result < count) {
						mLv.removeFooterView(footer);
					}
					mAdapter = new DMListAdapter(DMListActivity.this, R.layout.dm_list_row, dmArray);
					mLv.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
				cursor += result;
			} else {
				// An empty first page still attaches an adapter with no rows, so the list shows
				// its empty view with the no_members text.
				mLv.removeFooterView(footer);
				if (cursor == 0) {
					emptyView.setText(R.string.no_members);
					mAdapter = new DMListAdapter(DMListActivity.this, R.layout.dm_list_row, dmArray);
					mLv.setAdapter(mAdapter);
				}
			}
			mProgressCircle.setVisibility(View.INVISIBLE);
			mLockListView = false;
			
			// Opened with a "memberId" extra, the activity jumps straight into that conversation.
			// The row is the one whose sender or recipient is that member. A member with no
			// conversation in the loaded page leaves the list shown.
			if (getIntent().hasExtra("memberId") && !isFinishing() && hash.containsKey(getIntent().getStringExtra("memberId"))) {
				// Picks the first row whose sender or recipient is the requested member; the hash
				// check above means such a row exists, because keys and rows are added together.
				for (int i=0; i<dmArray.size(); i++) {
					if (dmArray.get(i).getRecipientId().equals(getIntent().getStringExtra("memberId"))
							|| dmArray.get(i).getSenderId().equals(getIntent().getStringExtra("memberId"))) {
						selectedIndex = i;
						break;
					}
				}
								
				Intent intent = new Intent(DMListActivity.this, DMViewActivity.class);
				intent.putExtra("json", hash.get(getIntent().getStringExtra("memberId")).toString());
				intent.putExtra("member_id", getIntent().getStringExtra("memberId"));
				DM selected = dmArray.get(selectedIndex);
				// The title is taken from the partner side of the row, as in the click handler.
				intent.putExtra("name", selected.getSenderId().equals(memberId) ? selected.getRecipientName() : selected.getSenderName());
				startActivityForResult(intent, 1);				
			}			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				// DMViewActivity is expected to return the full conversation as a JSON array
				// string together with the partner id.
				if (data.hasExtra("DMString") && data.hasExtra("memberId")) {
					try {
						JSONArray array = new JSONArray(data.getStringExtra("DMString"));
						
						// A length change means the conversation grew while it was open. Example:
						// 3 stored messages against 4 returned moves the returned last DM to the
						// top and stores the new array; equal lengths only mark the opened row
						// read.
						if (hash.get(data.getStringExtra("memberId")).length() != array.length()) {	
							if (data.hasExtra("lastDM")) {
								DM dm = (DM) data.getSerializableExtra("lastDM");
								dm.setRead(true);
								// The row is removed before the insert at 0 so that selectedIndex
								// still points at the row that was opened.
								dmArray.remove(selectedIndex);
								dmArray.add(0, dm);
								mAdapter.notifyDataSetChanged();
							}
							hash.put(data.getStringExtra("memberId"), array);
						} else {
							dmArray.get(selectedIndex).setRead(true);
							mAdapter.notifyDataSetChanged();
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}			
				}
			}
		}
	}
	
	public void newDM(View v) {
		// Started without a request code, so nothing returns to onActivityResult from this screen.
		Intent intent = new Intent(this, DMMembersListActivity.class);
        startActivity(intent);
	}
}
