/*
 * Specializes PostFace to send a face privately to one chosen friend. The friend can come from the
 * launching intent, the FriendChooserDialog result, or saved instance state, and each path ends in
 * displaySelectedFriend. displaySelectedFriend swaps the choose button for the friend's face, name
 * and delete control. The post button is enabled only when a picture is posted and a friend is
 * selected. Sending starts PostMessageService with the caption, the audio flag, the
 * messages-refresh action and the friend's user id.
 */
package com.draletia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.bean.FaceViewable;
import com.draletia.service.MessagesRefreshService;
import com.draletia.service.PostFaceService;
import com.draletia.service.PostMessageService;
import com.draletia.util.FaceCache;
import com.draletia.util.StringUtil;

public class PostMessage extends PostFace {

	private FaceViewable mSelectedFriend;
	private ImageView mFriendFace;
	private TextView mFriendLabel;
	private View mChooseFriendButton;
	private View mFriendDelete;

	private static final int ACTIVITY_FRIEND_CHOOSER_DIALOG = 11341234;
	public static final String EXTRA_KEY_CLICKED_FRIEND = "clickedFriend";
	
	private Context mCtx;

	@Override
	public void onCreate(Bundle icicle) {
		setContentView(R.layout.post_message);
		setActivityOverriden(true);
		mCtx = getApplicationContext();
		setPostActivityTitle(getString(R.string.send_private_face));
		setPostTaskToast(getString(R.string.toast_send_private_face));
		
		Button postButton= (Button) findViewById(R.id.post_new_status_button);
		postButton.setText(R.string.send_private_face);

		mFriendDelete = findViewById(R.id.friend_delete);
		mFriendDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the friend and passing false shows the choose button again and
				// re-evaluates the post button, which checkPostButtonEnabledState now keeps
				// disabled.
				mSelectedFriend = null;
				updateSelectedFriendDisplay(false);
			}
		});
		
		mFriendFace = (ImageView) findViewById(R.id.friend_face);
		mFriendLabel = (TextView) findViewById(R.id.friend_label);
		
		mChooseFriendButton = findViewById(R.id.choose_friend_button);
		mChooseFriendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent friendChooserDialog = new Intent(mCtx, FriendChooserDialog.class);
	            startActivityForResult(friendChooserDialog, ACTIVITY_FRIEND_CHOOSER_DIALOG);
			}
			
		});

		super.onCreate(icicle);

		Intent baseIntent = getIntent();
		// A friend supplied by the caller is preselected, so the chooser dialog does not need to
		// be opened.
		if (baseIntent.getSerializableExtra(EXTRA_KEY_CLICKED_FRIEND)!=null) {
			mSelectedFriend = (FaceViewable)baseIntent.getSerializableExtra(EXTRA_KEY_CLICKED_FRIEND);
			displaySelectedFriend();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		// mSelectedFriend may be null here. On restore a null value takes the else branch and
		// shows the choose button instead of a friend.
		out.putSerializable(EXTRA_KEY_CLICKED_FRIEND, mSelectedFriend);
		super.onSaveInstanceState(out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		mSelectedFriend = (FaceViewable)state.getSerializable(EXTRA_KEY_CLICKED_FRIEND);
		if (mSelectedFriend != null) {
			displaySelectedFriend();
		} else {
			updateSelectedFriendDisplay(false);
		}
		super.onRestoreInstanceState(state);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		// A cancelled chooser leaves the current selection unchanged. If the result carries no
		// friend, the error is logged and the method returns before super.onActivityResult.
		if (requestCode == ACTIVITY_FRIEND_CHOOSER_DIALOG && resultCode == RESULT_OK) {
			mSelectedFriend = (FaceViewable)resultIntent.getSerializableExtra(EXTRA_KEY_CLICKED_FRIEND);
			if (mSelectedFriend == null) {
				Log.e("PostMessage", "Selected friend is null");
				return;
			}
			displaySelectedFriend();
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	private void displaySelectedFriend() {
		// Looks up the face first by the cache key taken from the image URL, then by the image
		// file name, both at grid size. If both miss, the ImageView is given a null bitmap.
		Bitmap face = FaceCache.getCachedFace(mCtx, StringUtil.extractCacheKey(mSelectedFriend.getImageURL()), null, FaceCache.FACE_GRID_SIZE);

		if (face == null) {
			face = FaceCache.getCachedFace(mCtx, mSelectedFriend.getImageFileName(), null, FaceCache.FACE_GRID_SIZE);
		}
		mFriendFace.setImageBitmap(face);
		// The label is the first and last name joined by one space.
		mFriendLabel.setText(mSelectedFriend.getFirstName() + " " + mSelectedFriend.getLastName());

		updateSelectedFriendDisplay(true);
	}


	/**
	 * true shows the face, label and delete control and hides the choose button, and false does
	 * the reverse. Both cases finish by re-evaluating whether posting is allowed.
	 */
	private void updateSelectedFriendDisplay(boolean showFriendDisplay) {
		mChooseFriendButton.setVisibility(showFriendDisplay?View.GONE:View.VISIBLE);
		mFriendFace.setVisibility(showFriendDisplay?View.VISIBLE:View.GONE);
		mFriendLabel.setVisibility(showFriendDisplay?View.VISIBLE:View.GONE);
		mFriendDelete.setVisibility(showFriendDisplay?View.VISIBLE:View.GONE);

		updatePostStatusEnabled();
	}

	@Override
	protected String getPostExecuteIntentAction() {
		return MessagesRefreshService.ACTION_REFRESH_STRING;
	}


	@Override
	protected void executePostFaceTask(Context ctx, boolean audioRecorded, String caption) {
		Intent intent = new Intent(ctx, PostMessageService.class);
		intent.putExtra(PostFaceService.EXTRA_AUDIO_RECORDED, audioRecorded);
		intent.putExtra(PostFaceService.EXTRA_CAPTION, caption);
		intent.putExtra(PostFaceService.EXTRA_POST_EXECUTE_INTENT_ACTION, getPostExecuteIntentAction());
		// mSelectedFriend must be non-null here, which checkPostButtonEnabledState enforces by
		// keeping the post button disabled without a friend.
		intent.putExtra(PostMessageService.EXTRA_KEY_FRIEND_ID, mSelectedFriend.getUserId());
		startService(intent);
	}

	@Override
	protected boolean checkPostButtonEnabledState() {
		return isPicturePosted() && mSelectedFriend!=null;
	}
}
