/*
 * Shows the installed package's version name in the settings text view and closes on goBack.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Settings screen: shows the app's version.
 */
public class SettingsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		String versionName = "";
		try {
			// If the lookup fails, versionName stays "" and the version string is formatted with
			// it.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.text)).setText(getString(R.string.version, versionName));
	}

	/**
	 * Ends this screen, so the one that opened it shows again.
	 */
	public void goBack(View v) {
		finish();
	}
}
