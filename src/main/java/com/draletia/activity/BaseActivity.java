package com.draletia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.User;
import com.draletia.util.FileDownloader;

/***
 * Common Activity that contains logic for handling the Options Menu, the Header Bar and the Authentication Wall.
 */
public class BaseActivity extends Activity {
	//TODO: Think of a way to not have to instantiate these dialogs until they're used, since most of them will rarely ever be used.
	public static final int DIALOG_HIDING_USER = 241; 
	/**
	 * Dialog ids share one switch in onCreateDialog with any subclass ids passed to super, so each
	 * value must stay distinct.
	 */
	public static final int DIALOG_DELETING_FRIEND = 342; 

	public static final int DIALOG_DELETE_FRIEND_PROMPT = 14424; 

	public static final int CONTACTING_TWITTER_DIALOG_KEY = 54155;
	public static final int CONTACTING_FACEBOOK_DIALOG_KEY = 54156;
	public static final int LOGGING_OUT_DIALOG_KEY = 442344;
	
	public static final int MENU_LOGOUT_ID = 23455;
	public static final int MENU_EDIT_PROFILE_ID = 111525;
	
	public static final int ACTIVITY_PROFILE_EDITOR = 1444124;

	/**
	 * Keys accepted by configureHeaderBar; any other value is ignored there.
	 */
	protected static final int HEADER_BAR_BUTTON_BACK = 1;
	protected static final int HEADER_BAR_BUTTON_REFRESH = 2;
	protected static final int HEADER_BAR_BUTTON_POST = 3;

	protected static final String NOTIFICATION_KEY_ICON = "icon";
	protected static final String NOTIFICATION_KEY_ACTIVITY = "activity";
	protected static final String NOTIFICATION_KEY_SUFFIX = "suffix";
	protected static final String NOTIFICATION_KEY_SUBJECT = "subject";

	private static final int DIALOG_KEY_PLS_LOGIN = 1234234;
	
	private static final int MENU_HOME_ID = 123;
	
