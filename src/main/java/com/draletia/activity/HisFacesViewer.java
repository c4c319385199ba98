/*
 * Shows another user's faces in one grid and that user's friends in a second grid, with a menu to
 * ask them to be friends or to delete them as a friend. onCreate reads the target's id and names
 * from the launching intent, shows the loading view and broadcasts a refresh request. The request
 * goes to the full refresh action when the local database says the two are friends, otherwise to
 * the public-only action. refreshDataViewFromDb later rebuilds both grid adapters and chooses
 * between grid, empty message and friends pane.
 */
package com.draletia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.HisFacesImageAdapter;
import com.draletia.adapter.HisFriendsImageAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.Friend;
import com.draletia.bean.User;
import com.draletia.service.HisFacesChainingRefreshService;
import com.draletia.service.HisPublicFacesChainingRefreshService;
import com.draletia.task.DeleteFriendTask;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;

public class HisFacesViewer extends RefreshableActivity {
	/**
	 * Keys for the intent extras this activity reads; the friends grid reuses them to open this
	 * same activity for another user.
	 */
	public static final String TARGET_USER_ID = "targetId";
	public static final String TARGET_FIRST_NAME = "targetFirstName";
	public static final String TARGET_LAST_NAME = "targetLastName";
	public static final String TARGET_HIM_OR_HER = "targetHimOrHer";
	
	/**
	 * Filled once from the intent extras in initializeTargetUserDetails and used for every title,
	 * message and request after that.
	 */
	private String mTargetUserId, mTargetFirstName, mTargetLastName, mTargetHimOrHer;

	public static final String TAG = "MyFacesViewer";
	public static final int ACTIVITY_FACE_VIEWER = 1;

	private GridView mGridView;
	
	/**
	 * Holds this activity so the dialog's click listener can hand it to DeleteFriendTask.
	 */
	private RefreshableActivity mCtx;

	private DraletiaDbAdapter mDbAdapter;
	
	/**
	 * Menu item ids; onPrepareOptionsMenu adds only one of the two at a time, depending on
	 * friendship.
	 */
	public static final int MENU_DELETE_FRIEND = 1,
							 MENU_ASK_FRIEND = 2;
	
	/**
	 * Set by updateActivityTitle and shown in the loading layout.
	 */
	private String mTargetUserLoadingMessage;
	
	private View mFriendsPane, mLoadingLayout;
	
	private GridView mFriendsGridView;

	private TextView mEmptyMessage, mFriendsGridEmptyMessage;

	private View mElseHeaderBar;

