/*
 * Makes authenticated HTTP calls and returns parsed JSON. The access token is read from prefs
 * once, in the constructor. get and getJSONObject append it to the URL for an Apache GET, while
 * post and postJSONObject add it as a form field and POST URL-encoded with 5-second timeouts.
 * postWithFilesJSONObject sends multipart data through OkHttp, limited to TLS 1.2 and two
 * ECDHE-RSA AES-GCM suites, with a Bearer header. Every call blocks the calling thread, and the
 * four Apache methods, on an "INVALID_ACCESS_TOKEN" error, clear all prefs, start MainActivity and
 * cast the context to Activity to finish it.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth2Reqester {
	/**
	 * This value is cached at construction, so a later login or logout is not seen unless
	 * setAccessToken is called.
	 */
	private String accessToken;
	public Context context;
	private OkHttpClient client;

	public OAuth2Reqester(Context con){
		context = con;
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String token = prefs.getString("access_token", "");
		this.setAccessToken(token);

		// This spec applies only to the OkHttp client, not to the Apache clients used by the other
		// methods.
		ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2)
				.cipherSuites(
						CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
						CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
				.build();

		client = new OkHttpClient.Builder()
				.connectionSpecs(Collections.singletonList(cs))
				.build();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public JSONArray get(String url) {
		String response = "";
		// The token is joined with "&" or "?" depending on whether a query already exists. For
		// example, "a.json" becomes "a.json?access_token=T" and "a.json?x=1" becomes
		// "a.json?x=1&access_token=T".
		if(url.contains("?"))
			url = url + "&access_token=" + getAccessToken();
		else url = url + "?access_token=" + getAccessToken();
		if(QuikConstants.DEBUG) Log.i("Quik", url);

		HttpGet req_get = new HttpGet(url);
		// A new client is created for each call.
		HttpClient req_client = new DefaultHttpClient();
		try {
			HttpResponse response_http = req_client.execute(req_get);
			response = EntityUtils.toString(response_http.getEntity(), HTTP.UTF_8);
			if(QuikConstants.DEBUG) Log.i("Quik", response);
			// A successful reply is expected to be an array. An object body throws JSONException,
			// and the handler below treats it as a possible error reply.
			return new JSONArray(response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			// Here response already holds the body. If it is neither an array nor an object, only
			// the stack trace is printed.
			try {
				JSONObject object = new JSONObject(response);
				if(object.has("error")) {
					if(object.getString("error").equals("INVALID_ACCESS_TOKEN")) {
						SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
						editor.clear();
						editor.commit();

						Intent intent = new Intent(context, MainActivity.class);
						context.startActivity(intent);
						((Activity) context).finish();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// null is returned for every failure, including the invalid-token case.
		return null;
	}

	/**
	 * The parsed object is returned even when it carries an error, so callers check its "error"
	 * field themselves. The result is null on network or parse failure.
	 */
	public JSONObject getJSONObject(String url) {
		JSONObject object = null;
		if(url.contains("?"))
			url = url + "&access_token=" + getAccessToken();
		else url = url + "?access_token=" + getAccessToken();
		if(QuikConstants.DEBUG) Log.i("Quik", url);

		HttpGet req_get = new HttpGet(url);
		HttpClient req_client = new DefaultHttpClient();
		try {
			HttpResponse response_http = req_client.execute(req_get);
			String response = EntityUtils.toString(response_http.getEntity(), HTTP.UTF_8);
			if(QuikConstants.DEBUG) Log.i("Quik", response);

			object = new JSONObject(response);
			if(object.has("error")) {
				if(object.getString("error").equals("INVALID_ACCESS_TOKEN")) {
					SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
					editor.clear();
					editor.commit();

					Intent intent = new Intent(context, MainActivity.class);
					context.startActivity(intent);
					((Activity) context).finish();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	public JSONArray post(String url, List<NameValuePair> params) {
		String response = "";
		// This adds to the caller's list, so passing the same list twice sends two access_token
		// fields.
		params.add(new BasicNameValuePair("access_token", getAccessToken()));

		HttpPost request = new HttpPost(url);
		if(QuikConstants.DEBUG) Log.i("Quik", url);

		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpClient http_client = new DefaultHttpClient();
			// Expect: 100-continue is turned off so the body goes out with the headers. Connect
			// and read timeouts are 5000 ms each.
			http_client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			http_client.getParams().setParameter("http.connection.timeout", 5000);
			http_client.getParams().setParameter("http.socket.timeout", 5000);

			HttpResponse response_http = http_client.execute(request);
			InputStream is = response_http.getEntity().getContent();
			// readLine drops line breaks, so multi-line JSON is joined into one line before
			// parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null){
				sb.append(line);
			}
			is.close();
			response = sb.toString();
			if(QuikConstants.DEBUG) Log.i("Quik", response);

			// Error replies arrive as objects, fail this parse, and are checked in the
			// JSONException handler.
			return new JSONArray(response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			try {
				JSONObject object = new JSONObject(response);
				if(object.has("error")) {
					if(object.getString("error").equals("INVALID_ACCESS_TOKEN")) {
						SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
						editor.clear();
						editor.commit();

						Intent intent = new Intent(context, MainActivity.class);
						context.startActivity(intent);
						((Activity) context).finish();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return null;
	}

	public JSONObject postJSONObject(String url, List<NameValuePair> params) {
		JSONObject object = null;
		// As in post, this mutates the caller's parameter list.
		params.add(new BasicNameValuePair("access_token", getAccessToken()));

		HttpPost request = new HttpPost(url);
		if(QuikConstants.DEBUG) Log.i("Quik", url);

		try {
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpClient http_client = new DefaultHttpClient();
			http_client.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			http_client.getParams().setParameter("http.connection.timeout", 5000);
			http_client.getParams().setParameter("http.socket.timeout", 5000);

			HttpResponse response_http = http_client.execute(request);
			InputStream is = response_http.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null){
				sb.append(line);
			}
			is.close();
			String response = sb.toString();
			if(QuikConstants.DEBUG) Log.i("Quik", response);

			// The object is kept even when it contains an error, so the caller can read it.
			object = new JSONObject(response);
			if(object.has("error")) {
				if(object.getString("error").equals("INVALID_ACCESS_TOKEN")) {
					SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
					editor.clear();
					editor.commit();

					Intent intent = new Intent(context, MainActivity.class);
					context.startActivity(intent);
					((Activity) context).finish();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e){
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Files become parts named attachment1 to attachmentN in list order, followed by one text part
	 * per parameter. The token travels only in the Authorization header. The method never returns
	 * null: any failure gives {"error":{"message":"error"}}.
	 */
	public JSONObject postWithFilesJSONObject(String url, List<NameValuePair> params, ArrayList<File> files) {
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();

		//set bodytype
		requestBodyBuilder.setType(MultipartBody.FORM);

		//add files
		for(int i = 0; i < files.size(); i++) {
			Log.i("Quik attachment" + (i+1), files.get(i).getPath());
			Log.i("Quik attachment" + (i+1), files.get(i).getName());

			// Every file is sent as application/octet-stream, whatever its real type.
			requestBodyBuilder.addFormDataPart(
					"attachment" + (i+1),
					files.get(i).getName(),
					RequestBody.create(MediaType.parse("application/octet-stream"), files.get(i)));
		}

		for(int i = 0; i < params.size(); i++)
			requestBodyBuilder.addFormDataPart(params.get(i).getName(), params.get(i).getValue());

		RequestBody requestBody = requestBodyBuilder.build();

		Request request = new Request.Builder()
				.header("Authorization", "Bearer " + getAccessToken())
				.url(url)
				.post(requestBody)
				.build();

		try {
			Response response = client.newCall(request).execute();

			// Any non-2xx status is turned into an IOException so it reaches the shared error
			// reply below.
			if(!response.isSuccessful()) {
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			// string() reads the whole body. A body that is not a JSON object also ends up in the
			// error reply.
			return new JSONObject(response.body().string());
		} catch(Exception e) {
			e.printStackTrace();
			JSONObject object = new JSONObject();
			try {
				JSONObject err = new JSONObject();
				err.put("message", "error");
				object.put("error", err);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			return object;
		}
	}


}
