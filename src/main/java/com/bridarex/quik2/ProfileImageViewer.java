/*
 * Shows one image from the url extra. onCreate shows a spinner and starts ImageViewTask, which
 * downloads and decodes the image into bmImg on a worker thread, then hides the spinner and sets
 * the bitmap on the UI thread.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ProfileImageViewer extends Activity {
	String url = "";
	ImageView imageView;
	ProgressBar mProgressCircle;
	/**
	 * Written by the worker thread and read in onPostExecute; it stays null if the download or
	 * decoding fails.
	 */
	Bitmap bmImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_viewer);
		
		url = getIntent().getStringExtra("url");

		imageView = (ImageView) findViewById(R.id.viewer);
		mProgressCircle = (ProgressBar) findViewById(R.id.progressCircle);

		mProgressCircle.setVisibility(View.VISIBLE);
		new ImageViewTask().execute();
	}
	
	class ImageViewTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			URL myFileUrl = null;
	        try {
	            myFileUrl = new URL(url);
	            // The cast requires an https URL.
	            HttpsURLConnection conn = (HttpsURLConnection) myFileUrl.openConnection();
	            conn.setDoInput(true);
	            conn.connect();
	            InputStream is = conn.getInputStream();
	            // decodeStream returns null for data it cannot decode, which leaves the ImageView
	            // empty.
	            bmImg = BitmapFactory.decodeStream(is);
	            is.close();
	            conn.disconnect();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Errors are only logged, so onPostExecute still runs and hides the spinner.
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgressCircle.setVisibility(View.INVISIBLE);
			imageView.setImageBitmap(bmImg);
		}
	}
}
