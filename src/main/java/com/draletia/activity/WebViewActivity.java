/*
 * Shows a WebView with JavaScript enabled, loading the URL that the launching intent carries as
 * its action string rather than as data or an extra.
 */
package com.draletia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.draletia.R;

/**
 * General Activity for loading a WebView with a URL passed through the Intent.
 * 
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.web_view_activity);
		super.onCreate(savedInstanceState);

		WebView webViewer = (WebView) findViewById(R.id.web_viewer);
		webViewer.getSettings().setJavaScriptEnabled(true);
		webViewer.loadUrl(getIntent().getAction());
	}

}
