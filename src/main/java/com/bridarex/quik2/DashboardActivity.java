/*
 * Home screen that links to the app's sections and shows badge counts for new notifications and
 * DMs. onCreate sets a click handler for each tile. If prefs has no gcm key, it asks Firebase for
 * an instance ID token and posts it through sendGcmTask. It then always starts getUserTask, which
 * fetches the current user on a background thread and stores their id as member_id. On the UI
 * thread, getUserTask shows the organisation name and the two counts. The options menu offers
 * settings, and logout, which clears every pref and returns to MainActivity when the server
 * reports error "0".
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends Activity {

	TextView mNotiCount;
	TextView mDMCount;
	SharedPreferences prefs;
	OAuth2Reqester oauth;
	
	public static final String TAG = "DashboardActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		oauth = new OAuth2Reqester(this);

		RelativeLayout rlNotifications = (RelativeLayout) findViewById(R.id.notifications);
		rlNotifications.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The badge is hidden when the section opens. Only getUserTask, started from
				// onCreate, shows it again.
				mNotiCount.setVisibility(View.INVISIBLE);
				Intent i = new Intent(DashboardActivity.this, NotificationsActivity.class);
				startActivity(i);
			}
		});
		mNotiCount = (TextView) findViewById(R.id.noti_count);

		RelativeLayout rlMessages = (RelativeLayout) findViewById(R.id.messages);
		rlMessages.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DashboardActivity.this, FeedsActivity.class);
				startActivity(i);
			}
		});


		RelativeLayout rlDM = (RelativeLayout) findViewById(R.id.dm);
		rlDM.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mDMCount.setVisibility(View.INVISIBLE);
				Intent i = new Intent(DashboardActivity.this, DMListActivity.class);
				startActivity(i);
			}
		});

		mDMCount = (TextView) findViewById(R.id.dm_count);
		RelativeLayout rlColleagues = (RelativeLayout) findViewById(R.id.colleagues);
		rlColleagues.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DashboardActivity.this, PersonListActivity.class);
				startActivity(i);
			}
		});

		RelativeLayout rlFiles = (RelativeLayout) findViewById(R.id.files);
		rlFiles.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DashboardActivity.this, FilesListActivity.class);
				startActivity(i);
			}
		});

		RelativeLayout rlSettings = (RelativeLayout) findViewById(R.id.settings);
		rlSettings.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DashboardActivity.this, SettingsActivity.class);
				startActivity(i);
			}
		});


		prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
		// The gcm key is written only after a successful registration, so registration is tried
		// again on each create until it succeeds.
		if (!prefs.contains("gcm")) {
			Log.d(TAG, "gcm task");
			FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(@NonNull Task<InstanceIdResult> task) {
					// A failed token request is only logged. Nothing is saved, so the next
					// onCreate tries again.
					if (!task.isSuccessful()) {
						Log.w(TAG, "getInstanceId failed", task.getException());
						return;
					}

					// Get new Instance ID token
					String token = task.getResult().getToken();
					new sendGcmTask().execute(token);
				}
			});
		}
		
		new getUserTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.logout: {
			// The logout request runs on a background thread. The prefs changes and the navigation
			// happen in onPostExecute, on the UI thread.
			new AsyncTask<Void, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(Void... params) {
					return oauth.getJSONObject("https://api.chatapp.example/v2/android_logout.json");
				}

				@Override
				protected void onPostExecute(JSONObject returnJson) {
					try {
						// Any other error value leaves the user logged in and the screen
						// unchanged.
						if (returnJson.has("error") && returnJson.getString("error").equals("0")) {
							SharedPreferences globalVariable = getBaseContext().getSharedPreferences("prefs", MODE_PRIVATE);
							SharedPreferences.Editor editor = globalVariable.edit();
							// clear also removes member_id and gcm, so the token is registered
							// again after the next login.
							editor.clear();
							editor.commit();
							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							// Together with finish, this closes the dashboard and brings
							// MainActivity to the front, clearing activities above it if it is
							// already in the task.
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute();
			break;
		}
		// This case has no break but is the last one, so control leaves the switch either way and
		// both cases reach the call to super.
		case R.id.settings: {
			Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(i);
		}
		}
		return super.onOptionsItemSelected(item);
	}

	class getUserTask extends AsyncTask<Void, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject returnJson = oauth.getJSONObject("https://api.chatapp.example/v2/users/current.json");

			try {

				SharedPreferences globalVariable = getBaseContext().getSharedPreferences("prefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = globalVariable.edit();
				// commit blocks until the write is done, and here it runs off the UI thread.
				editor.putString("member_id", returnJson.getString("id"));
				editor.commit();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return returnJson;
		}

		@Override
		protected void onPostExecute(JSONObject result){
			try {

				if(result.has("quik")){
					JSONObject quikJsonObject = result.getJSONObject("quik");
					String quikName = quikJsonObject.getString("name");
					TextView quik = (TextView) findViewById(R.id.company);
					quik.setText(quikName);
				}

				// Each badge is shown only for a count above zero. Otherwise it keeps its current
				// visibility.
				if(result.has("new_noti_count") && (result.getInt("new_noti_count") > 0)){
					mNotiCount.setVisibility(View.VISIBLE);
					mNotiCount.setText(result.getInt("new_noti_count") + "");
				}

				if(result.has("new_dm_count") && (result.getInt("new_dm_count") > 0)){
					mDMCount.setVisibility(View.VISIBLE);
					mDMCount.setText(result.getInt("new_dm_count") + "");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	class sendGcmTask extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(String... tokens) {

			// Only the first token is used; onCreate passes exactly one.
			String token = tokens[0];

			String versionName = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("task", "register"));
			postParams.add(new BasicNameValuePair("registration_id", token));
			postParams.add(new BasicNameValuePair("app_version", versionName));
			// The OS release and device model describe the device to the server along with the
			// token.
			postParams.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
			postParams.add(new BasicNameValuePair("device_model", Build.MODEL));

			JSONObject returnJson = oauth.postJSONObject("https://api.chatapp.example/v2/gcm.json", postParams);

			// The token is saved only when the server answers with error "0". That saved key is
			// what keeps onCreate from registering again.
			if (returnJson != null && "0".equals(returnJson.optString("error"))) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("gcm", token);
				editor.commit();
			}
			return returnJson;
		}
	}
}
