/*
 * Activity with no UI. It asks the database for the position of the latest of his statuses with
 * new responses and, unless it gets -1, opens HisFaceViewer there. It finishes itself in either
 * case.
 */
package com.draletia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.util.DraletiaConstants;

public class GoToNewestHisFaceResponse extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		int index = dbAdapter.fetchLatestHisStatusIndexWithNewResponses();
		if (index != -1) {
			Intent showFace = new Intent(getApplicationContext(), HisFaceViewer.class);
			showFace.putExtra(DraletiaConstants.POSITION_KEY, index);
			startActivity(showFace);
		}
		finish();
		
		super.onCreate(savedInstanceState);
	}

}
