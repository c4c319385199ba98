/*
 * Routes the app at launch. It broadcasts the alarm-reset action, then asks the db adapter for the
 * logged-in user id. It opens TabbedNav with that id under "user_id", or Login, and finishes so
 * this screen leaves the back stack.
 */
package com.draletia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;

public class Starter extends Activity {
	
	public static final String RESET_DRALETIA_SERVICE_ALARM = "com.draletia.action.RESET_DRALETIA_SERVICE_ALARM";

	private DraletiaDbAdapter mDbAdapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.starter);
		sendBroadcast(new Intent(RESET_DRALETIA_SERVICE_ALARM));
		
		mDbAdapter = DraletiaDbAdapter.getInstance(this);
		long userId = mDbAdapter.checkIsLogin();
		
		// Only a positive id counts as logged in; zero or a negative value goes to Login.
		if (userId > 0) {
			Intent startTabbedNav = new Intent(getApplicationContext(), TabbedNav.class);
			startTabbedNav.putExtra("user_id", userId);
			startActivity(startTabbedNav);
		} else {
			Intent login = new Intent(getApplicationContext(), Login.class);
			startActivity(login);
		}
		finish();
	}
}
