package com.draletia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.service.PostFaceService;
import com.draletia.service.PostFriendRequestService;
import com.draletia.util.FaceCache;
import com.draletia.util.StringUtil;

/**
 * Activity that takes advantage of the {@link PostFace} to ask people to be
 * friends.
 */
public class FriendAsker extends PostFace
{

	// PROPERTIES (alphabetical)
	private String mSelectedPersonFacePath;
	private String mSelectedPersonFirstName;
	private String mSelectedPersonLastName;
	private String mSelectedPersonUserId;

	// OPERATIONS (alphabetical)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout and setActivityOverriden(true) come before super.onCreate, which is called
		// last.
		setContentView(R.layout.friend_asker);
		
		// Notify the base class that the new activity will be setting up the
		// recorders in their creation.
		setActivityOverriden(true);

		// Extract selected person data from the intent.
		Intent callingIntent = getIntent();
		// Missing extras leave these null. The label below then reads "null null", because string
		// concatenation prints null as text.
		mSelectedPersonUserId = callingIntent.getStringExtra("user_id");
		mSelectedPersonFirstName = callingIntent.getStringExtra("first");
		mSelectedPersonLastName = callingIntent.getStringExtra("last");
		mSelectedPersonFacePath = callingIntent.getStringExtra("latestFacePath");

		// Pull the cached face for the selected person.
		ImageView friendFace = (ImageView) findViewById(R.id.friend_face);

		// A null or empty path hides the face view without touching the cache.
		if (mSelectedPersonFacePath != null && !"".equals(mSelectedPersonFacePath))
		{
			// Update the friend face image.
			Bitmap faceBmp = FaceCache.getCachedFace(getApplicationContext(),
					StringUtil.extractCacheKey(mSelectedPersonFacePath),
					BitmapFactory.decodeResource(getResources(), R.drawable.default_face_male), FaceCache.FACE_GRID_SIZE);

			// The default male face is handed to the cache as a fallback. The view is hidden only
			// if the result is still null.
			if (faceBmp != null)
			{
				friendFace.setBackgroundDrawable(new BitmapDrawable(faceBmp));
			}
			else
			{
				// Turn the friend face off the screen if still not found.
				friendFace.setVisibility(View.GONE);
			}
		}
		else
		{
			// Turn the friend face off the screen.
			friendFace.setVisibility(View.GONE);
		}

		// Update the friend's name.
		TextView friendLabel = (TextView) findViewById(R.id.friend_label);
		friendLabel.setText(mSelectedPersonFirstName + " " + mSelectedPersonLastName);

		// Customize the post face layout.
		setAudioStepLabel(getString(R.string.post_ask_friends_step_label));
		setPostActivityTitle(getString(R.string.friend_asker_title));
		setPostTaskToast(getString(R.string.toast_post_friend_request_status));

		//button
		Button postStatusButton = ((Button) findViewById(R.id.post_new_status_button));
		postStatusButton.setText(R.string.post_friend_request);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getPostExecuteIntentAction()
	{
		// No action is broadcast after posting; this null is sent as the "post-intent" extra.
		return null;
	}

	@Override
	protected void executePostFaceTask(Context ctx, boolean audioRecorded, String caption)
	{
		// Posting is handed to PostFriendRequestService; friendId names who the request is for.
		Intent intent = new Intent(ctx, PostFriendRequestService.class);
		intent.putExtra(PostFaceService.EXTRA_AUDIO_RECORDED, audioRecorded);
		intent.putExtra(PostFaceService.EXTRA_CAPTION, caption);
		intent.putExtra(PostFaceService.EXTRA_POST_EXECUTE_INTENT_ACTION, getPostExecuteIntentAction());
		intent.putExtra(PostFriendRequestService.EXTRA_KEY_FRIEND_ID, mSelectedPersonUserId);
		startService(intent);
	}
}
