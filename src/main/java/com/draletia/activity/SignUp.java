/*
 * Collects sign-up details and checks them locally. If they pass, it starts a RegisterTask with
 * trimmed fields and "m" or "f" for gender while a non-cancelable progress dialog is shown. The
 * outcome arrives as a SUBMIT_COMPLETE broadcast handled by SubmitComplete. Success returns
 * RESULT_OK with the received intent and finishes; failure stores the message in mErrorStr and
 * shows either the error dialog or the invalid-input dialog. mErrorStr is the shared text for both
 * alert dialogs, supplied through onPrepareDialog and kept across recreation through instance
 * state.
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
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.task.RegisterTask;
import com.draletia.util.DraletiaConstants;

public class SignUp extends BaseActivity {
	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog, and
	 * onPrepareDialog fills in the alert messages.
	 */
	public static final int LOADING_DIALOG_KEY = 1;
	public static final int SUBMITTING_DIALOG_KEY = 2;
	
	public static final int SUBMIT_INVALID_DIALOG_KEY = 3;
	public static final int SUBMIT_ERROR_DIALOG_KEY = 4;

	private static final String BUNDLE_KEY_ERROR_STR = "errorStr";
	
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PASSWORD_CONFIRM = "passwordConfirm";
	public static final String KEY_FIRST_NAME = "firstName";
	public static final String KEY_LAST_NAME = "lastName";
	public static final String KEY_GENDER = "gender";
	
	private CheckBox mTermsCheckbox, mMinAgeCheckbox;
	private RadioButton mMaleButton;
	private EditText mEmailField, mPasswordField, mPasswordConfirmField, mFirstNameField, mLastNameField;
	private ImageButton mSubmitButton;
	private String mErrorStr;
	private BroadcastReceiver mSubmitReceiver;
	public static final String TERMS_LOADED = "com.draletia.SignUp.TERMS_LOADED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.signup);
        mEmailField = (EditText) findViewById(R.id.email_address_field);
        mPasswordField = (EditText) findViewById(R.id.password_field);
        mPasswordConfirmField = (EditText) findViewById(R.id.password_confirm_field);
        mFirstNameField = (EditText) findViewById(R.id.first_name_field);
        mLastNameField = (EditText) findViewById(R.id.last_name_field);
        mTermsCheckbox = (CheckBox) findViewById(R.id.terms_checkbox);
        mMinAgeCheckbox = (CheckBox) findViewById(R.id.minimum_age_checkbox);

        mMaleButton = (RadioButton) findViewById(R.id.male_button);

        View termsPrompt = findViewById(R.id.terms_prompt);
        termsPrompt.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// The toast appears before TermsViewer is started.
    			Toast.makeText(v.getContext(), "Please wait...", Toast.LENGTH_LONG).show();
    			startActivity(new Intent(v.getContext(), TermsViewer.class));
    		}
    	});
        
        mSubmitButton = (ImageButton) findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
        	
    		public void onClick(View v) {
    			// validateForm writes mErrorStr, and an empty string means every check passed.
    			validateForm();
    			if (mErrorStr != null && !mErrorStr.equals("")) {
    				showDialog(SUBMIT_INVALID_DIALOG_KEY);
    			} else {
    				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	            // The soft keyboard is hidden before the progress dialog appears.
    	            mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    				showDialog(SUBMITTING_DIALOG_KEY);
    				new RegisterTask(getApplicationContext(), mEmailField.getText().toString().trim(),
    						mPasswordField.getText().toString().trim(),
    						mFirstNameField.getText().toString().trim(),
    						mLastNameField.getText().toString().trim(),
    						mMaleButton.isChecked() ? "m" : "f").execute();
    			}
    		}
    	});
        super.onCreate(savedInstanceState);
        configureHeaderBar(HEADER_BAR_BUTTON_BACK);

    	// The result receiver lives until destroy, so a broadcast sent while paused still closes the
    	// submitting dialog.
    	IntentFilter submitCompleteFilter = new IntentFilter(RegisterTask.SUBMIT_COMPLETE);
    	mSubmitReceiver = new SubmitComplete();
    	// Only broadcasts from senders holding PERMISSION_PRIVATE_BROADCAST reach this receiver.
    	// It is paired with the unregister call in onDestroy.
    	registerReceiver(mSubmitReceiver, submitCompleteFilter, DraletiaConstants.PERMISSION_PRIVATE_BROADCAST, null);
    }
    
    public void validateForm() {
    	// Each failing check appends its message plus a blank line. For example, leaving both
    	// checkboxes unchecked with all fields filled and matching passwords gives two messages;
    	// passing everything gives "". The password match compares untrimmed text, while
    	// submission sends trimmed text.
    	StringBuilder errorStr = new StringBuilder();
    	if (mEmailField.getText().length() == 0 || mPasswordField.getText().length() == 0 || mPasswordConfirmField.getText().length() == 0
    			|| mFirstNameField.getText().length() == 0 || mLastNameField.getText().length() == 0) {
    		errorStr.append(getString(R.string.validation_required_all)).append("\n\n");
    	}

    	if (!mPasswordField.getText().toString().equals(mPasswordConfirmField.getText().toString())) {
    		errorStr.append(getString(R.string.validation_pw_confirm)).append("\n\n");
    	}

    	if (!mTermsCheckbox.isChecked()) {
    		errorStr.append(getString(R.string.validation_terms)).append("\n\n");
    	}

    	if (!mMinAgeCheckbox.isChecked()) {
    		errorStr.append(getString(R.string.validation_min_age)).append("\n\n");
    	}
    	mErrorStr = errorStr.toString();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregisters after super.onDestroy, matching the registration made in onCreate.
    	unregisterReceiver(mSubmitReceiver);
    }
    
    private void submitComplete(Intent intent) {
		// The broadcast intent itself becomes the result data handed back to the caller.
		setResult(RESULT_OK, intent);
    	finish();
	}

	private class SubmitComplete extends BroadcastReceiver {
    	public void onReceive(Context ctx, Intent intent) {
    		// removeDialog discards the submitting dialog rather than only hiding it, so a later
    		// showDialog builds a new one.
    		removeDialog(SUBMITTING_DIALOG_KEY);
    		boolean success = intent.getBooleanExtra(DraletiaConstants.EXTRA_SUCCESS_KEY, false);
    		if (success) {
    			submitComplete(intent);
    		} else {
    			mErrorStr = intent.getStringExtra(DraletiaConstants.EXTRA_MESSAGE_KEY);
    			// Only a true EXTRA_ERROR_KEY selects the error dialog; a missing or false flag
    			// shows the invalid-input dialog with the same message.
    			if (intent.getBooleanExtra(DraletiaConstants.EXTRA_ERROR_KEY, false)) {
    				showDialog(SUBMIT_ERROR_DIALOG_KEY);
    			} else {
    				showDialog(SUBMIT_INVALID_DIALOG_KEY);
    			}
    		}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	  Dialog dialog;
          switch(id) {
          case LOADING_DIALOG_KEY:
          	ProgressDialog progDialog = new ProgressDialog(this);
          	progDialog.setMessage(getResources().getText(R.string.loading));
          	progDialog.setIndeterminate(true);
          	progDialog.setCancelable(false);
          	dialog = progDialog;
          	break;
          case SUBMITTING_DIALOG_KEY:
          	ProgressDialog submitDialog = new ProgressDialog(this);
          	submitDialog.setMessage(getResources().getText(R.string.creating_profile));
          	submitDialog.setIndeterminate(true);
          	submitDialog.setCancelable(false);
        	dialog = submitDialog;
          	break;
          case SUBMIT_INVALID_DIALOG_KEY:
  			AlertDialog.Builder invalidInputDialog = new AlertDialog.Builder(this);
  			invalidInputDialog.setTitle(R.string.invalid_input);
  			// onPrepareDialog replaces this text with mErrorStr each time the dialog is shown.
  			invalidInputDialog.setMessage("Dummy data, gets replaced");
  			invalidInputDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) {
  					// Do nothing
  				}
  			});
  			dialog = invalidInputDialog.create();
  			break;

          case SUBMIT_ERROR_DIALOG_KEY:
        	AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
  			errorDialog.setTitle(R.string.submit_error);
  			errorDialog.setMessage("Dummy data, gets replaced");
  			errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  				public void onClick(DialogInterface dialog, int which) {
  					// Do nothing
  				}  					
  			});
  			dialog = errorDialog.create();
  			break;
  		default:
  			dialog = null;
          }
          return dialog;
      }

      @Override  
      public void onPrepareDialog(int id, Dialog dialog) { 
      	// Runs on every showDialog call, so the two alert dialogs always show the current
      	// mErrorStr. The other ids are left untouched.
      	switch(id) {
      	case SUBMIT_INVALID_DIALOG_KEY:
      		AlertDialog invalidDialog = (AlertDialog) dialog;
      		invalidDialog.setMessage(mErrorStr);
      		break;
      	case SUBMIT_ERROR_DIALOG_KEY:
          	AlertDialog errorDialog = (AlertDialog) dialog;
          	errorDialog.setMessage(mErrorStr);
          	break;
      	}
      }
      
      @Override
      protected void onRestoreInstanceState(final Bundle state) {
    	  // mErrorStr is read before super.onRestoreInstanceState, which restores the activity's
    	  // managed dialogs.
    	  mErrorStr = state.getString(BUNDLE_KEY_ERROR_STR);
    	  super.onRestoreInstanceState(state);
      }

      @Override
      protected void onSaveInstanceState(final Bundle state) {
    	  state.putString(BUNDLE_KEY_ERROR_STR, mErrorStr);
    	  super.onSaveInstanceState(state);
      }
    
}
