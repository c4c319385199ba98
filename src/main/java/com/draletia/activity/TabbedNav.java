/*
 * Hosts the home, friends, my-faces and messages activities as tabs under one header bar whose
 * post, back and refresh buttons forward clicks to the activity of the current tab. The header's
 * progress icon is switched on by a refresh click and by refresh-started broadcasts, and switched
 * off by refresh-complete broadcasts. Two receivers handle these broadcasts; they are registered
 * in onResume and released in onPause. A launching intent may pick the first tab with an index
 * extra, which onResume applies once and onRestoreInstanceState discards so that a restored
 * selection takes precedence.
 */
package com.draletia.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.draletia.R;
import com.draletia.util.DraletiaConstants;

/**
 * Activity for top level navigation of the application. Contains the user's
 * {@link Home} tab along with the friends, faces and messages tabs.
 * 
 */
public class TabbedNav extends TabActivity {

	/**
	 * Read in onResume and removed after use, so the requested tab is applied on one resume only.
	 */
	public static final String EXTRA_KEY_START_TAB_IDX = "tabIdx";

	/**
	 * Position of the my-faces tab, third in the order initializeTabWidget adds tabs, counting
	 * from 0 at home.
	 */
	public static final int TAB_IDX_MYFACES = 2;

	// key for storing the selected tab in the saved instance state
	private static final String EXTRA_KEY_SELECTED_TAB = "selTab";

	// Button IDs for the header controls
	protected static final int HEADER_BAR_BUTTON_BACK = 1;
	protected static final int HEADER_BAR_BUTTON_REFRESH = 2;
	protected static final int HEADER_BAR_BUTTON_POST = 3;

	private TabHost mTabHost;

	/**
	 * A new receiver is created on each onResume and unregistered in onPause.
	 */
	private DataRefreshCompleteReceiver mDataRefreshCompleteRcvr;
	private DataRefreshStartedReceiver mDataRefreshStartedRcvr;