	private DraletiaDbAdapter mDbAdapter;
	private View mHeaderButtonBack;
	private View mHeaderButtonPost;
	protected View mHeaderButtonRefresh;
	private boolean isOverriden = false;
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Header buttons are looked up before super.onCreate, so they are found only if a content
		// view already exists at this point; otherwise the fields stay null and every later use
		// skips them.
		this.mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		this.initializeHeaderButtons();
		super.onCreate(savedInstanceState);
	}

	private void initializeHeaderButtons() {	
		this.mHeaderButtonPost = this.findViewById(R.id.post_button);
		if (this.mHeaderButtonPost != null) {
			this.mHeaderButtonPost.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePostClick(v);
				}
			});
		}
		
		this.mHeaderButtonBack = this.findViewById(R.id.back_button);
		if (this.mHeaderButtonBack != null) {
			this.mHeaderButtonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleBackClick();
				}

			});
		}
		
	
		View draletiaLogo = this.findViewById(R.id.draletia_logo);
		if (draletiaLogo != null) {
			draletiaLogo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBackHome();
				}

			});
		}
	}

	protected void handleBackClick() {
		BaseActivity.this.finish();
	}

	
	protected void handlePostClick(View v) {
		// Navigation happens only when redirectIfNotLoggedIn returns false, meaning a login was
		// found and no dialog was shown.
		if (!redirectIfNotLoggedIn()){
			Intent postFace = new Intent(v.getContext()
					.getApplicationContext(), PostFace.class);
			// CLEAR_TOP removes the activities above an existing PostFace instead of stacking a
			// second one.
			postFace.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			BaseActivity.this.startActivity(postFace);
		}

		//TODO: if it's not posted yet (and thus cancelled), then prompt the user do the same thing as back
		
	}
	
	
	
	
	private void goBackHome() {
		if (!redirectIfNotLoggedIn()){
			Intent goHome = new Intent(BaseActivity.this
					.getApplicationContext(), TabbedNav.class);
			// CLEAR_TOP returns to an existing TabbedNav and drops the screens above it.
			goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			BaseActivity.this.startActivity(goHome);
		}
	}
	
	/**
	 * Returns true when no login is stored (checkIsLogin is zero or less) after showing the login
	 * prompt; callers must then skip their action.
	 */
	protected boolean redirectIfNotLoggedIn() {
		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter
				.getInstance(getApplicationContext());
		if (dbAdapter.checkIsLogin() <= 0) {
			this.showDialog(DIALOG_KEY_PLS_LOGIN);
			return true;
		} else {
			return false;
		}
	}

	// END AUTH WALL
	
	protected Dialog onCreateDialog(int key) {
		ProgressDialog progressDialog;
		AlertDialog.Builder dialog;
		// showDialog creates each id once and reuses it, so the text set here is fixed for the
		// activity's lifetime.
		Dialog dialogToShow = null;
		
		switch (key) {

		// ////////////  Begin In Progress Dialogs ///////////
	
		case DIALOG_HIDING_USER:
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setMessage(getResources().getText(
					R.string.hiding_user));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialogToShow = progressDialog;
			break;
			
		case DIALOG_DELETING_FRIEND:
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setMessage(getResources().getText(
					R.string.deleting_friend));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialogToShow = progressDialog;
			break;
		
		case DIALOG_DELETE_FRIEND_PROMPT:	
			dialog = new AlertDialog.Builder(BaseActivity.this);
			dialog.setTitle(getString(R.string.delete_friend_dialog_title));
			dialog.setMessage("");
			dialog.setPositiveButton(getString(R.string.generic_dialog_yes_label),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
					}
				});
			dialog.setNegativeButton(getString(R.string.generic_dialog_no_label),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
					}
				});
			dialogToShow =  dialog.create();
			break;		
			
		case CONTACTING_TWITTER_DIALOG_KEY:
			//AUTHENTICATING
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setMessage(getResources().getText(
					R.string.contacting_twitter));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialogToShow = progressDialog;
			break;
			
		case CONTACTING_FACEBOOK_DIALOG_KEY:	
			//AUTHENTICATING
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setMessage(getResources().getText(
					R.string.contacting_facebook));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialogToShow = progressDialog;
			break;
	
		case LOGGING_OUT_DIALOG_KEY:
			// LOGGING OUT
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setMessage(getResources().getText(
					R.string.logging_out_dialog_text));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialogToShow = progressDialog;
			break;

			// END in progress dialogs
			
		

		
		
		case DIALOG_KEY_PLS_LOGIN:
			// The dialog is cancelable by default, so Back dismisses it and leaves the user on the
			// current screen; only OK goes to Login and finishes this activity.
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.please_login_dialog_title);
			dialog.setMessage(R.string.please_login_dialog_msg);
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int id) {
							Intent login = new Intent(
									getApplicationContext(),
									Login.class);
							login
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(login);
							finish();
						}
					});
			
			dialogToShow = dialog.create();
			break;
			
			
		
		default:
			// Ids not handled here go to the framework, which returns null for them.
			return super.onCreateDialog(key);
		}
	

		return dialogToShow;
	}
	
	
	public void updateWidget() {
		// Broadcast a widget update
		Intent widgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		sendBroadcast(widgetIntent);
	}
	
	protected boolean isActivityOverridden() {
		return this.isOverriden;
	}

	protected void setActivityOverriden(boolean isOverriden) {
		this.isOverriden = isOverriden;
	}
	
	
	/**
	 * Opens the latest face of the FaceViewable that's been clicked.
	 * Starts a TabbedNav activity if it's us, a HisFacesViewer if it's him.
	 * @param clickedFace
	 */
	//TODO: if HIS, then behave like ProfileClickListener
	public void openDraletia(FaceViewable clickedFace) {
		String destinationUserId = clickedFace.getUserId();
		
		// A face without a user id opens nothing.
		if (destinationUserId != null){
			//TODO: Bean Factory
			User contact = new User();
			contact.setUserId(destinationUserId);
			
			DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
			
			// The stored login id is compared as a string with the face's user id; a match means
			// the face belongs to the logged-in user.
			if (destinationUserId.equals(dbAdapter.checkIsLogin().toString())){
				//  Start the home activity
				Intent profileIntent = new Intent(getApplicationContext(), TabbedNav.class);
				profileIntent.putExtra(TabbedNav.EXTRA_KEY_START_TAB_IDX, TabbedNav.TAB_IDX_MYFACES);
				this.startActivity(profileIntent);
			}else {
				//  Start the HisFacesViewer
				Intent viewProfile = new Intent(getApplicationContext(), HisFacesViewer.class);
				viewProfile.putExtra("targetId", clickedFace.getUserId());
				viewProfile.putExtra("targetFirstName", clickedFace.getFirstName());
				viewProfile.putExtra("targetLastName", clickedFace.getLastName());
				viewProfile.putExtra("targetHimOrHer", clickedFace.getHimOrHer());
				this.startActivity(viewProfile);
			}
		}
	}


	public void openFriendAsker(FaceViewable currentFace) {
		//  Start the FriendAsker
		Intent friendAsker = new Intent(getApplicationContext(), FriendAsker.class);
		friendAsker.putExtra("user_id", currentFace.getUserId());
		friendAsker.putExtra("first", currentFace.getFirstName());
		friendAsker.putExtra("last", currentFace.getLastName());
		friendAsker.putExtra("latestFacePath", currentFace.getImageFileName());
		this.startActivity (friendAsker);
	}

	
	public AbsListView.LayoutParams getGridViewLayoutParams() {
		// AbsListView.LayoutParams takes pixels, so 80 x 80 renders smaller on denser screens.
		return new AbsListView.LayoutParams(80, 80);
	}

	public void TODO_TOAST(String functionName) {
		Toast.makeText(this, "TODO: " + functionName,
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Configures the header bar, setting the buttons passed in to this function as VISIBLE.
	 * All other ones are left unchanged.
	 * Accepts a variable number of parameter.
	 * 
	 * @param headerInts The keys for the buttons that will be displayed. Can be BACK | Refresh | Post or any combination of them
	 */
	protected void configureHeaderBar(int ... headerInts) {
		//TODO: use an ENUM instead of ints
		//TODO: figure out a better way to doing this, where I don't have to check each one against each header button.
		//		maybe I can try keeping a Map?
		for (int currentInt : headerInts){
			switch (currentInt){
				case HEADER_BAR_BUTTON_BACK:
					if (this.mHeaderButtonBack != null){
						this.mHeaderButtonBack.setVisibility(View.VISIBLE);
					}		
					break;
				case HEADER_BAR_BUTTON_REFRESH:
					if (this.mHeaderButtonRefresh != null){
						this.mHeaderButtonRefresh.setVisibility(View.VISIBLE);
					}
					break;
				case HEADER_BAR_BUTTON_POST:
					if (this.mHeaderButtonPost != null){
						this.mHeaderButtonPost.setVisibility(View.VISIBLE);	
					}
					break;
			} 
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
	    // Order values 1 and 2 place Logout before Edit Profile.
	    MenuItem logoutMenuItem = menu.add(0, MENU_LOGOUT_ID, 1, R.string.logout);
	    logoutMenuItem.setIcon(R.drawable.menu_logout_icon);
	    
	    MenuItem editProfileMenuItem = menu.add(0, MENU_EDIT_PROFILE_ID, 2, R.string.menu_edit_profile);
	    editProfileMenuItem.setIcon(R.drawable.menu_edit_profile_icon);
	    
	    return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
	    switch (item.getItemId()) {
		    case MENU_LOGOUT_ID:
		    	new LogoutTask().execute();
		    	break;
		    	
		    
		    case MENU_EDIT_PROFILE_ID:
		    	displayProfileEditor();
		    	break;
		    	
		    default:
		    	result = super.onMenuItemSelected(featureId, item);
	    }
	    return result;
	}
	
	
	private void displayProfileEditor() {
		Intent profileEditor = new Intent(getApplicationContext(), EditProfile.class);
		// The editor's result comes back to onActivityResult under ACTIVITY_PROFILE_EDITOR.
		startActivityForResult(profileEditor, BaseActivity.ACTIVITY_PROFILE_EDITOR);
	}

	
	/**
	 * Logout runs off the main thread because it clears the database and deletes files; the
	 * progress dialog covers that time.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// The login is cleared before the widget broadcast, so a refreshed widget already sees
			// the logged-out state.
			mDbAdapter.logoutUser();
			mDbAdapter.deleteUserSettings();
			// DELETE INTERNAL STORAGE WHEN LOGOUT
			FileDownloader.deleteInternalStorage(getApplicationContext());

			updateWidget();
			return null;
		}
		
		protected void onPostExecute(Void nothing) {
			// Removed rather than dismissed: an activity destroyed meanwhile has no dialog left.
			removeDialog(LOGGING_OUT_DIALOG_KEY); 
        	Intent logout = new Intent(getApplicationContext(), Login.class);
			// Login starts a fresh task, so no logged-in screen stays behind it.
			logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(logout);
			finish();
			super.onPostExecute(nothing);
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(LOGGING_OUT_DIALOG_KEY); 
			super.onPreExecute();
		}
	}
}
