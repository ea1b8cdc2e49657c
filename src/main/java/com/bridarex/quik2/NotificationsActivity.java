/*
 * Lists the user's notifications. onCreate wires the views and starts LoadNotificationsTask, which
 * fetches a JSON array through OAuth2Reqester.get off the main thread and adds each element to
 * nArray as a Noti. Back on the main thread it attaches a NotificationAdapter over nArray. Tapping
 * type "1" opens the feed view for its thread, and type "2" opens the person view for its
 * colleague. The options menu offers logout, which calls the server and then clears prefs, and
 * settings.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends Activity {
	OAuth2Reqester oauth;
	
	ArrayList<Noti> nArray;
	NotificationAdapter mAdapter;
	ImageButton btnClear;
	ProgressBar mProgressCircle;
	ListView mLv;
	TextView emptyView;
	View footer;
	/**
	 * Set true in onPreExecute and false in onPostExecute. onCreate checks it before starting a
	 * load.
	 */
	private boolean mLockListView = false;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_notifications);		
		oauth = new OAuth2Reqester(this);
		nArray = new ArrayList<Noti>();
		btnClear = (ImageButton)findViewById(R.id.btnClear);
		mProgressCircle = (ProgressBar)findViewById(R.id.progressCircle);
		mLv = (ListView)findViewById(R.id.lv);
        emptyView = (TextView) findViewById(R.id.empty);
        mLv.setEmptyView(emptyView);        
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, 
                                    int position, long id) {
            	// getItemAtPosition goes through NotificationAdapter.getItem, which reads nArray.
            	Noti n = (Noti)parent.getItemAtPosition(position);
            	
            	if(n.getType().equals("1")) {
            		Intent i = new Intent(NotificationsActivity.this, FeedViewActivity.class);
	        		i.putExtra("threadId", n.getThreadId());
	        		startActivity(i);
            	} else if(n.getType().equals("2")) {
            		Intent i = new Intent(NotificationsActivity.this, PersonViewActivity.class);
	        		i.putExtra("memberId", n.getColleagueId());
	        		i.putExtra("update", true);
	        		startActivity(i);
            	} else if(n.getType().equals("3")) {
            	} else if(n.getType().equals("4")) {
            	} else if(n.getType().equals("5")) {
            	}	           	
            }
        });
        
        footer = getLayoutInflater().inflate(R.layout.footer, null, false);
        // mLockListView starts false, so a new instance always starts one load here.
        if(!mLockListView == true) new LoadNotificationsTask().execute();        
	}
	
	/**
	 * CLEAR_TOP removes activities above an existing dashboard instance, and finish also closes
	 * this screen.
	 */
	public void goHome(View v) {
		Intent i = new Intent(this, DashboardActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * The Integer result is the length of the server array, or 0 when the request fails.
	 */
	class LoadNotificationsTask extends AsyncTask<Void, Void, Integer>{
		protected void onPreExecute() {
			emptyView.setText(R.string.loading);			
			mProgressCircle.setVisibility(View.VISIBLE);
			mLockListView = true;
        }
		
		protected Integer doInBackground(Void... param) {
			JSONArray result = oauth.get("https://api.service.example/v2/notifications.json");			
			// get returns null on network or parse failure, including the invalid-token case it
			// handles itself.
			if(result == null) return 0;
			if(result.length() > 0){   
				for (int i = 0; i < result.length(); i++){        			
        			try {
						JSONObject object = result.getJSONObject(i);
						Noti notification = new Noti(object);
						// An element that fails to parse is skipped but still counted in the
						// returned length. For example, 3 elements with one bad gives 2 rows and a
						// return of 3.
						nArray.add(notification);
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
			}
			return result.length();
		}
				
		protected void onPostExecute(Integer result) {	
			// Both branches attach the adapter. Only the empty case replaces the "loading" text,
			// so the empty view then reads as no notifications.
			if(result > 0) {
				mAdapter = new NotificationAdapter(NotificationsActivity.this, R.layout.notification_row, nArray);
			    mLv.setAdapter(mAdapter);
			} else {
				emptyView.setText(R.string.nonotifications);
				mAdapter = new NotificationAdapter(NotificationsActivity.this, R.layout.notification_row, nArray);
				mLv.setAdapter(mAdapter);
			}
        	
			mProgressCircle.setVisibility(View.INVISIBLE);
			mLockListView = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_list, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
	    {
	        case R.id.logout:
	            // Logout runs the blocking request on a background thread. Only an "error" of "0"
	            // clears every pref, including access_token and gcm, and returns to MainActivity.
	            new AsyncTask<Void, Void, JSONObject>() {
	            	@Override
	            	protected JSONObject doInBackground(Void... params) {
	            		return oauth.getJSONObject("https://api.service.example/v2/android_logout.json");
	            	}

	            	@Override
	            	protected void onPostExecute(JSONObject jsonObject) {
			            try {
							if(jsonObject != null && jsonObject.has("error")) {
							    if(jsonObject.getString("error").equals("0")) {
							    	SharedPreferences prefs = getBaseContext().getSharedPreferences("prefs", MODE_PRIVATE);
							    	SharedPreferences.Editor editor = prefs.edit();
							    	editor.clear();
							        editor.commit();					    	
					    	
							    	Intent i = new Intent(getApplicationContext(), MainActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    	startActivity(i);
							    	finish();
							    }
						    }
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            	}
	            }.execute();
	        	break;
	        case R.id.settings:
	        	Intent j = new Intent(getApplicationContext(), SettingsActivity.class);
		    	startActivity(j);
		    	break;
		    default:
		    	break;
	    }
	    // Both handled items still fall through to the superclass result.
	    return super.onOptionsItemSelected(item);
	}

}