	// View elements of the header bar
	private View mHeaderButtonPost;
	private View mHeaderButtonBack;
	private View mHeaderButtonRefresh;
	private View mProgressIcon;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_NoTitleBarLight);
		setContentView(R.layout.tabbed_nav);

		// Must come first, because onRestoreInstanceState and onResume both use mTabHost.
		initializeTabWidget();
		initializeHeaderButtons();
		mProgressIcon = findViewById(R.id.header_progress_icon);

		// make the refresh and post buttons visible
		configureHeaderBar(HEADER_BAR_BUTTON_REFRESH, HEADER_BAR_BUTTON_POST);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(EXTRA_KEY_SELECTED_TAB, mTabHost.getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		mTabHost.setCurrentTab(state.getInt(EXTRA_KEY_SELECTED_TAB, 0));
		// onRestoreInstanceState runs before onResume, so removing the extra here keeps onResume
		// from replacing the restored tab with the launch-time one.
		getIntent().removeExtra(EXTRA_KEY_START_TAB_IDX);
	}

	private void initializeHeaderButtons() {

		mHeaderButtonPost = findViewById(R.id.post_button);
		// Each header view may be absent from the layout; a missing one gets no listener and
		// configureHeaderBar skips it.
		if (mHeaderButtonPost != null) {
			mHeaderButtonPost.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every tab activity must extend BaseActivity, or this cast throws
					// ClassCastException when the button is clicked.
					BaseActivity currActivity = (BaseActivity) getCurrentActivity();
					currActivity.handlePostClick(v);
				}
			});
		}

		mHeaderButtonBack = findViewById(R.id.back_button);
		if (mHeaderButtonBack != null) {
			mHeaderButtonBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseActivity currActivity = (BaseActivity) getCurrentActivity();
					currActivity.handleBackClick();
				}
			});
		}

		mHeaderButtonRefresh = findViewById(R.id.refresh_button);
		if (mHeaderButtonRefresh != null) {
			mHeaderButtonRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// show progress
					updateProgressIconVisibility(true);

					// refresh the current activity
					RefreshableActivity refreshableActivity = (RefreshableActivity) getCurrentActivity();
					// The current tab must implement RefreshableActivity; the icon shown above
					// stays until a refresh-complete broadcast reaches
					// DataRefreshCompleteReceiver.
					refreshableActivity.startBackgroundRefresh();
				}

			});
		}

		// Unlike the buttons, the logo is not null-checked, so the layout must contain it.
		ImageView draletiaLogo = (ImageView) findViewById(R.id.draletia_logo);
		draletiaLogo.setImageResource(R.drawable.logo);
		draletiaLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// go to the home tab
				mTabHost.setCurrentTab(0);
			}
		});
	}

	private void initializeTabWidget() {
		// Tab indices follow the order of addTab: home 0, friends 1, my faces 2, messages 3. Only
		// the home intent copies the launching intent, so only Home sees its extras.
		mTabHost = getTabHost();

		// declare each tab
		Intent intent = new Intent(getIntent()).setClass(this, Home.class);
		ImageView homeTabView = new ImageView(this);
		homeTabView.setBackgroundResource(R.drawable.global_tab_home_selector);
		TabHost.TabSpec spec = mTabHost.newTabSpec("home").setIndicator(homeTabView)
				.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, FriendsViewer.class);
		ImageView friendsTabView = new ImageView(this);
		friendsTabView.setBackgroundResource(R.drawable.global_tab_friends_selector);
		spec = mTabHost.newTabSpec("friends").setIndicator(friendsTabView)
				.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, MyFacesViewer.class);
		ImageView myFacesTabView = new ImageView(this);
		myFacesTabView.setBackgroundResource(R.drawable.global_tab_myfaces_selector);
		spec = mTabHost.newTabSpec("my_faces").setIndicator(myFacesTabView)
				.setContent(intent);
		mTabHost.addTab(spec);

		intent = new Intent().setClass(this, MessagesViewer.class);
		ImageView messagesTabView = new ImageView(this);
		messagesTabView.setBackgroundResource(R.drawable.global_tab_messages_selector);
		spec = mTabHost.newTabSpec("messages").setIndicator(messagesTabView)
				.setContent(intent);
		mTabHost.addTab(spec);

		mTabHost.setCurrentTab(0);

	}

	/**
	 * Only makes the listed buttons visible and never hides any; values other than the three
	 * constants are ignored. For example, (2, 3) shows refresh and post.
	 */
	private void configureHeaderBar(int... headerInts) {
		for (int headerInt : headerInts) {
			switch (headerInt) {
			case HEADER_BAR_BUTTON_BACK:
				if (mHeaderButtonBack != null) {
					mHeaderButtonBack.setVisibility(View.VISIBLE);
				}
				break;
			case HEADER_BAR_BUTTON_REFRESH:
				if (mHeaderButtonRefresh != null) {
					mHeaderButtonRefresh.setVisibility(View.VISIBLE);
				}
				break;
			case HEADER_BAR_BUTTON_POST:
				if (mHeaderButtonPost != null) {
					mHeaderButtonPost.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	private void updateProgressIconVisibility(boolean visible) {
		if (mProgressIcon != null) {
			mProgressIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// Must mirror onResume, since unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		unregisterReceiver(mDataRefreshCompleteRcvr);
		unregisterReceiver(mDataRefreshStartedRcvr);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter refreshCompleteFilter = new IntentFilter(
				DraletiaConstants.DATA_REFRESH_COMPLETE);
		mDataRefreshCompleteRcvr = new DataRefreshCompleteReceiver();
		registerReceiver(mDataRefreshCompleteRcvr, refreshCompleteFilter);

		IntentFilter refreshStartedFilter = new IntentFilter(
				DraletiaConstants.DATA_REFRESH_STARTED);
		mDataRefreshStartedRcvr = new DataRefreshStartedReceiver();
		registerReceiver(mDataRefreshStartedRcvr, refreshStartedFilter);

		super.onResume();

		// switch to the start tab requested by the launching intent, if any
		int tabIdx = getIntent().getIntExtra(EXTRA_KEY_START_TAB_IDX, -1);
		// Index 0 and the -1 default for a missing extra leave the tab as it is; an extra of 2
		// selects my faces.
		if (tabIdx > 0) {
			mTabHost.setCurrentTab(tabIdx);
			// Only once: later resumes keep the user's tab.
			getIntent().removeExtra(EXTRA_KEY_START_TAB_IDX);
		}
	}

	/**
	 * Hides the progress icon when a data refresh has finished.
	 */
	public class DataRefreshCompleteReceiver extends BroadcastReceiver {
		/**
		 * Registered without a handler, so it runs on the main thread and may update the header
		 * view directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// stop showing progress
			updateProgressIconVisibility(false);
		}

	}

	/**
	 * Shows the progress icon when a data refresh has started.
	 */
	public class DataRefreshStartedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// show progress
			updateProgressIconVisibility(true);
		}

	}

}