	/**
	 * Called when the activity is first created.
         **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The database adapter must exist before initializeTargetUserDetails, which calls
		// isFriendsWith through updateActivityTitle.
		mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		
		mCtx = this;
		setTheme(R.style.Theme_NoTitleBarLight);
		setContentView(R.layout.his_faces_viewer);
		
		// Views are looked up first, because initializeTargetUserDetails writes into the title and
		// loading views of the layout set just above.
		initializeViews();
		initializeTargetUserDetails();
		
		super.onCreate(savedInstanceState);

		mElseHeaderBar.setVisibility(View.VISIBLE);
		configureHeaderBar(HEADER_BAR_BUTTON_BACK, HEADER_BAR_BUTTON_REFRESH, HEADER_BAR_BUTTON_POST);
		
		// Runs last, so the loading view replaces whatever the layout shows first.
		startBackgroundRefresh();
	}

	private void initializeViews() {
		mElseHeaderBar = findViewById(R.id.else_header_bar);
		
		mFriendsPane = findViewById(R.id.my_friends_pane);
		mLoadingLayout = findViewById(R.id.loading_layout);

		mEmptyMessage = (TextView) findViewById(R.id.empty_message);
		
		mGridView = (GridView) findViewById(R.id.my_faces_grid);
		mFriendsGridView = (GridView) findViewById(R.id.my_friends_grid);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the clicked position is passed, with no face id.
				Intent showFace = new Intent(getApplicationContext(), HisFaceViewer.class);
				showFace.putExtra(DraletiaConstants.POSITION_KEY, position);
				startActivityForResult(showFace, ACTIVITY_FACE_VIEWER);
			}
		});
		
		mGridView.setOnItemLongClickListener(new FaceGridLongClickListener(this));
		
		mFriendsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each friend cell carries its Friend in the view tag; a friend without a user id
				// does nothing when clicked.
				Friend clickedFriend = (Friend) view.getTag();
				String userId = clickedFriend.getUserId();
				if (userId != null) {
					User user = new User();
					user.setUserId(userId);
					Intent friendFaces = new Intent(view.getContext().getApplicationContext(), HisFacesViewer.class);
					friendFaces.putExtra(TARGET_USER_ID, clickedFriend.getUserId());
					friendFaces.putExtra(TARGET_FIRST_NAME, clickedFriend.getFirstName());
					friendFaces.putExtra(TARGET_LAST_NAME, clickedFriend.getLastName());
					friendFaces.putExtra(TARGET_HIM_OR_HER, clickedFriend.getHimOrHer());
					// This code also appears as the result code that onActivityResult forwards.
					startActivityForResult(friendFaces, REQUEST_CODE_GLOBAL_REFRESH);
				}
			}
		});
		
		mFriendsGridView.setOnItemLongClickListener(new FaceGridLongClickListener(this));
		
		mFriendsGridEmptyMessage = (TextView) findViewById(R.id.my_friends_grid_empty_message);		
	}

	private void initializeTargetUserDetails() {
		Intent intent = getIntent();

		Bundle extras = intent.getExtras();

		// Without extras the activity cannot work, so it fails at once. A single missing extra
		// instead gives a null string, which shows as "null" in the titles.
		if (extras == null) {
			Log.e("HisFacesViewer", "Null Intent!");
			throw new IllegalStateException("Null Intent!");
		}

		mTargetUserId = extras.getString(TARGET_USER_ID);
		mTargetFirstName = extras.getString(TARGET_FIRST_NAME);
		mTargetLastName = extras.getString(TARGET_LAST_NAME);
		mTargetHimOrHer = extras.getString(TARGET_HIM_OR_HER);
		
		// Must come before setting the loading text, because it is what sets
		// mTargetUserLoadingMessage.
		updateActivityTitle();
		
		TextView loadingText = (TextView) findViewById(R.id.loading_message);
		loadingText.setText(mTargetUserLoadingMessage);
		
		TextView friendsPaneTitle = (TextView) findViewById(R.id.my_friends_pane_title);
		friendsPaneTitle.setText(mTargetFirstName + "'s Friends");
	}

	private void updateActivityTitle() {
		TextView activityTitle = (TextView) findViewById(R.id.my_faces_viewer_title);
		// Set here as well as the title so that every call to this method also refreshes the
		// loading message.
		mTargetUserLoadingMessage = getString(R.string.draletia_loading_message);
		
		// Friends see the full name and the general title; anyone else sees the first name and the
		// public-only title.
		if (mDbAdapter.isFriendsWith(new User(mTargetUserId))) {
			activityTitle.setText(mTargetFirstName + " " + mTargetLastName + "'s " + getString(R.string.draletia));
		} else {
			activityTitle.setText(mTargetFirstName + "'s " + getString(R.string.public_faces_only));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a child returns result code REQUEST_CODE_GLOBAL_REFRESH (the same code used as the
		// friend-viewer request code), it is passed on as this activity's own result. Any other
		// result is not forwarded.
		if (resultCode == REQUEST_CODE_GLOBAL_REFRESH) {
			setResult(resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Re-reads friendship for the title, so the title changes after a friend is deleted or added.
	 */
	private void refreshDataViewFromDb(boolean doLayoutAnim) {
		updateActivityTitle();
		updateAndDisplayGrid(doLayoutAnim);
	}
	
	private void showLoadingView() {
		mGridView.setVisibility(View.GONE);
		mEmptyMessage.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
	}

