/*
 * Lets the logged-in user edit their name, email, password, face visibility, email notifications
 * and Twitter or Facebook sharing, then saves the changes to the server and the local database.
 * onCreate loads the user and UserSettings from the local database and fills the form. Submit runs
 * validateForm, then SubmitProfileEditTask posts the fields in the background. If the server
 * accepts them, persistProfileToDb writes them locally and the activity finishes with
 * RESULT_PROFILE_UPDATED. Checking a social box starts external authorization, whose result comes
 * back through onNewIntent and is stored in the shared mUserSettings, which the submit task reads.
 * mErrorStr carries the text from validation or task code into onPrepareDialog.
 */
package com.draletia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.FacebookAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.OAuthAdapter;
import com.draletia.adapter.TwitterAdapter;
import com.draletia.bean.User;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.task.PrepareOAuthTask;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;
import com.draletia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Activity that will let a user edit their profile information from the UI.
 * 
 */
public class EditProfile extends BaseActivity {
	
	/**
	 * Read from the local database in onCreate. Its fields seed the form, and its stored password
	 * is what validateForm checks the entered current password against.
	 */
	private User mCurrentUser;	
	/**
	 * Read once in onCreate and changed in place by the auth callbacks and toggles. The tokens
	 * held here are what the submit task sends, and persistProfileToDb writes the whole object
	 * back only after the server accepts.
	 */
	private UserSettings mUserSettings;
	private DraletiaDbAdapter mDbAdapter;
	private OAuthAdapter mTwitterAdapter;
	private FacebookAdapter mFacebookAdapter;

	/**
	 * Set as the result just before finishing after a successful update, so the caller can tell
	 * that the profile changed.
	 */
	public static final int RESULT_PROFILE_UPDATED = 5;
	
	/**
	 * Ids matched in this class's dialog switches take precedence over super.onCreateDialog. A
	 * clash with an id the base activity handles, such as CONTACTING_TWITTER_DIALOG_KEY, would
	 * hide that dialog.
	 */
	public static final int SUBMITTING_DIALOG_KEY = 2;
	public static final int SUBMIT_INVALID_DIALOG_KEY = 3;
	public static final int SUBMIT_ERROR_DIALOG_KEY = 4;
	
	// UI components
	private EditText mFirstNameField;
	private EditText mLastNameField;
	private EditText mEmailField;
	private EditText mPasswordField;
	private EditText mPasswordNewField;
	private EditText mPasswordNewConfirmField;
	private View mSubmitButton;
	private CheckBox mPublicFacesVisible;
	private View mPublicFacesVisibleText;
	private RadioButton mWidgetFacesPublicRadio;
	private RadioButton mWidgetFacesPrivateRadio;
	private CheckBox mEmailFaceResponses;
	private View mEmailFaceResponsesLabel;
	private CheckBox mEmailFriendRequests;
	private View mEmailFriendRequestsLabel;
	private CheckBox mEnableTwitter;
	private View mEnableTwitterLabel;
	private CheckBox mEnableFacebook;
	private View mEnableFacebookLabel;
	
	/**
	 * Text for whichever alert is shown next. It is set by local validation, by parsing server
	 * errors, or by the communication-failure path, and read in onPrepareDialog.
	 */
	private String mErrorStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initializeFormFields, which looks up every widget by id.
		setContentView(R.layout.edit_profile);
		
		mDbAdapter=DraletiaDbAdapter.getInstance(getApplicationContext());	
		mTwitterAdapter = TwitterAdapter.getInstance();
		mFacebookAdapter = FacebookAdapter.getInstance();
				
		// Both reads must happen before initializeFormFields, because that method copies these
		// values into the widgets.
		mCurrentUser = mDbAdapter.getLoginUser();
		mUserSettings = mDbAdapter.readUserSettings();
		
		initializeFormFields();
			
