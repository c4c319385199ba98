/*
 * Activity with no UI. It asks the database for the position of the latest of my statuses with new
 * responses and, unless it gets -1, opens MyFaceViewer there. It finishes itself in either case.
 */
package com.draletia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.util.DraletiaConstants;

public class GoToNewestMyFaceResponse extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		int index = dbAdapter.fetchLatestMyStatusIndexWithNewResponses();
		if (index != -1) {
			Intent showFace = new Intent(getApplicationContext(), MyFaceViewer.class);
			showFace.putExtra(DraletiaConstants.POSITION_KEY, index);
			startActivity(showFace);
		}
		finish();
		
		super.onCreate(savedInstanceState);
	}

}
