/*
 * Shows one conversation, built from a JSON array passed in the json extra, with the oldest
 * message at the top, and lets the user reply. jsonArray keeps the server order, newest first.
 * dmArray holds DM objects oldest first for the adapter, and each send updates both so they stay
 * in step. Going back, by button or by hardware key, returns RESULT_OK with the newest shown DM,
 * the member id and the current JSON string.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMViewActivity extends Activity {

	ListView mLv;
	EditText sendEt;

	DMAdapter adapter;
	OAuth2Reqester oauth;

	JSONArray jsonArray;
	ArrayList<DM> dmArray; 

	String memberId = "";
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dm_view);
		oauth = new OAuth2Reqester(this);
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(getIntent().getStringExtra("name"));
		memberId = getIntent().getStringExtra("member_id");
		sendEt = (EditText) findViewById(R.id.text);

		mLv = (ListView) findViewById(R.id.lv);

		// Transcript mode scrolls to the bottom whenever items are added, so a sent message comes
		// into view.
		mLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		dmArray = new ArrayList<DM>();

		String result = getIntent().getStringExtra("json");
		try {
			// If parsing throws, the error is logged and the screen opens with whatever was added
			// before the throw. An element that fails to parse is skipped.
			jsonArray = new JSONArray(result);
			// the JSON holds the newest message first; the list shows the oldest first
			if(jsonArray.length() > 0){
				for(int i = jsonArray.length() - 1; i >= 0; i--){
					JSONObject  jsonObject = null;
					try {
						jsonObject = jsonArray.getJSONObject(i);
						DM dm = new DM(jsonObject);
						// Messages that come in through the extra are marked read before display.
						dm.setRead(true);
						dmArray.add(dm);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter = new DMAdapter(this, R.layout.dm_my_row, dmArray);
		mLv.setAdapter(adapter);
		// Starting at the last index opens the list at the newest message.
		mLv.setSelection(dmArray.size() - 1);
	}

	public void goBack(View v){
		Intent retIntent = new Intent(DMViewActivity.this, DMListActivity.class );
		// The last element of dmArray is the newest message, including one just sent here.
		retIntent.putExtra("lastDM", dmArray.get(dmArray.size() - 1));
		retIntent.putExtra("memberId", memberId);
		retIntent.putExtra("DMString", jsonArray.toString());
		setResult(RESULT_OK, retIntent);
		finish();
	}

	@Override
	public void onBackPressed(){
		Intent retIntent = new Intent(DMViewActivity.this, DMListActivity.class );
		retIntent.putExtra("lastDM", dmArray.get(dmArray.size() - 1));
		retIntent.putExtra("memberId", memberId);
		retIntent.putExtra("DMString", jsonArray.toString());
		setResult(RESULT_OK, retIntent);
		finish();
	}
	
	public void sendDM(View v){
		if(!sendEt.getText().toString().equals("")){
			new SendDMTask().execute();
		}
	}

	class SendDMTask extends AsyncTask<Void, Void, JSONObject> {

		String sendMessage = "";
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(DMViewActivity.this, "", getString(R.string.sending));
			sendMessage = sendEt.getText().toString();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("member_id", memberId));
			postParams.add(new BasicNameValuePair("text", sendMessage));

			return oauth.postJSONObject("https://api.chatapp.example/v2/dm/new.json", postParams);
		}        

		@Override 
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(JSONObject returnJson) {
			dialog.dismiss();
			sendEt.setText("");
			// put the sent message in front of the existing ones
			JSONArray tempArray = new JSONArray();
			tempArray.put(returnJson);
			for(int i = 0; i < jsonArray.length(); i++){
				try {
					tempArray.put(jsonArray.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Putting the message first keeps jsonArray newest-first, while dmArray.add appends it
			// last to match its oldest-first order.
			jsonArray = tempArray;
			
			
			DM dm = new DM(returnJson);
			dmArray.add(dm);
			adapter.notifyDataSetChanged();
		}
	}
}
