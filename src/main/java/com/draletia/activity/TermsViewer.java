/*
 * Shows the terms of use: onCreate sets the window title from a string resource, then inflates the
 * terms layout.
 */
package com.draletia.activity;

import android.app.Activity;
import android.os.Bundle;

import com.draletia.R;

/**
 * Shows the terms of use.
 */
public class TermsViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.terms_viewer_title);
		setContentView(R.layout.terms_viewer);
	}

}
