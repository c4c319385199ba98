/*
 * Runs the home screen: a grid of friends' faces read from the local database, a panel for the
 * user's most recent face, and an optional public-faces pane. On each resume it registers a
 * login-complete receiver and chooses one of three paths: a full login when stored settings are
 * blank, a one-time data refresh after a successful login, or a plain redraw. Background refreshes
 * are requested by broadcast, and their completion redraws every view from the database. The
 * mOnLogin flag links onResume, the login receiver, startBackgroundRefresh and
 * onBackgroundRefreshComplete. Hiding the public pane saves the setting locally and then sends it
 * to the server on a background task.
 */
package com.draletia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.HomeFacesImageAdapter;
import com.draletia.adapter.PublicFacesImageAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.User;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.service.FirstTimeHomeChainingRefreshService;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.task.LoadFaceStatusTask;
import com.draletia.task.LoginTask;
import com.draletia.util.DateUtil;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;
import com.draletia.util.DraletiaServer;
import com.draletia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class Home extends RefreshableActivity {

	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog, so each
	 * value must stay distinct from the others.
	 */
	public static final int LOADING_DIALOG_KEY = 98;
	public static final int REFRESHING_DATA_DIALOG_KEY = 5;
	public static final int HIDING_PUBLIC_FACES_DIALOG_KEY = 6;
	
	public static final String AUTO_POST_FACE = "auto"; 

	public static final String TAG = "Home";	
	private HomeFacesImageAdapter mFaceAdapter;
	private BroadcastReceiver mLoginReceiver;

	private List<Map<String, String>> mNotificationRowDetails;

	private User mCurrentUser;

	private TextView mRecentFaceText;
	private TextView mRecentFaceTimeAgoText;
	private Button mRecentFaceAudioButton;
	private ImageView mRecentFaceImage;
	private GridView mPublicFacesGrid;
	private UserSettings mUserSettings;
	private View mPublicFacesPane;
	private View mPublicFacesPaneHideText;
	private TextView mEmptyTextView;
	private GridView mGridView;
	
	/**
	 * Set when onResume starts a login or a post-login refresh, and cleared by
	 * onBackgroundRefreshComplete or by a plain resume; while true, refreshes go to the first-time
	 * service and completion dismisses the progress dialogs.
	 */
	private boolean mOnLogin = false;
	/**
	 * Keeps the post-login refresh to a single run; it is saved in onSaveInstanceState under
	 * "loginRefreshed" and restored so a recreated activity does not repeat the refresh.
	 */
	private boolean mLoginRefreshed = false;

	private DraletiaDbAdapter mDbAdapter;
	private Context mCtx;
	/**
	 * Decoded once in onCreate and reused as placeholders whenever the recent face is not in the
	 * cache.
	 */
	private Bitmap mDefaultFaceMale;
	private Bitmap mDefaultFaceFemale;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mCtx = getApplicationContext();
		mDbAdapter = DraletiaDbAdapter.getInstance(mCtx);
		// Read once here; the empty recent-face panel later uses this user's gender to choose its
		// placeholder.
		mCurrentUser = mDbAdapter.getLoginUser();

		mDefaultFaceMale = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.default_face_male);
		mDefaultFaceFemale = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.default_face_female);
		
		setTheme(R.style.Theme_NoTitleBarLight);
		setContentView(R.layout.home);

		mRecentFaceAudioButton = (Button) findViewById(R.id.recent_face_audio_button);
		mRecentFaceText = (TextView) findViewById(R.id.recent_face_text);

		mRecentFaceTimeAgoText = (TextView) findViewById(R.id.recent_face_time_ago_text);
		mRecentFaceImage = (ImageView) findViewById(R.id.recent_face);

		initializePublicFacePaneViews();

		mGridView = (GridView) findViewById(R.id.gridview);
		// The clicked grid position is passed to FaceViewer as POSITION_KEY, so the viewer works
		// with the same indexing as the home adapter.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent showFace = new Intent(getApplicationContext(), FaceViewer.class);
				showFace.putExtra(DraletiaConstants.POSITION_KEY, position);
				startActivity(showFace);
			}
		});
		mGridView.setOnItemLongClickListener(new FaceGridLongClickListener(this));
		mEmptyTextView = (TextView) findViewById(R.id.empty_message);

		super.onCreate(savedInstanceState);
		// Reads the login user again from the database and expects one to exist, because its names
		// are used directly.
		initializeHelloHeader();
	}

	private void initializePublicFacePaneViews() {
		mPublicFacesPaneHideText = findViewById(R.id.public_faces_pane_hide_text);
		mPublicFacesPane = findViewById(R.id.public_faces_pane);
		mPublicFacesGrid = (GridView) findViewById(R.id.public_faces_grid);
		mPublicFacesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent showFace = new Intent(getApplicationContext(), PublicFaceViewer.class);
				showFace.putExtra(DraletiaConstants.POSITION_KEY, position);
				startActivity(showFace);
			}
		});		
		mPublicFacesGrid.setOnItemClickListener(new PublicFaceGridItemClickListener());
		mPublicFacesGrid.setOnItemLongClickListener(new FaceGridLongClickListener(this));

		// The pane's slide-out animation starts before it is set to GONE; the setting is then
		// saved and an information dialog is shown.
		mPublicFacesPaneHideText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPublicFacesPane.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.slide_out));
				mPublicFacesPane.setVisibility(View.GONE);
				processHidePublicFaces();
				showDialog(HIDING_PUBLIC_FACES_DIALOG_KEY);
			}
		});
	}

	/**
	 * The database is updated before the server call, so later refreshUserSettings calls keep the
	 * pane hidden even if the upload fails. mUserSettings must already be loaded, which
	 * refreshUserSettings does in onResume.
	 */
	private void processHidePublicFaces() {
		mUserSettings.setPublicFacesVisible(false);
		mDbAdapter.updateUserSettings(mUserSettings);
		// start asynchronous task to send the updated settings to the server
		new UpdateUserSettingsTask().execute(); 
	}

	private void initializeHelloHeader() {
		User loginUser = mDbAdapter.getLoginUser();
		TextView loginHello = (TextView)findViewById(R.id.login_user_hello);
		if (loginHello != null) {
			loginHello.setText(loginUser.getFirstName() + " " + loginUser.getLastName());
		}
	}

	private void refreshFriendsHeader() {
		TextView friendsCount = (TextView)findViewById(R.id.login_friend_count);
		int friendCount = mDbAdapter.countFriends();
		// Chooses singular or plural: 1 gives "1 Friend", while 0 gives "0 Friends" and 3 gives "3
		// Friends".
		if (friendCount == 1) {
			friendsCount.setText("1"+" Friend");
		} else {
			friendsCount.setText(friendCount +" "+ "Friends");
		}
	}

	/**
	 * Order matters: refreshRecentFaceView runs last because it reads the adapter rebuilt by
	 * refreshAndDisplayGrid. The public grid is filled according to the pane's visibility as it
	 * stands before refreshUserSettings updates it.
	 */
	private void refreshDataViewFromDb(boolean doLayoutAnimation) {
		refreshFriendsHeader();
		refreshAndDisplayGrid(doLayoutAnimation);
		refreshUserSettings();
		refreshRecentFaceView();
	}

	/**
	 * The panel prefers a caption, cut to a limit of 70, over an audio button, and falls back to
	 * fixed text. Both the image and the text open the recent face in the viewer.
	 */
	private void refreshRecentFaceView() {
		if (mFaceAdapter != null && mFaceAdapter.getRecentStatus() != null) {
			final FaceStatus recentStatus = mFaceAdapter.getRecentStatus();
			// Initialize the view.
			mRecentFaceImage.setTag(recentStatus);
			if (StringUtil.hasLength(recentStatus.getCaption())) {
				mRecentFaceText.setText(
						StringUtil.truncateText(recentStatus.getCaption(), 70));
				mRecentFaceText.setVisibility(View.VISIBLE);
				mRecentFaceAudioButton.setVisibility(View.GONE);
			} else if (StringUtil.hasLength(recentStatus.getAudioURL())) { 
				mRecentFaceText.setVisibility(View.GONE);
				mRecentFaceAudioButton.setVisibility(View.VISIBLE);
				mRecentFaceAudioButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String audioURL = recentStatus.getAudioURL();
						try {
							// A new player is made on each click; the button reads "playing" until
							// completion releases the player and sets its label back.
							MediaPlayer mediaPlayer = new MediaPlayer();
							mediaPlayer.reset();
							mediaPlayer.setDataSource(audioURL);
							mediaPlayer.prepare();
							mRecentFaceAudioButton.setText(R.string.playing_audio);
							mediaPlayer.start();
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									mRecentFaceAudioButton.setText(R.string.play_status_button);
								}
							});
						} catch (IOException ex) {
							Log.e(getClass().getSimpleName(), "Error occurred playing audio: "+audioURL, ex);
						}
					}
				});
			} else {
				mRecentFaceText.setText("Your Latest Face");
				mRecentFaceText.setVisibility(View.VISIBLE);
				mRecentFaceAudioButton.setVisibility(View.GONE);
			}
			mRecentFaceTimeAgoText.setText("posted " + DateUtil.timeAgoInWords(recentStatus.getDateCreated()));
			mRecentFaceTimeAgoText.setVisibility(View.VISIBLE);
			// On a cache miss, a placeholder chosen by gender is shown right away ("m" gives male,
			// anything else female), and LoadFaceStatusTask receives the image view so it can load
			// the real face in the background.
			Bitmap initialFace = FaceCache.getCachedFace(mCtx, recentStatus.getImageFileName(), null, FaceCache.FACE_VIEWER_SIZE);
			if (initialFace == null) {
				if (recentStatus.getGender().equals("m")) {
					initialFace = mDefaultFaceMale;
				} else {
					initialFace = mDefaultFaceFemale;
				}
				new LoadFaceStatusTask(mCtx, mRecentFaceImage, recentStatus, FaceCache.FACE_VIEWER_SIZE).execute();
			}
			mRecentFaceImage.setImageBitmap(initialFace);
			mRecentFaceImage.setOnLongClickListener(new FaceGridLongClickListener(this));
			mRecentFaceImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleRecentFaceClick();
				}
			});
			mRecentFaceText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleRecentFaceClick();
				}
			});
		} else {
			// Reached when there is no adapter or no recent status; clicks on the image or text
			// then go to handlePostClick instead of a viewer.
			mRecentFaceText.setText(R.string.recent_face_empty_text);
			mRecentFaceText.setVisibility(View.VISIBLE);
			mRecentFaceAudioButton.setVisibility(View.GONE);
			mRecentFaceTimeAgoText.setVisibility(View.GONE);
			mRecentFaceImage.setImageResource("m".equals(mCurrentUser.getGender()) ? R.drawable.default_face_male
					: R.drawable.default_face_female);
			mRecentFaceImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePostClick(v);
				}
			});
			mRecentFaceText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePostClick(v);
				}
			});
		}
	}

	private void handleRecentFaceClick() {
		Intent showFace = new Intent(getApplicationContext(), FaceViewer.class);
		// Uses the adapter's index of the recent status, so FaceViewer opens at the same position
		// as that face in the grid.
		showFace.putExtra(DraletiaConstants.POSITION_KEY, mFaceAdapter.getRecentStatusIdx());
		startActivity(showFace);
	}

	private void refreshUserSettings() {
		// Settings are re-read from the database on every refresh, and the pane's visibility
		// follows the stored flag.
		mUserSettings = mDbAdapter.readUserSettings();
		mPublicFacesPane.setVisibility(mUserSettings.isPublicFacesVisible() ? View.VISIBLE: View.GONE);
	}

	private void refreshAndDisplayPublicGrid(View publicFacesPane, GridView publicFacesGrid, boolean doLayoutAnimation) {
		// A hidden pane keeps whatever adapter it had; a visible one gets a new adapter on each
		// call.
		if (publicFacesPane.getVisibility() == View.VISIBLE) {
			BaseAdapter adapter = new PublicFacesImageAdapter(
					getApplicationContext(), FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
			publicFacesGrid.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Without animation, any running animation on the grid is cleared; otherwise the
			// layout animation replays over the new items.
			if (!doLayoutAnimation) {
				publicFacesGrid.clearAnimation();
			} else {
				publicFacesGrid.startLayoutAnimation();
			}

		}
	}

	private void refreshAndDisplayGrid(boolean doLayoutAnimation) {
		// A new adapter is built on every refresh with the current login check. With zero items
		// the grid is hidden and the no-faces message is shown instead.
		updateWidget();
		mFaceAdapter = new HomeFacesImageAdapter(getApplicationContext(), FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams(), mDbAdapter.checkIsLogin());
		if (mFaceAdapter.getCount() > 0) {
			mGridView.setAdapter(mFaceAdapter);
			if (doLayoutAnimation) {
				mGridView.startLayoutAnimation();
			}
			showView(ViewType.GRID);
		} else {
			showView(ViewType.EMPTY, R.string.home_friends_no_faces_msg);
		}

		refreshAndDisplayPublicGrid(mPublicFacesPane, mPublicFacesGrid, doLayoutAnimation);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, which creates a new receiver each time, so
		// every unregister matches exactly one register.
		unregisterReceiver(mLoginReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {

		IntentFilter userLoggedInFilter = new IntentFilter(
				LoginTask.LOGIN_COMPLETE);
		// Instantiates the receiver for login completion
		mLoginReceiver = new LoginReceiver();
		// Registers the login receiver and its intent filter
		registerReceiver(mLoginReceiver, userLoggedInFilter, DraletiaConstants.PERMISSION_PRIVATE_BROADCAST, null);
		// Blank settings lead to the login path: a loading dialog is shown and LoginTask runs with
		// the stored credentials, and LoginReceiver handles the result.
		if (mDbAdapter.isUserSettingsBlank()) {
			showDialog(LOADING_DIALOG_KEY);
			mOnLogin = true;
			User loginUser = mDbAdapter.getLoginUser();
			new LoginTask(this, loginUser.getEmail(), loginUser.getPassword(), false).execute(); 
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				// The successful-login extra is removed and mLoginRefreshed is set, so later
				// resumes of the same intent do not start the refresh again.
				if (intent.getBooleanExtra(Login.EXTRA_KEY_SUCCESSFUL_LOGIN, false) && !mLoginRefreshed) {
					intent.removeExtra(Login.EXTRA_KEY_SUCCESSFUL_LOGIN);
					showDialog(REFRESHING_DATA_DIALOG_KEY);
					mOnLogin = true;
					mLoginRefreshed = true;
					startBackgroundRefresh();
				} else {
					// A plain resume dismisses any leftover refreshing dialog and ends the login
					// state.
					removeDialog(REFRESHING_DATA_DIALOG_KEY);
					mOnLogin = false;
				}
			}
		}
		// The views are always redrawn from the database straight away without animation; fresh
		// server data arrives later through onBackgroundRefreshComplete.
		refreshDataViewFromDb(false);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("loginRefreshed", mLoginRefreshed);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLoginRefreshed = savedInstanceState.getBoolean("loginRefreshed");
	}
	
	@Override
	public void onBackgroundRefreshComplete() {
		// Progress dialogs are dismissed only on the login path; every completion still redraws
		// the views with the layout animation.
		if (mOnLogin) {
			removeDialog(REFRESHING_DATA_DIALOG_KEY);
			removeDialog(Home.LOADING_DIALOG_KEY);
			mOnLogin = false;
		}
		refreshDataViewFromDb(true);
	}

	@Override
	public void startBackgroundRefresh() {
		// While the login state is active, the broadcast goes to the first-time refresh service;
		// otherwise it goes to the regular home refresh service.
		if (mOnLogin) {
			sendBroadcast(new Intent(
					FirstTimeHomeChainingRefreshService.ACTION_REFRESH_STRING));
		} else {
			sendBroadcast(new Intent(
					HomeChainingRefreshService.ACTION_REFRESH_STRING));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == ACTIVITY_PROFILE_EDITOR) {
			// After a profile edit, the greeting header and the widget are refreshed.
			if (resultCode == EditProfile.RESULT_PROFILE_UPDATED) {
				initializeHelloHeader();
				updateWidget();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by showDialog the first time an id is used. Both progress dialogs are
		// indeterminate and can be cancelled, and the information dialog's OK button only
		// dismisses it.
		Dialog dialog;
		switch (id) {
		case REFRESHING_DATA_DIALOG_KEY:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getResources().getText(
					R.string.refreshing_data_dialog_text));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			dialog = progress;
			break;
			
		case LOADING_DIALOG_KEY:
			ProgressDialog loadingProgress = new ProgressDialog(this);
			loadingProgress.setMessage(getResources().getText(
					R.string.loading));
			loadingProgress.setIndeterminate(true);
			loadingProgress.setCancelable(true);
			dialog = loadingProgress;
			break;				
		case HIDING_PUBLIC_FACES_DIALOG_KEY:
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
			infoDialog.setTitle(R.string.hiding_public_faces_dialog_title);
			infoDialog.setMessage(R.string.hiding_public_faces_dialog_message);
			infoDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int i) {
				}
			});
			dialog = infoDialog.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private enum ViewType {
		EMPTY, GRID
	}

	/**
	 * Always dismisses the loading dialog first. On success it starts the refresh; mOnLogin is
	 * still true at this point, so the first-time service is used. On failure the user sees a
	 * generic toast while the server message goes to the log, and a failure without a message is
	 * silent.
	 */
	public class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			removeDialog(LOADING_DIALOG_KEY);
			boolean success = intent.getBooleanExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
			if (success) { 
				startBackgroundRefresh();
			} else {
				if (intent.getStringExtra(DraletiaConstants.EXTRA_MESSAGE_KEY) != null) {
					String msg = intent.getStringExtra(DraletiaConstants.EXTRA_MESSAGE_KEY);
					Toast.makeText(context, R.string.data_refresh_unexpected_error, Toast.LENGTH_LONG).show();
					Log.e(TAG, "Unexpected exception on login: "+msg);
				}
			}
		}
	}

	private void showView(ViewType type) {
		showView(type, null);
	}

	/**
	 * EMPTY needs a message resource id, because the Integer is unboxed for setText; the
	 * one-argument overload passes null and is only used here with GRID.
	 */
	private void showView(ViewType type, Integer messageResId) {
		switch (type) {
		case GRID:
			mEmptyTextView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			break;
		case EMPTY:
			mGridView.setVisibility(View.GONE);
			mEmptyTextView.setText(messageResId);
			mEmptyTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Posts the profile fields and the public-faces flag to the edit-profile URL. A null response,
	 * or a success attribute that does not parse as "true" (including a missing attribute, which
	 * DOM returns as an empty string), shows an error toast.
	 */
	private class UpdateUserSettingsTask extends AsyncTask<Void, Void, Element> {

		@Override
		protected Element doInBackground(Void... arg0) {
			final List<Part> addlParams = constructAdditionalParams();
			return DraletiaServer.getServerXML(
					getApplicationContext(), getString(R.string.edit_profile_url), addlParams);
		}
		
		@Override
		protected void onPostExecute(Element responseXml) {
			if (responseXml != null) {
				boolean success = Boolean.parseBoolean(responseXml.getAttribute(DraletiaConstants.STATUS_XML_ATTRIB_SUCCESS));
				if (!success) {
					Toast.makeText(Home.this, "Error saving setting to server!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Home.this, "Error saving setting to server!", Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(responseXml);
		}
		
		/**
		 * Builds four string parts from the current login user and mUserSettings; it runs on the
		 * background thread and reads the settings object that processHidePublicFaces has just
		 * changed.
		 */
		private List<Part> constructAdditionalParams() {
			User currentUser = mDbAdapter.getLoginUser();
			List<Part> addlParams = new ArrayList<Part>(4);
			addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_EMAIL, currentUser.getEmail()));
			addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_FIRST_NAME, currentUser.getFirstName()));
			addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_LAST_NAME, currentUser.getLastName()));
			addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_IS_PUB_FACES_VISIBLE, Boolean.toString(mUserSettings.isPublicFacesVisible())));
			return addlParams;
		}

		
	}

	private class PublicFaceGridItemClickListener implements
			AdapterView.OnItemClickListener {
		/**
		 * Opens PublicFaceViewer with the clicked position in the public-faces grid.
		 */
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			final Intent viewFaceIntent = new Intent(getApplicationContext(), PublicFaceViewer.class);
			viewFaceIntent.putExtra(DraletiaConstants.POSITION_KEY, position);
			startActivity(viewFaceIntent);
		}
	}
}
