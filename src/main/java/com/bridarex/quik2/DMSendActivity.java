/*
 * Lets the user write a direct message to the member given in the memberId and name extras of the
 * starting intent. sendDM ignores empty text and otherwise runs SendDMTask. That task reads the
 * text on the UI thread, posts the member id and text on a background thread, then dismisses the
 * progress dialog. It then opens DMListActivity for that member, clearing activities above it, and
 * finishes.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DMSendActivity extends Activity {

	EditText sendEt;
	OAuth2Reqester oauth;

	String memberId = "";
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dm_send);
		oauth = new OAuth2Reqester(this);
		sendEt = (EditText) findViewById(R.id.body);
		memberId = getIntent().getStringExtra("memberId");
		String name = getIntent().getStringExtra("name");

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.send_to_name, name));
	}

	public void goBack(View v){
		finish();
	}

	public void sendDM(View v){
		if(!sendEt.getText().toString().equals("")){
			new SendDMTask().execute();
		}
	}

	class SendDMTask extends AsyncTask<Void, Void, JSONObject> {

		String sendMessage;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(DMSendActivity.this, "", getString(R.string.sending));
			// The text is read in onPreExecute because views are touched only on the UI thread,
			// not in doInBackground.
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
		protected void onPostExecute(final JSONObject result) {
			dialog.dismiss();
			sendEt.setText("");
			// DMListActivity is opened whatever the post returned, null included.
			Intent i = new Intent(DMSendActivity.this, DMListActivity.class);
			i.putExtra("memberId", memberId);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
}
