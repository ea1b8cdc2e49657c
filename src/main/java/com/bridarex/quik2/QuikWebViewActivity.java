/*
 * Displays a local file in a full-screen WebView built in code, with no layout resource. The
 * "filename" extra must be a filesystem path, which is turned into a file URI for loadUrl; without
 * the extra, new File(null) throws.
 */
package com.bridarex.quik2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows a downloaded .htm/.html file, named by the "filename" extra.
 */
public class QuikWebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(Uri.fromFile(new File(getIntent().getStringExtra("filename"))).toString());
	}
}
