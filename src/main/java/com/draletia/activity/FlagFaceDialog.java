/*
 * Lets the user pick a reason and report a face, received as a serialized extra, to the server.
 * The OK button starts FlagFaceTask, which shows a progress dialog and posts three parts: the
 * reason with spaces turned to hyphens, a content type chosen by the face's class, and the face
 * id. It then shows a confirmation dialog or an error toast. Pressing OK on the confirmation sets
 * RESULT_CODE_FACE_FLAGGED and closes the activity, which lets the caller tell that a report went
 * through.
 */
package com.draletia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.Friend;
import com.draletia.bean.FriendRequest;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that serves as a model window that provides a UI for displaying face
 * reporting.
 */
public class FlagFaceDialog extends Activity
{

	// CONSTANTS (alphabetical)
	private static final int DIALOG_KEY_FACE_FLAGGED = 424;
	/**
	 * Both dialog keys are ids used only by showDialog, removeDialog and onCreateDialog within
	 * this activity.
	 */
	private static final int DIALOG_KEY_FLAGGING_FACE = 314;
	/**
	 * The extra stored under this key must be a FaceViewable, or the cast in onCreate fails.
	 */
	public static final String EXTRA_KEY_FLAGGED_FACE = "flaggedFace";
	public static final int REQUEST_CODE_FLAG_FACE_DIALOG = 23;
	public static final int RESULT_CODE_FACE_FLAGGED = 23424;

	// PROPERTIES (alphabetical)
	private FaceViewable mFlaggedFace;
	private Spinner mSpinner;

	// OPERATIONS (alphabetical)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.flag_face_dialog);
		setTitle(R.string.flag_face_dialog_title);

		// Extract the flagged face from the intent.
		mFlaggedFace = (FaceViewable) getIntent().getSerializableExtra(EXTRA_KEY_FLAGGED_FACE);

		// finish() does not return from onCreate, so the setup below still runs after a missing
		// face is logged.
		if (mFlaggedFace == null)
		{
			Log.e(getClass().getSimpleName(), "Empty face on flag");
			finish();
		}

		// Initialize the reasons spinner.
		initializeSpinner();

		// Add onclick listener for the terms text view.
		View termsTextView = findViewById(R.id.flag_face_dialog_terms_text);
		// Tapping the terms text shows a wait toast and opens TermsViewer.
		termsTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Toast.makeText(v.getContext(), "Please wait...", Toast.LENGTH_LONG).show();
				startActivity(new Intent(v.getContext(), TermsViewer.class));
			}
		});

		// Add onclick listener for the okay button.
		View okayButton = findViewById(R.id.ok_button);
		okayButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Each click starts a separate FlagFaceTask.
				new FlagFaceTask().execute();
			}
		});

		// Add onclick listener for the cancel button.
		View cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		super.onCreate(savedInstanceState);
	}

	private void initializeSpinner()
	{
		// Retrieve the spinner view.
		mSpinner = (Spinner) findViewById(R.id.reason_spinner);

		// Build the spinner adapter.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.flag_reasons,
				android.R.layout.simple_spinner_item);

		// Dropdown rows use the platform's dropdown item layout, while the closed spinner uses
		// simple_spinner_item.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Assign the adapter to the spinner.
		mSpinner.setAdapter(adapter);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{

		case DIALOG_KEY_FLAGGING_FACE:
		{
			ProgressDialog progDialog = new ProgressDialog(this);
			progDialog.setMessage(getResources().getText(R.string.flagging_face_dialog_text));
			progDialog.setIndeterminate(true);
			// Cancelling the progress dialog only dismisses it; the task keeps running, and
			// onPostExecute still removes the dialog and shows the outcome.
			progDialog.setCancelable(true);
			dialog = progDialog;
			break;
		}
		case DIALOG_KEY_FACE_FLAGGED:
		{
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
			infoDialog.setTitle(R.string.face_flagged_dialog_title);
			infoDialog.setMessage(R.string.face_flagged_dialog_msg);
			infoDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// The result code is set only from the confirmation dialog, so a failed report
					// or a cancel returns without it.
					setResult(RESULT_CODE_FACE_FLAGGED);
					finish();
				}
			});
			dialog = infoDialog.create();
			break;
		}
		default:
			// Unknown ids fall through to the platform's handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs the report off the UI thread; onPreExecute shows the progress dialog and onPostExecute
	 * replaces it with the outcome.
	 */
	private class FlagFaceTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Tag the transferrable content.
			List<Part> additionalContent = new ArrayList<Part>(2);
			additionalContent.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_REASON, cleanReasonString()));
			additionalContent.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_CONTENT_TYPE, getFaceType()));
			additionalContent.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_ID, mFlaggedFace.getId()));

			// The Boolean returned by the server call decides between the confirmation dialog and
			// the error toast.
			return DraletiaServer.getServerResponse(getApplicationContext(),
					getString(R.string.flag_content_url), additionalContent);
		}

		private String cleanReasonString()
		{
			// Reads the text of the spinner's currently selected row view and swaps spaces for
			// hyphens, so Some reason becomes Some-reason.
			return ((TextView) mSpinner.getSelectedView()).getText().toString().replace(' ', '-');
		}

		/**
		 * Chooses the content type by checking FaceStatus, FaceResponse, Friend and FriendRequest
		 * in that order; any other class throws IllegalStateException on the background thread.
		 */
		private String getFaceType()
		{
			String faceType;
			if (mFlaggedFace instanceof FaceStatus)
			{
				faceType = "status";
			}
			else if (mFlaggedFace instanceof FaceResponse)
			{
				faceType = "response";
			}
			else if (mFlaggedFace instanceof Friend)
			{
				faceType = "friend";
			}
			else if (mFlaggedFace instanceof FriendRequest)
			{
				faceType = "friend-request";
			}
			else
			{
				throw new IllegalStateException("Unrecognized face type");
			}
			return faceType;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// removeDialog discards the cached progress dialog, so the next showDialog call builds
			// a fresh one.
			removeDialog(DIALOG_KEY_FLAGGING_FACE);
			if (result)
			{
				showDialog(DIALOG_KEY_FACE_FLAGGED);
			}
			else
			{
				Toast.makeText(FlagFaceDialog.this,
						"An error occurred submitting your face report.  Please try again later.", Toast.LENGTH_LONG)
						.show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_KEY_FLAGGING_FACE);
			super.onPreExecute();
		}
	}
}