	private void updateAndDisplayGrid(boolean doAnim) {
		BaseAdapter gridAdapter = new HisFacesImageAdapter(getApplicationContext(), FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
		
		// A non-empty face grid gives the friends pane weight 2.3; an empty one leaves the
		// layout's weight. The weight is never set back, so it stays 2.3 after a later empty
		// result.
		if (gridAdapter.getCount() > 0) {
			LinearLayout.LayoutParams paneParams = (LinearLayout.LayoutParams) mFriendsPane.getLayoutParams();
			paneParams.weight = 2.3f;
			mFriendsPane.setLayoutParams(paneParams);
		}
		
		updateFriendsPane();
		// Runs after updateFriendsPane, so the pane is shown whichever branch that took.
		mFriendsPane.setVisibility(View.VISIBLE);
		
		if (gridAdapter.getCount() > 0) {
			mLoadingLayout.setVisibility(View.GONE);
			mEmptyMessage.setVisibility(View.GONE);
			mGridView.setAdapter(gridAdapter);
			mGridView.setVisibility(View.VISIBLE);
	
			if (doAnim) {
				mGridView.startLayoutAnimation();
			}
		} else {
			showEmptyView();
		}
		
	}

	private void updateFriendsPane() {
		BaseAdapter friendsAdapter = new HisFriendsImageAdapter(getApplicationContext(), FaceCache.FACE_GRID_SIZE);
		if (friendsAdapter.getCount() > 0) {
			mFriendsGridView.setAdapter(friendsAdapter);
			mFriendsGridView.setVisibility(View.VISIBLE);
			mFriendsGridEmptyMessage.setVisibility(View.GONE);
		} else {
			mFriendsPane.setVisibility(View.GONE);
			mFriendsGridView.setVisibility(View.GONE);
			// With a first name of "Ann" and a him-or-her of "her", the text reads "<prefix> Ann?
			// <suffix1> her <suffix2>", each part joined by single spaces.
			mFriendsGridEmptyMessage.setText(getString(R.string.friends_grid_empty_message_prefix) + " " + mTargetFirstName 
												+ "? " + getString(R.string.friends_grid_empty_message_suffix1) + " " + mTargetHimOrHer 
												+ " " + getString(R.string.friends_grid_empty_message_suffix2));
			mFriendsGridEmptyMessage.setVisibility(View.VISIBLE);
		}
	}

	private void showEmptyView() {
		mGridView.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		TextView emptyMessage = (TextView) findViewById(R.id.empty_message);
		emptyMessage.setText(mTargetFirstName + " " + getString(R.string.their_faces_empty_suffix));
		mEmptyMessage.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both items are removed before one is added back, so repeated calls never leave
		// duplicates or a stale choice after the friendship changes.
		menu.removeItem(MENU_DELETE_FRIEND);
		menu.removeItem(MENU_ASK_FRIEND);
		
		if (mDbAdapter.isFriendsWith(new User(mTargetUserId))) {
			menu.add(Menu.NONE, MENU_DELETE_FRIEND, Menu.NONE, R.string.menu_delete_friend)
			.setIcon(R.drawable.menu_delete_face_icon);
		} else {
			menu.add(Menu.NONE, MENU_ASK_FRIEND, Menu.NONE, R.string.menu_ask_to_be_friends)
			.setIcon(R.drawable.menu_friends_icon);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_DELETE_FRIEND:
			showDialog(DIALOG_DELETE_FRIEND_PROMPT);
			handled = true;
			break;
		case MENU_ASK_FRIEND:
			spawnFriendAsker();
			handled = true;
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}

		return handled;
	}

	private void spawnFriendAsker() {
		Intent askFriend = new Intent(getApplicationContext(), FriendAsker.class);
		// The target's id and names go out under their own short keys, not the keys this activity
		// reads.
		askFriend.putExtra("user_id", mTargetUserId);
		askFriend.putExtra("first", mTargetFirstName);
		askFriend.putExtra("last", mTargetLastName);
		askFriend.putExtra("latestFacePath", getLatestFacePath());
		
		startActivity(askFriend);
	}
	
	/*
	 * get the image file name of the first face shown in the grid, or an empty string if none is shown.
	 */
	private String getLatestFacePath() {
		String path;
		// Item 0 is the latest face, wherever the grid is scrolled. With no faces, the result is an
		// empty string.
		if (mGridView.getCount() == 0) {
			path = "";
		} else {
			// Item 0 is taken to be a FaceViewable; any other adapter item type would fail this
			// cast.
			FaceViewable face = (FaceViewable) mGridView.getItemAtPosition(0);
			path = face.getImageFileName();
		}
		return path;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		// This must match the id passed to showDialog for the delete-friend menu item.
		case DIALOG_DELETE_FRIEND_PROMPT:
			final AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(getString(R.string.delete_friend_dialog_prompt_prefix) + " " 
					+ mTargetFirstName + "'s " + getString(R.string.delete_friend_dialog_prompt_suffix));
			// The button is rebuilt each time the dialog is shown, so it always acts on the
			// current target.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.generic_dialog_yes_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only the user id is set on the status handed to the delete task.
							FaceStatus status = new FaceStatus();
							status.setUserId(mTargetUserId);
							
							new DeleteFriendTask(mCtx, status).execute();
						}
					});
			break;

		default:
			break;
		}
		
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// While the loading view or the empty message is showing, the grid is GONE, so resuming
		// then does not rebuild anything.
		if (mGridView.getVisibility() == View.VISIBLE) {
			refreshDataViewFromDb(false);
		}
	}
	
	@Override
	public void onBackgroundRefreshComplete() {
		// Animates the grid here, unlike the quiet rebuild done on resume.
		refreshDataViewFromDb(true);
	}
	
	@Override
    public void startBackgroundRefresh() {
		showLoadingView();
		
		Intent refreshFaces = new Intent();
		// The target id must be a decimal long string, or parseLong throws. It is sent as a long,
		// while the incoming extra under the same key is a String.
		refreshFaces.putExtra(TARGET_USER_ID, Long.parseLong(mTargetUserId));
		if (mDbAdapter.isFriendsWith(new User(mTargetUserId))) {
			refreshFaces.setAction(HisFacesChainingRefreshService.ACTION_REFRESH_STRING);
		} else {
			refreshFaces.setAction(HisPublicFacesChainingRefreshService.ACTION_REFRESH_STRING);
		}
		// The refresh is a broadcast identified only by its action, so whichever receiver matches
		// that action handles it.
		sendBroadcast(refreshFaces);
    }
}
