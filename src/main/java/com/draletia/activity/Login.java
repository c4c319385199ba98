/*
 * Runs the sign-in screen: it logs in with an email and password, opens sign-up, sends
 * password-reset requests and shows a grid of public faces. Login runs in LoginTask, and its
 * outcome comes back as a LOGIN_COMPLETE broadcast to LoginReceiver. That receiver is registered
 * only between onResume and onPause. A successful login starts TabbedNav and closes this screen. A
 * failed login removes the loading dialog and shows a toast or the invalid-user dialog. All
 * dialogs are built lazily in onCreateDialog, keyed by the integer ids below.
 * ForgotPasswordSubmitTask posts the email and turns the server's XML reply into one of three
 * result dialogs.
 */
package com.draletia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.PublicFacesImageAdapter;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.service.PublicStatusRefreshService;
import com.draletia.task.LoginTask;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Login extends RefreshableActivity {
	
	/**
	 * Log tag used when an unexpected login error message is written out.
	 */
	private static String TAG = Login.class.getCanonicalName();
	
	/**
	 * Request code for SignUp; onActivityResult switches on it to pick up the new account's
	 * credentials.
	 */
	public final static int ACTIVITY_SIGN_UP = 1;
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog. Each
	 * must be unique because the activity caches one created dialog per id until removeDialog
	 * discards it.
	 */
	private static final int LOADING_DIALOG_KEY = 1;
	private static final int INVALID_USER_DIALOG_KEY = 2;
	private static final int PLEASE_WAIT_DIALOG_KEY = 4;
	private static final int FORGOT_PW_DIALOG_KEY = 3;
	private static final int FORGOT_PW_UNKNOWN_EMAIL_DIALOG_KEY = 6;
	private static final int ERROR_SUBMITTING_PW_DIALOG_KEY = 5;
	private static final int FORGOT_PW_SUBMITTED_DIALOG_KEY = 7;
	/**
	 * Extra keys read from the SignUp result intent in onActivityResult.
	 */
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	/**
	 * Extra set to true on the intent that opens TabbedNav after a successful login.
	 */
	public static final String EXTRA_KEY_SUCCESSFUL_LOGIN = "loginSuccess";

	private EditText mEmailField;
	private EditText mPasswordField;
	private ImageButton mLoginButton;
	private ImageButton mSignupButton;
	private View mForgotPwText;
	/**
	 * Taken from the login broadcast and forwarded to TabbedNav; it is 0 when the broadcast
	 * carries no "user_id".
	 */
	private Long mUserId;
	private GridView mLoginFaceGrid;
	private boolean mIsAutoPost;
	/**
	 * A new receiver is created in every onResume and unregistered in onPause, so this always
	 * points at the one currently registered.
	 */
	private BroadcastReceiver mLoginReceiver;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mLoginFaceGrid = (GridView) findViewById(R.id.login_face_grid);
		mForgotPwText = findViewById(R.id.forgot_pw_hint_text);
		mEmailField = (EditText) findViewById(R.id.email_field);
		mPasswordField = (EditText) findViewById(R.id.password_field);
		mLoginButton = (ImageButton) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Editable emailInput = mEmailField.getText();
				Editable passwordInput = mPasswordField.getText();
				// Both fields must be non-empty; otherwise the click does nothing and shows no
				// message.
				if (emailInput.length() > 0 && passwordInput.length() > 0) {
					InputMethodManager mgr = (InputMethodManager) Login.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before the loading dialog appears.
					mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					Login.this.showDialog(LOADING_DIALOG_KEY);
					// The last argument is false for a manual login and true after sign-up. The
					// result is not returned here; it arrives later as the LOGIN_COMPLETE
					// broadcast.
					new LoginTask(getApplicationContext(), mEmailField.getText().toString(), mPasswordField.getText().toString(), false).execute();
				}
			}
		});

		mForgotPwText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Login.this.showDialog(FORGOT_PW_DIALOG_KEY);
			}
		});

		mSignupButton = (ImageButton) findViewById(R.id.sign_up_button);
		mSignupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started for a result so that the new account's email and password come back
				// through onActivityResult.
				Intent signUp = new Intent(v.getContext(), SignUp.class);
				startActivityForResult(signUp, ACTIVITY_SIGN_UP);
			}
		});
		
		mLoginFaceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent showFace = new Intent(getApplicationContext(), PublicFaceViewer.class);
				// The tapped grid position tells PublicFaceViewer which face to open first.
				showFace.putExtra(DraletiaConstants.POSITION_KEY, position);
				startActivity(showFace);
			}
		});
		
		mLoginFaceGrid.setOnItemLongClickListener(new FaceGridLongClickListener(this));

		// Only asks for a refresh here. The grid gets its adapter in refreshDataViewFromDb, which
		// runs when onBackgroundRefreshComplete is called.
		startBackgroundRefresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Process activity results
		switch (requestCode) {
			case (ACTIVITY_SIGN_UP):
				// Log in with the credentials of the newly signed up user
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The fields are filled with the new credentials so they are still visible if
					// this automatic login fails.
					Login.this.showDialog(LOADING_DIALOG_KEY);
					String email = data.getStringExtra(KEY_EMAIL);
					String password = data.getStringExtra(KEY_PASSWORD);
					mEmailField.setText(email);
					mPasswordField.setText(password);
					new LoginTask(getApplicationContext(), email, password, true).execute();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		// Login results sent while the activity is paused are missed, because the receiver exists
		// only between onResume and onPause. The permission argument accepts broadcasts only from
		// senders holding PERMISSION_PRIVATE_BROADCAST. The null handler delivers them on the main
		// thread.
		IntentFilter userLoggedInFilter = new IntentFilter(LoginTask.LOGIN_COMPLETE);
        mLoginReceiver = new LoginReceiver();
        registerReceiver(mLoginReceiver, userLoggedInFilter, DraletiaConstants.PERMISSION_PRIVATE_BROADCAST, null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Must pair with the registration in onResume; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(mLoginReceiver);
		super.onPause();
	}


	// Creates dialogs as necessary
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case LOADING_DIALOG_KEY:
			// Busy dialog indicating processing is occurring
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getResources().getText(R.string.logging_in));
			loadingDialog.setIndeterminate(true);
			// Cancelling only hides the dialog; LoginTask keeps running and its broadcast is still
			// handled.
			loadingDialog.setCancelable(true);
			dialog = loadingDialog;
			break;
		case PLEASE_WAIT_DIALOG_KEY:
			// Busy dialog indicating processing is occurring
			ProgressDialog pleaseWaitDialog = new ProgressDialog(this);
			pleaseWaitDialog.setMessage(getResources().getText(R.string.please_wait));
			pleaseWaitDialog.setIndeterminate(true);
			pleaseWaitDialog.setCancelable(true);
			dialog = pleaseWaitDialog;
			break;
		case INVALID_USER_DIALOG_KEY:
			// Invalid user dialog.
			AlertDialog.Builder invalidDialog = new AlertDialog.Builder(this);
			invalidDialog.setTitle(R.string.invalid_user_dialog_title);
			invalidDialog.setMessage(R.string.invalid_user_dialog_message);
			// The empty listener just lets the button dismiss the dialog.
			invalidDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog = invalidDialog.create();
			break;
		case FORGOT_PW_UNKNOWN_EMAIL_DIALOG_KEY:
			// Forgot password attempted on unknown e-mail dialog.
			AlertDialog.Builder forgotPwUnknownEmailDialog = new AlertDialog.Builder(this);
			forgotPwUnknownEmailDialog.setTitle(R.string.forgot_pw_unknown_email_title);
			forgotPwUnknownEmailDialog.setMessage(R.string.forgot_pw_unknown_email_message);
			forgotPwUnknownEmailDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog = forgotPwUnknownEmailDialog.create();
			break;
		case ERROR_SUBMITTING_PW_DIALOG_KEY:
			// Error submitting forgotten password dialog.
			AlertDialog.Builder errorSubmittingPwDialog = new AlertDialog.Builder(this);
			errorSubmittingPwDialog.setTitle(R.string.server_error);
			errorSubmittingPwDialog.setMessage(R.string.forgot_pw_error_msg);
			errorSubmittingPwDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog = errorSubmittingPwDialog.create();
			break;
		case FORGOT_PW_DIALOG_KEY:
			// The dialog is cached after its first creation, so this inflated view, and any email
			// typed into it, is reused each time the dialog opens.
			final LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.forgot_pw_dialog, null);
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.forgot_pw_dialog_title)
					.setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Assumes the EditText is the second child of the forgot_pw_dialog
							// layout; a different child order breaks this cast.
							EditText emailInput = (EditText) textEntryView.getChildAt(1);
							// An empty email only shows a toast; the dialog still closes because
							// the positive button dismisses it.
							if(emailInput.length() > 0){
								ForgotPasswordSubmitTask forgotPwSubmitTask = new ForgotPasswordSubmitTask(emailInput.getText().toString());
								forgotPwSubmitTask.execute();
							}
							else{
								Toast.makeText(getApplicationContext(), R.string.forgot_pw_email_required_message, Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			dialog = builder.create();
			break;
		case FORGOT_PW_SUBMITTED_DIALOG_KEY:
			// Forgot password request submitted dialog.
			AlertDialog.Builder forgotPwSubmittedDialog = new AlertDialog.Builder(this);
			forgotPwSubmittedDialog.setTitle(R.string.forgot_pw_submitted_title);
			forgotPwSubmittedDialog.setMessage(R.string.forgot_pw_submitted_message);
			forgotPwSubmittedDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dialog = forgotPwSubmittedDialog.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * Handles the three login outcomes: success opens the main tabs, an error message shows a
	 * generic toast and logs the message, and anything else is treated as bad credentials.
	 */
	public class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);

			// Launch the next activity if successful login detected.
			if (success) {
				// The "auto" flag is forwarded to the home screen as AUTO_POST_FACE.
				mUserId = intent.getLongExtra("user_id", 0);
				mIsAutoPost = intent.getBooleanExtra("auto", false);
				Intent homeIntent = new Intent(context, TabbedNav.class);
				homeIntent.putExtra("user_id", mUserId);
				homeIntent.putExtra(Home.AUTO_POST_FACE, mIsAutoPost);
				homeIntent.putExtra(EXTRA_KEY_SUCCESSFUL_LOGIN, true);
				startActivity(homeIntent);
				Login.this.finish(); // Close this activity to return to the tab activity
			}
			else if (intent.getStringExtra(DraletiaConstants.EXTRA_MESSAGE_KEY) != null)  {
				Login.this.removeDialog(LOADING_DIALOG_KEY);
				String msg = intent.getStringExtra(DraletiaConstants.EXTRA_MESSAGE_KEY);
				Toast.makeText(context, R.string.login_unexpected_error, Toast.LENGTH_LONG).show();
				Log.e(TAG, "Unexpected exception on login: " + msg); // Write out the error message for easier debugging
			}
			else {
				// The loading dialog is removed, not just dismissed, so the next login attempt
				// creates a fresh one.
				Login.this.removeDialog(LOADING_DIALOG_KEY);
				Login.this.showDialog(INVALID_USER_DIALOG_KEY);
			}
		}
	}
	
	private void refreshDataViewFromDb() {
		// A new adapter is built on every refresh, so the grid always shows the current data at
		// FACE_GRID_SIZE.
		mLoginFaceGrid.setAdapter(new PublicFacesImageAdapter(Login.this, FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams()));
		mLoginFaceGrid.startLayoutAnimation();
		mLoginFaceGrid.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackgroundRefreshComplete() {
		refreshDataViewFromDb(); // Refresh the display
	}
	
	@Override
	public void startBackgroundRefresh() {
		// Refreshes by broadcasting the public-status refresh action rather than calling a service
		// directly.
		sendBroadcast(new Intent(PublicStatusRefreshService.ACTION_REFRESH_STRING));
	}

	
	/**
	 * The Login screen has no options menu.
	 * 
	 * @param menu
	 *            The options menu.
	 * 
	 * @return false, so no menu is shown.
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return (false);
	}
	
	/**
	 * The steps run in order: onPreExecute shows the wait dialog on the UI thread, doInBackground
	 * posts the email off the UI thread, and onPostExecute removes the wait dialog and shows the
	 * result dialog.
	 */
	private class ForgotPasswordSubmitTask extends AsyncTask<Void, Void, Element> {

		private String mEmailInput;
		
		public ForgotPasswordSubmitTask(String emailInput) {
			mEmailInput = emailInput;
		}
		
		protected void onPreExecute() {
			showDialog(PLEASE_WAIT_DIALOG_KEY);
			super.onPreExecute();
		}
		
		@Override
		protected Element doInBackground(Void... params) {
			Part emailInput = new StringPart(DraletiaConstants.POST_PARAM_NAME_EMAIL, mEmailInput);

			List<Part> additionalParts = new ArrayList<Part>(1); //Max parts ever needed
			additionalParts.add(emailInput);
			
			// A null result means the request failed; processServerResponse maps that to the
			// server-error dialog.
			return DraletiaServer.getServerXML(
					getApplicationContext(),
					getString(R.string.forgot_password_url),
					additionalParts,
					false);
		}
		
		protected void onPostExecute(Element result) {
			removeDialog(PLEASE_WAIT_DIALOG_KEY);
			
			processServerResponse(result);
			
			super.onPostExecute(result);
		}
		
		private void processServerResponse(Element responseXml) {
			if (responseXml != null) {
				// Boolean.parseBoolean treats any value other than "true" (ignoring case),
				// including a missing attribute, as false. Such a reply therefore shows the
				// unknown-email dialog.
				boolean success = Boolean.parseBoolean(responseXml
						.getAttribute(DraletiaConstants.STATUS_XML_ATTRIB_SUCCESS));
				if (success) {
					showDialog(FORGOT_PW_SUBMITTED_DIALOG_KEY);
				}
				else{
					showDialog(FORGOT_PW_UNKNOWN_EMAIL_DIALOG_KEY);
				}
			} else {
				showDialog(ERROR_SUBMITTING_PW_DIALOG_KEY);
			}
		}

	}
	
}
