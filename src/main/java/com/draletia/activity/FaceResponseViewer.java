/*
 * Shows the face responses to one status in the base gallery viewer and reports each newly seen
 * response to the server. onCreate reads the status id, owner details and two public flags from
 * saved state or, failing that, the launching intent. The same seven values are written back in
 * onSaveInstanceState and feed both the FaceStatus given to the adapter and the parent face built
 * by getFaceToRespondTo. Each time the selection changes, updateDisplayWithSelectedFace sets the
 * title from login and friendship checks. For a response marked new, it clears the flag locally
 * and posts the view from a background task.
 */
package com.draletia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.adapter.FaceResponseImageAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.User;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.service.StatusRefreshService;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;
import com.draletia.util.FaceCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that allows a selected {@link FaceResponse} image to be viewed in
 * more detail with the option for a recorded response to be reported to the
 * hosting server.
 */
public class FaceResponseViewer extends BaseFaceViewer
{

	// PROPERTIES (alphabetical)
	private View mFaceResponsesPane;
	private TextView mFaceViewerTitle;
	private FaceResponseImageAdapter mImageAdapter;
	/**
	 * Both public flags default to false when the bundle lacks them, and are copied onto the
	 * parent face in getFaceToRespondTo.
	 */
	private boolean mIsPublic;
	private boolean mIsPublicResponses;
	@SuppressWarnings("unused")
	private String mOwnerString;
	/**
	 * Status and owner fields hold the values stored under the keys statusId, userId, first, last
	 * and gender; they stay null when neither saved state nor intent extras are present.
	 */
	private String mStatusId;
	private String mStatusOwnerFirstName;
	private String mStatusOwnerGender;
	private String mStatusOwnerId;
	private String mStatusOwnerLastName;

	// OPERATIONS (alphabetical)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Theme and content view are set first so the findViewById calls below resolve against the
		// face_viewer layout.
		setTheme(R.style.Theme_NoTitleBarLight);

		setContentView(R.layout.face_viewer);

		// Saved state wins over intent extras; these keys must match those written in
		// onSaveInstanceState or a recreated viewer loses its status.
		if (savedInstanceState != null)
		{
			mStatusId = savedInstanceState.getString("statusId");
			mStatusOwnerId = savedInstanceState.getString("userId");
			mStatusOwnerFirstName = savedInstanceState.getString("first");
			mStatusOwnerLastName = savedInstanceState.getString("last");
			mStatusOwnerGender = savedInstanceState.getString("gender");
			mIsPublic = savedInstanceState.getBoolean("public", false);
			mIsPublicResponses = savedInstanceState.getBoolean("apr", false);
		}
		else
		{
			Bundle extras = getIntent().getExtras();

			// Without extras every field keeps its default: null strings and false flags.
			if (extras != null)
			{
				mStatusId = extras.getString("statusId");
				mStatusOwnerId = extras.getString("userId");
				mStatusOwnerFirstName = extras.getString("first");
				mStatusOwnerLastName = extras.getString("last");
				mStatusOwnerGender = extras.getString("gender");
				mIsPublic = extras.getBoolean("public", false);
				mIsPublicResponses = extras.getBoolean("apr", false);
			}
		}

		// Hide the face responses pane.
		mFaceResponsesPane = findViewById(R.id.face_responses_pane);
		mFaceResponsesPane.setVisibility(View.GONE);

		// Create the image adapter that will display thumbnails of all face
		// responses to this status.
		FaceStatus faceStatus = new FaceStatus();
		// The adapter's FaceStatus carries only the status id and owner id; names, gender and
		// flags are set only on the face built in getFaceToRespondTo.
		faceStatus.setId(mStatusId);
		faceStatus.setUserId(mStatusOwnerId);
		mImageAdapter = initializeImageAdapter(faceStatus);

		setImageAdapter(mImageAdapter);

		mFaceViewerTitle = (TextView) findViewById(R.id.face_viewer_title);

		mOwnerString = determineOwnerString();

		// Change the face response button.
		ImageButton faceResponseButton = (ImageButton) findViewById(R.id.post_face_response_button);
		faceResponseButton.setImageResource(R.drawable.post_button_join_the_convo_selector);

		// The base onCreate runs last, after the layout, adapter, title view and button image are
		// in place.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reloads the same seven values as the saved-state branch of onCreate, then hands the bundle
	 * to the base class.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		mStatusId = savedInstanceState.getString("statusId");
		mStatusOwnerId = savedInstanceState.getString("userId");
		mStatusOwnerFirstName = savedInstanceState.getString("first");
		mStatusOwnerLastName = savedInstanceState.getString("last");
		mStatusOwnerGender = savedInstanceState.getString("gender");

		mIsPublic = savedInstanceState.getBoolean("public", false);
		mIsPublicResponses = savedInstanceState.getBoolean("apr", false);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The base class saves its state first; this class's keys are then added to the same
		// bundle.
		super.onSaveInstanceState(outState);