		mSubmitButton=(ImageButton) findViewById(R.id.submit_button);	
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// validateForm never returns null; an empty string means no message was appended,
            	// so the form is valid.
            	mErrorStr = validateForm();
            	if (mErrorStr==null || mErrorStr.equals("")){              	
                    // A fresh task is created on each click, because an AsyncTask instance can
                    // execute only once.
                    new SubmitProfileEditTask().execute();
            	}            	
            	else{            		
            		showDialog(SUBMIT_INVALID_DIALOG_KEY);
            	}            	
            }
        });     	
		
		super.onCreate(savedInstanceState);
		configureHeaderBar(HEADER_BAR_BUTTON_BACK);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
				
		// OAuth providers return here through a callback URL in the intent data, and each handler
		// runs only when its URL matches. Any other new intent is ignored.
		if (isTwitterCallback(intent)){
			this.handleTwitterAuth(intent);
		}else if(isFacebookCallback(intent)) {
			this.handleFacebookAuth(intent);
		}		
	}

	/**
	 * Finishes the Twitter authorization started by handleTwitterToggle. On success it marks
	 * sharing enabled and stores the token and secret in mUserSettings only; nothing is written
	 * locally until a successful submit. On failure it clears the settings and unchecks the box.
	 */
	private void handleTwitterAuth(Intent intent) {
		try {							
			boolean twitterAuthorized = mTwitterAdapter.handleOnAuthResume(intent);
			if (twitterAuthorized) {
				// success
				String token = mTwitterAdapter.getToken();
				String tokenSecret = mTwitterAdapter.getTokenSecret();
				
				mUserSettings.setTwitterEnabled(true);
				mUserSettings.setTwitterToken(token);
				mUserSettings.setTwitterTokenSecret(tokenSecret);
			} else {
				// failure
				this.clearTwitterUserSettings();
			}								
		}
		catch (Exception ex) { // if anything bad happens, just allow the user to continue
			
			// On any exception the settings and checkbox are left as they were and the user is
			// only told; the box is not reset here.
			Toast.makeText(this, getString(R.string.enable_twitter_error), Toast.LENGTH_LONG).show();
			
			Log.e("EditProfile", "Error occurred handling Twitter token!", ex);
		}
	}
	
	private void handleFacebookAuth(Intent intent) {
			// The Facebook result arrives as an intent extra; a missing or empty token is treated
			// as failure.
			String token = intent.getStringExtra(FacebookAdapter.EXTRA_ACCESS_TOKEN);
						
			if (StringUtil.hasLength(token)) {
				mUserSettings.setFacebookEnabled(true);
				mUserSettings.setFacebookToken(token);
			} else {
				this.clearFacebookUserSettings();
			}
	}	
	
	/**
	 * Resets the stored settings and the checkbox together so they stay in agreement. This is also
	 * the path taken when the user unchecks the box.
	 */
	private void clearTwitterUserSettings() {
		mUserSettings.setTwitterEnabled(false);
		mUserSettings.setTwitterToken(null);
		mUserSettings.setTwitterTokenSecret(null);
		
		this.mEnableTwitter.setChecked(false);
	}
	
	private void clearFacebookUserSettings() {
		mUserSettings.setFacebookEnabled(false);
		mUserSettings.setFacebookToken(null);
		
		this.mEnableFacebook.setChecked(false);
	}
	
	/**
	 * Twitter matches by prefix, so data with anything after the callback URL still counts. The
	 * Facebook check below requires exact equality.
	 */
	private boolean isTwitterCallback(Intent intent) {
		return (intent != null && 
				intent.getDataString() != null &&
				intent.getDataString().startsWith(TwitterAdapter.EDIT_PROFILE_CALLBACK_URL));
	}
	
	private boolean isFacebookCallback(Intent intent) {
		return (intent != null &&
				intent.getDataString() != null &&
				intent.getDataString().equals(FacebookAdapter.CALLBACK_URL_EDIT_PROFILE));
	}
		
	/**
	 * Runs only after the server reports success, and mirrors the accepted form into the local
	 * database. The new password is passed only when its field has text; otherwise null is passed.
	 */
	private void persistProfileToDb() {		
		mDbAdapter.updateLoginUser((mPasswordNewField.getText().length() > 0) ? mPasswordNewField.getText().toString().trim() : null, 
		        			   mFirstNameField.getText().toString(),
		        			   mLastNameField.getText().toString(),
		        			   mEmailField.getText().toString().trim());
		
		// The widget type is private whenever the public radio is not checked.
		if (mWidgetFacesPublicRadio.isChecked()) {
			this.mUserSettings.setWidgetFaceType(UserSettings.FaceType.PUBLIC);
		}
		else {
			this.mUserSettings.setWidgetFaceType(UserSettings.FaceType.PRIVATE);
		}
				
		this.mUserSettings.setPublicFacesVisible(mPublicFacesVisible.isChecked());
	    this.mUserSettings.setEmailFaceResponses(mEmailFaceResponses.isChecked());
	    this.mUserSettings.setEmailFriendRequests(mEmailFriendRequests.isChecked());

		
		// The Twitter and Facebook fields were already set on mUserSettings by the auth handlers,
		// so this single write saves them together with the values read above.
		mDbAdapter.updateUserSettings(mUserSettings);
	}
	
	private void profileUpdateComplete() {
		setResult(RESULT_PROFILE_UPDATED);
		finish();
	}
	
	/**
	 * Returns the messages joined together, each followed by a blank line; an empty result means
	 * the form is valid. A wrong current password returns at once with only that message, but an
	 * empty one keeps collecting. Example: empty current password, new "abc" and confirm "abd"
	 * gives the password-required message plus the confirmation message.
	 */
	public String validateForm(){
		StringBuilder errorStr = new StringBuilder();
		
		String enteredPassword = mPasswordField.getText().toString().trim();		
		if (enteredPassword.length()==0){
			errorStr.append(getString(R.string.edit_profile_validation_password) + "\n\n");
		}
		else if(!enteredPassword.equals(mCurrentUser.getPassword())) {
			errorStr.append(getString(R.string.edit_profile_password_incorrect) + "\n\n");
			return errorStr.toString();
		}
		
		// validate non-password fields
		if(new String(mEmailField.getText().toString().trim()).length()==0 ||
		   new String(mFirstNameField.getText().toString().trim()).length()==0 ||
		   new String(mLastNameField.getText().toString().trim()).length()==0
		){
			// A blank email, first name or last name, after trimming, all produce this one shared
			// message.
			errorStr.append(getString(R.string.edit_profile_validation_required) + "\n\n");
		}
				
		// Compared untrimmed, so "abc " and "abc" count as a mismatch. Two empty fields pass,
		// which means no password change.
		if (!mPasswordNewField.getText().toString().equals(mPasswordNewConfirmField.getText().toString())){
			errorStr.append(getString(R.string.edit_profile_validation_pw_confirm) + "\n\n");
		}
		
		return errorStr.toString();
		
	}
	
	/**
	 * Binds the widgets and makes each text label toggle its checkbox. It then fills the values
	 * from mCurrentUser and mUserSettings, which must already be loaded.
	 */
	private void initializeFormFields() {
		mEmailField=(EditText) findViewById(R.id.email_address_field);		
		mFirstNameField=(EditText) findViewById(R.id.first_name_field);
		mLastNameField=(EditText) findViewById(R.id.last_name_field);
		mPasswordField=(EditText) findViewById(R.id.password_field);
		mPasswordNewField=(EditText) findViewById(R.id.password_new_field);
		mPasswordNewConfirmField=(EditText) findViewById(R.id.password_new_confirm_field);
		
		mPublicFacesVisible=(CheckBox) findViewById(R.id.show_public_faces_checkbox);
		mPublicFacesVisibleText=findViewById(R.id.show_public_faces_text);
		mPublicFacesVisibleText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// toggle the check box on the click of the text
				mPublicFacesVisible.setChecked(!(mPublicFacesVisible.isChecked()));
			}
		});
		
		mWidgetFacesPublicRadio=(RadioButton) findViewById(R.id.edit_profile_widget_type_public);
		mWidgetFacesPrivateRadio=(RadioButton) findViewById(R.id.edit_profile_widget_type_private);
		
		mEmailFaceResponses=(CheckBox) findViewById(R.id.email_face_responses_checkbox);
		mEmailFaceResponsesLabel=findViewById(R.id.edit_profile_email_face_responses);
		mEmailFaceResponsesLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEmailFaceResponses.setChecked(!(mEmailFaceResponses.isChecked()));
				
			}
		});
		
		mEmailFriendRequests=(CheckBox) findViewById(R.id.email_friend_requests_checkbox);
		mEmailFriendRequestsLabel=findViewById(R.id.edit_profile_email_friend_requests);
		mEmailFriendRequestsLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEmailFriendRequests.setChecked(!(mEmailFriendRequests.isChecked()));
				
			}
		});
		
		mEnableTwitter=(CheckBox) findViewById(R.id.enable_twitter_checkbox);
		mEnableTwitterLabel=findViewById(R.id.enable_twitter_label);
		mEnableTwitterLabel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The label flips the box itself and then runs the same handler as the box. When
				// the box is clicked directly, its state has already changed before its listener
				// runs, so both paths see the new state.
				mEnableTwitter.setChecked(!(mEnableTwitter.isChecked()));
				handleTwitterToggle();
			}
		});
		mEnableTwitter.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				handleTwitterToggle();								
			}
		});
		
		mEnableFacebook=(CheckBox) findViewById(R.id.enable_facebook_checkbox);
		mEnableFacebookLabel=findViewById(R.id.enable_facebook_label);
		mEnableFacebookLabel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mEnableFacebook.setChecked(!(mEnableFacebook.isChecked()));
				handleFacebookToggle();
			}
		});
		mEnableFacebook.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				handleFacebookToggle();								
			}
		});
		
		// Values are filled after the listeners are attached. setChecked does not fire an
		// OnClickListener, so restoring the Twitter and Facebook boxes does not start
		// authorization.
		mEmailField.setText(mCurrentUser.getEmail());
		mFirstNameField.setText(mCurrentUser.getFirstName());
		mLastNameField.setText(mCurrentUser.getLastName());
		mPublicFacesVisible.setChecked(mUserSettings.isPublicFacesVisible());
		mEmailFaceResponses.setChecked(mUserSettings.isEmailFaceResponses());
		mEmailFriendRequests.setChecked(mUserSettings.isEmailFriendRequests());
		// getWidgetFaceType must not be null here. The private radio is set to the opposite of the
		// public one so that exactly one is checked.
		mWidgetFacesPublicRadio.setChecked(mUserSettings.getWidgetFaceType().equals(UserSettings.FaceType.PUBLIC));
		mWidgetFacesPrivateRadio.setChecked(!mWidgetFacesPublicRadio.isChecked());
		mEnableTwitter.setChecked(mUserSettings.isTwitterEnabled());
		mEnableFacebook.setChecked(mUserSettings.isFacebookEnabled());
		
	}

	/**
	 * Checking the box starts PrepareOAuthTask with the edit-profile callback URL, and the result
	 * returns through onNewIntent. Unchecking clears the Twitter settings at once.
	 */
	private void handleTwitterToggle() {
		if (mEnableTwitter.isChecked()) {
			new PrepareOAuthTask(mTwitterAdapter, this,
					TwitterAdapter.EDIT_PROFILE_CALLBACK_URL, CONTACTING_TWITTER_DIALOG_KEY).execute();
		} else {
			this.clearTwitterUserSettings();
		}		
	}
	
	private void handleFacebookToggle() {
		if (mEnableFacebook.isChecked()) {
			// Authorization returns to onNewIntent through CALLBACK_URL_EDIT_PROFILE, where
			// handleFacebookAuth stores the token.
			mFacebookAdapter.authorizeUser(this, FacebookAdapter.CALLBACK_URL_EDIT_PROFILE);
		} else {
			this.clearFacebookUserSettings();
		}		
	}
		
	@Override
    protected Dialog onCreateDialog(int id) {

        // Each dialog is built once per id and then reused, so per-showing text belongs in
        // onPrepareDialog. The progress dialog can be cancelled, but cancelling it does not stop
        // the running task.
        Dialog dialog;
        switch(id) {
        case SUBMITTING_DIALOG_KEY:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getText(R.string.updating_profile));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            dialog = progressDialog;
            break;
        case SUBMIT_INVALID_DIALOG_KEY:
            AlertDialog.Builder invalidInputDialog = new AlertDialog.Builder(this);
            invalidInputDialog.setTitle(R.string.invalid_input);
            invalidInputDialog.setMessage("Dummy data, gets replaced");
            invalidInputDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = invalidInputDialog.create();
            break;
        case SUBMIT_ERROR_DIALOG_KEY:
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setTitle(R.string.submit_error);
            errorDialog.setMessage("Dummy data, gets replaced");
            errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog = errorDialog.create();
            break;
        default:
            // Ids not handled here, such as dialogs shown by PrepareOAuthTask, go to the base
            // activity.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
	}
	
	@Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, unlike onCreateDialog. Setting mErrorStr and then calling
        // showDialog therefore always displays the current text.
        switch(id) {
        case SUBMIT_INVALID_DIALOG_KEY:
            AlertDialog dg = (AlertDialog) dialog;
            dg.setMessage(mErrorStr);
            break;
        case SUBMIT_ERROR_DIALOG_KEY:
        	AlertDialog error = (AlertDialog) dialog;
        	error.setMessage(mErrorStr);
        	break;
        }
	}
	
	/**
	 * onPreExecute shows the spinner, doInBackground posts the form as multipart parts to
	 * edit_profile_url, and onPostExecute acts on the XML root element on the UI thread.
	 */
	private class SubmitProfileEditTask extends AsyncTask<Void, Void, Element> {

        @Override
        protected void onPreExecute() {            
        	// start the spinner up
            showDialog(SUBMITTING_DIALOG_KEY);
            super.onPreExecute();
        }

        @Override
        protected Element doInBackground(Void... params) {
        	List<Part> addlParams = this.constructAdditionalParams();
        	
        	// onPostExecute treats a null result as a communication failure.
        	return DraletiaServer.getServerXML(EditProfile.this.getApplicationContext(), 
                	                                        EditProfile.this.getString(R.string.edit_profile_url),
                	                                        addlParams);
        }
        
        @Override
        protected void onPostExecute(Element responseXml) {
        	// turn spinner off
        	removeDialog(SUBMITTING_DIALOG_KEY);
        	
        	if (responseXml != null) {
	            // parseBoolean counts a missing attribute, or anything other than "true" in any
	            // case, as failure.
	            boolean success = Boolean.parseBoolean(responseXml.getAttribute(DraletiaConstants.STATUS_XML_ATTRIB_SUCCESS));
	            if(success) {
	            	// The local database changes only after the server has accepted the update.
	            	persistProfileToDb();
	            	profileUpdateComplete();
	            }
	            else {
	                // submit error
	            	mErrorStr = this.extractErrorMessages(responseXml);
	            	// Server-side validation errors use the same invalid-input alert as local
	            	// validation.
	            	showDialog(SUBMIT_INVALID_DIALOG_KEY);
	            }
        	}
        	else {
        		// communication error
        		mErrorStr = getString(R.string.submit_error_message);
        		showDialog(SUBMIT_ERROR_DIALOG_KEY);
        	}
            super.onPostExecute(responseXml);
        }
        
        /**
         * Reads a msg attribute from every child of the root and joins the values with blank
         * lines. Example: two error children with messages A and B give "A\n\nB\n\n".
         */
        private String extractErrorMessages(Element responseXml) {
        	StringBuilder validationErrorStr = new StringBuilder();
        	
            NodeList errorNodes = responseXml.getChildNodes();
            int length = errorNodes.getLength();
            for(int i=0; i<length; i++) {
                Node errorNode = errorNodes.item(i);
                validationErrorStr.append(errorNode.getAttributes().getNamedItem("msg").getNodeValue() + "\n\n");
            }
            
            return validationErrorStr.toString();
        }
        
        private List<Part> constructAdditionalParams(){
            // The capacity of 4 is only a starting size and the list grows. The list ends up with
            // 9 to 13 parts: 8 profile fields, the Twitter flag, the token and secret if present,
            // the Facebook flag, and the token if present.
            List<Part> addlParams = new ArrayList<Part>(4);
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_EMAIL, EditProfile.this.mEmailField.getText().toString().trim()));
            // The new password is sent even when empty, after trimming.
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_NEW_PASSWORD, EditProfile.this.mPasswordNewField.getText().toString().trim()));
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_FIRST_NAME, EditProfile.this.mFirstNameField.getText().toString().trim()));
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_LAST_NAME, EditProfile.this.mLastNameField.getText().toString().trim()));            
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_IS_PUB_FACES_VISIBLE, Boolean.toString(mPublicFacesVisible.isChecked())));
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_WIDGET_TYPE, mWidgetFacesPublicRadio.isChecked() ?
            		UserSettings.FaceType.PUBLIC.toString() : UserSettings.FaceType.PRIVATE.toString()));
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_IS_EMAIL_FACE_RESPONSES, Boolean.toString(mEmailFaceResponses.isChecked())));
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_IS_EMAIL_FRIEND_REQUESTS, Boolean.toString(mEmailFriendRequests.isChecked())));
            
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_ENABLED_TWITTER, Boolean.toString(mEnableTwitter.isChecked())));
            // The enabled flag is always sent, but the token and secret go only when the box is
            // checked and both have text.
            if (EditProfile.this.mEnableTwitter.isChecked() && StringUtil.hasLength(EditProfile.this.mUserSettings.getTwitterToken()) &&
            	StringUtil.hasLength(EditProfile.this.mUserSettings.getTwitterTokenSecret())) {
                addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_TOKEN_TWITTER, EditProfile.this.mUserSettings.getTwitterToken()));
                addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_SECRET_TWITTER, EditProfile.this.mUserSettings.getTwitterTokenSecret()));
            }
            
            addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_ENABLED_FACEBOOK, Boolean.toString(mEnableFacebook.isChecked())));
            // The Facebook token is added only when the box is checked and a token was stored by
            // handleFacebookAuth.
            if (EditProfile.this.mEnableFacebook.isChecked() && StringUtil.hasLength(EditProfile.this.mUserSettings.getFacebookToken())) {
                addlParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_TOKEN_FACEBOOK, EditProfile.this.mUserSettings.getFacebookToken()));
            }
            
            return addlParams;
    	}        
    }

}
