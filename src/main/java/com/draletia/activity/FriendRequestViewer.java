/*
 * Shows pending friend requests in the base gallery viewer with accept and ignore buttons. A
 * button posts the displayed request's id and an accepted or rejected status to the server from a
 * background task. On success the local request row is deleted and the adapter reloaded, and the
 * activity closes once none remain. A finished background refresh, requested by a
 * FriendsRefreshService broadcast, replaces the adapter with a new one.
 */
package com.draletia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.FriendRequestImageAdapter;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.FriendRequest;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.service.FriendsRefreshService;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;
import com.draletia.util.FaceCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity the allows a friend request to be viewed, played, accepted, or
 * ignored.
 */
public class FriendRequestViewer extends BaseFaceViewer
{

	// PROPERTIES (alphabetical)
	private View mAcceptButton;
	private TextView mFriendName;
	private View mIgnoreButton;
	private FriendRequestImageAdapter mImageAdapter;

	// OPERATIONS (alphabetical)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.friend_request_viewer);

		// The adapter is set before the base onCreate runs.
		refreshDataViewFromDb();

		setPlayButtonText(getString(R.string.friend_request_play_button));

		mFriendName = (TextView) findViewById(R.id.friend_name);

		mAcceptButton = findViewById(R.id.friend_accept_button);
		mAcceptButton.setOnClickListener(new FriendDecisionClick(Decision.ACCEPT));

		mIgnoreButton = findViewById(R.id.friend_ignore_button);
		mIgnoreButton.setOnClickListener(new FriendDecisionClick(Decision.REJECT));

		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds a new adapter on each call and installs it, replacing the previous one and its data.
	 */
	private void refreshDataViewFromDb()
	{
		mImageAdapter = new FriendRequestImageAdapter(getApplicationContext(), FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams());

		setImageAdapter(mImageAdapter);
	}

	@Override
	public void startBackgroundRefresh()
	{
		sendBroadcast(new Intent(FriendsRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	public void onBackgroundRefreshComplete()
	{
		refreshDataViewFromDb();
	}

	@Override
	protected void updateDisplayWithSelectedFace()
	{
		super.updateDisplayWithSelectedFace();

		// Update the friend's name for the currently displayed friend request.
		FriendRequest displayedRequest = (FriendRequest) getDisplayedTag();
		// The displayed tag is cast to FriendRequest to read the sender's name.
		mFriendName.setText(displayedRequest.getFirstName() + " " + displayedRequest.getLastName());
	}

	private class FriendDecisionClick implements View.OnClickListener
	{

		// PROPERTIES (alphabetical)
		private Decision decision;

		// OPERATIONS (alphabetical)
		public FriendDecisionClick(Decision decision)
		{
			this.decision = decision;
		}

		@Override
		public void onClick(View v)
		{
			// Process the displayed friend request decision off the UI thread.
			new AsyncTask<String, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(String... requestIds)
				{
					return processFriendRequestDecision(requestIds[0]);
				}

				@Override
				protected void onPostExecute(Boolean success)
				{
					if (success)
					{
						// Flip to the next available friend request.
						updateFriendRequestFlipper();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Error occured responding to friend request...", Toast.LENGTH_LONG).show();
					}
				}
			}.execute(getDisplayedRequestId());
		}

		private boolean processFriendRequestDecision(String requestId)
		{

			// Report the friend request decision to the hosting server.
			List<Part> additionalParts = new ArrayList<Part>(1);
			additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_REQUESTID, requestId));
			// ACCEPT sends the status value accepted; REJECT sends rejected.
			if (decision.equals(Decision.ACCEPT))
			{
				additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_STATUS, "accepted"));
			}
			else
			{
				additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_STATUS, "rejected"));
			}
			
			boolean success = DraletiaServer.getServerResponse(getApplicationContext(),
					getString(R.string.friend_request_respond_url), additionalParts);
			
			// The local row is deleted only after the server reports success, so a failed post
			// keeps the request.
			if(success)
			{
				// Remove the local record of this friend request.
				DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
				dbAdapter.deleteFriendRequest(requestId);
			}
			
			return success;
		}

		private String getDisplayedRequestId()
		{
			FaceViewable displayedRequest = getDisplayedTag();
			return displayedRequest.getId();
		}

		/**
		 * Reloads the adapter after a decision; with requests left the gallery is redrawn, and
		 * with none the viewer closes.
		 */
		private void updateFriendRequestFlipper()
		{
			mImageAdapter.refreshData();

			if (mImageAdapter.getCount() > 0)
			{
				mImageAdapter.notifyDataSetChanged();
			}
			else
			{
				finish();
			}
		}
	}

	/**
	 * The two choices offered by the accept and ignore buttons.
	 */
	public enum Decision
	{
		ACCEPT, REJECT
	}
}