		outState.putString("statusId", mStatusId);
		outState.putString("userId", mStatusOwnerId);
		outState.putString("first", mStatusOwnerFirstName);
		outState.putString("last", mStatusOwnerLastName);
		outState.putString("gender", mStatusOwnerGender);
		outState.putBoolean("public", mIsPublic);
		outState.putBoolean("apr", mIsPublicResponses);
	}

	/**
	 * Builds a new FaceStatus on each call from the stored owner fields, so the face being
	 * answered is the parent status, not the displayed response.
	 */
	@Override
	protected FaceViewable getFaceToRespondTo()
	{
		FaceStatus parentFace = new FaceStatus();
		parentFace.setUserId(mStatusOwnerId);
		parentFace.setId(mStatusId);
		parentFace.setGender(mStatusOwnerGender);
		parentFace.setFirstName(mStatusOwnerFirstName);
		parentFace.setLastName(mStatusOwnerLastName);
		parentFace.setPublic(mIsPublic);
		parentFace.setPublicResponses(mIsPublicResponses);
		return parentFace;
	}

	protected FaceResponseImageAdapter initializeImageAdapter(FaceStatus status)
	{
		return new FaceResponseImageAdapter(getApplicationContext(), status, FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams());
	}

	/**
	 * Gives the Your string resource when the logged-in id, as text, equals the owner id;
	 * otherwise the owner's first name plus 's, so Sam becomes Sam's.
	 */
	private String determineOwnerString()
	{
		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());

		String ownerString;
		if (dbAdapter.checkIsLogin().toString().equals(mStatusOwnerId))
		{
			ownerString = getString(R.string.Your);
		}
		else
		{
			ownerString = mStatusOwnerFirstName + "'s";
		}
		return ownerString;
	}

	/**
	 * Asks for fresh data by broadcasting StatusRefreshService's refresh action instead of
	 * reloading here.
	 */
	@Override
	public void startBackgroundRefresh()
	{
		sendBroadcast(new Intent(StatusRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	protected void updateDisplayWithSelectedFace()
	{
		// The base class updates its own display first; the selected tag read below must be a
		// FaceResponse for the cast to succeed.
		super.updateDisplayWithSelectedFace();

		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());

		// Update face viewer display components.
		FaceResponse displayedResponse = (FaceResponse) getDisplayedTag();

		// The login id is a Long, so it is compared as text against the response's string user id.
		Long userId = dbAdapter.checkIsLogin();

		// Update title text.
		if (userId.toString().equals(displayedResponse.getUserId()))
		{
			// The viewer's own response gets a fixed title, a friend's gets the full name, and
			// anyone else only the first name.
			mFaceViewerTitle.setText("My Face Response");
		}
		else if (dbAdapter.isFriendsWith(new User(displayedResponse.getUserId())))
		{
			mFaceViewerTitle.setText(displayedResponse.getFirstName() + " " + displayedResponse.getLastName()
					+ "'s Face Response");
		}
		else
		{
			mFaceViewerTitle.setText(displayedResponse.getFirstName() + "'s Face Response");
		}

		// Determine if the response has not been viewed yet.
		if (displayedResponse.isNew())
		{
			// Clear the new indicator for this response from the local db.
			persistFaceResponseViewed(dbAdapter, mStatusId, displayedResponse);

			// Report that the currently selected response has been viewed.
			new PostViewedResponseTask(displayedResponse.getId()).execute();
		}
	}

	/**
	 * Marks this response id as viewed under the given status id in the local database.
	 */
	protected void persistFaceResponseViewed(DraletiaDbAdapter dbAdapter, String statusId,
			FaceResponse displayedResponse)
	{
		dbAdapter.faceResponseViewed(statusId, displayedResponse.getId());
	}

	@Override
	protected String getPostVerb()
	{
		return "responded";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code ACTIVITY_RESPONSE_TO_FACE closes this viewer whatever the result code was.
		// super still receives the result.
		if (requestCode == ACTIVITY_RESPONSE_TO_FACE)
		{
			// Close the activity.
			finish();
		}
		// finish() only schedules the close, so the base handler still receives every result,
		// including the one that closed the viewer.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts the response id to response_viewed_url off the UI thread; the server's answer is
	 * discarded and nothing runs on completion.
	 */
	private class PostViewedResponseTask extends AsyncTask<Void, Void, Void>
	{

		private String mResponseId;

		public PostViewedResponseTask(String id)
		{
			mResponseId = id;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Post viewed response update.
			List<Part> additionalPostParams = new ArrayList<Part>(1);
			additionalPostParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_RESPONSEID, mResponseId));

			DraletiaServer.getServerResponse(getApplicationContext(), getString(R.string.response_viewed_url),
					additionalPostParams);
			return null;
		}
	}
}
