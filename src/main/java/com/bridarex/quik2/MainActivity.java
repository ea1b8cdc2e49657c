/*
 * Launcher that either sends a member with a stored token on to the dashboard or collects id and
 * password and trades them for an access token. onCreate checks the "prefs" store for
 * "access_token". signIn reads the two fields and starts SignInTask: doInBackground posts a
 * password grant through oauth, and onPostExecute stores the returned token and moves on, or shows
 * the server's error text. The token written here is what onCreate reads on the next start, so
 * both must use the same store name and key.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Launcher. A stored access token goes straight to the dashboard; otherwise the sign-in form asks
 * the server for a token with the member's id and password.
 */
public class MainActivity extends Activity {
	/**
	 * Created only when the sign-in form is shown; the forwarding path leaves it null.
	 */
	OAuth2Reqester oauth;
	EditText etId, etPassword;
	TextView tvError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PersonViewActivity's "update" calls the server on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// The default "" means no token has been stored.
		if (!prefs.getString("access_token", "").equals("")) {
			startActivity(new Intent(this, DashboardActivity.class));
			// Finishing the launcher keeps it from staying behind the dashboard in the task.
			finish();
			// Returning here skips setContentView and the field lookups, which the forwarding path
			// does not need.
			return;
		}

		setContentView(R.layout.activity_main);
		oauth = new OAuth2Reqester(this);
		etId = (EditText) findViewById(R.id.login_id);
		etPassword = (EditText) findViewById(R.id.login_password);
		tvError = (TextView) findViewById(R.id.text);
	}

	public void signIn(View v) {
		String id = etId.getText().toString();
		String password = etPassword.getText().toString();
		// An empty field sends nothing.
		if (!id.equals("") && !password.equals("")) {
			new SignInTask().execute(id, password);
		}
	}

	class SignInTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Form fields for a password grant, with username and password taken in the order
			// signIn passed them to execute.
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("grant_type", "password"));
			postParams.add(new BasicNameValuePair("username", params[0]));
			postParams.add(new BasicNameValuePair("password", params[1]));
			return oauth.postJSONObject("https://api.quik.co.kr/oauth2/token.json", postParams);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// isNull is true for a missing key as well as a JSON null, so a reply without a usable
			// access_token falls to the error branches.
			if (result != null && !result.isNull("access_token")) {
				SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
				editor.putString("access_token", result.optString("access_token"));
				// commit writes synchronously, so the token is stored before DashboardActivity is
				// started.
				editor.commit();
				startActivity(new Intent(MainActivity.this, DashboardActivity.class));
				finish();
			} else if (result != null && !result.isNull("error_description")) {
				tvError.setText(result.optString("error_description"));
			} else {
				// A null result and a reply that carries neither key both get the generic message.
				tvError.setText(R.string.sign_in_error);
			}
		}
	}
}
