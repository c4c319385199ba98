/*
 * Reuses the face-posting screen to post a response to someone's status. onCreate reads the status
 * id, the poster's names, the face path and the public flag from the intent, then sets up the face
 * image, label, title and button text before handing over to the parent's onCreate. When the
 * parent asks for the post to run, executePostFaceTask starts the response service with the
 * caption, the audio flag and the status id.
 */
package com.draletia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.User;
import com.draletia.service.PostFaceResponseService;
import com.draletia.service.PostFaceService;

public class FaceResponder extends PostFace {
	private Context mCtx;
	private String mSelectedPersonFirstName;
	private String mSelectedPersonLastName;
	private String mSelectedStatusId;
	private String mSelectedPersonFacePath;
	private boolean mResponseWillBePublic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the views looked up below already exist.
		setContentView(R.layout.friend_asker);
		setActivityOverriden(true);
		mCtx = getApplicationContext();
		
		Intent callingIntent = getIntent();
		mSelectedStatusId = callingIntent.getStringExtra("status_id");
        mSelectedPersonFirstName = callingIntent.getStringExtra("first");
        mSelectedPersonLastName = callingIntent.getStringExtra("last");
        mSelectedPersonFacePath = callingIntent.getStringExtra("latestFacePath");
        // A missing public extra means a private response, which gets the plain title and no
        // public hint.
        mResponseWillBePublic = callingIntent.getBooleanExtra("public", false);
        
        ImageView friendFace = (ImageView)findViewById(R.id.friend_face);
        // The face path is relative to the app's files directory; createFromPath returns null if
        // the file can't be decoded, which leaves no background.
        friendFace.setBackgroundDrawable(Drawable.createFromPath(mCtx.getFilesDir() + "/" + mSelectedPersonFacePath));
        TextView friendLabel = (TextView)findViewById(R.id.friend_label);
        mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
        if (mDbAdapter.isFriendsWith(new User(callingIntent.getStringExtra("userId")))) {
        	 // Friends see both first and last name, others only the first name. With first X and
        	 // last Y, a public response reads "X Y's Public Face", and a private one from a
        	 // non-friend reads "X's Face".
        	 friendLabel.setText(mSelectedPersonFirstName + " " + mSelectedPersonLastName + "'s" + (mResponseWillBePublic ? " Public " : " ") + "Face");
        } else {
        	 friendLabel.setText(mSelectedPersonFirstName + "'s" + (mResponseWillBePublic ? " Public " : " ") + "Face");
        }
      
        if (mResponseWillBePublic) {
        	setPostActivityTitle(getString(R.string.face_responder_public_title));
        	View publicViewHint = findViewById(R.id.face_responder_public_hint);
        	publicViewHint.setVisibility(View.VISIBLE);
        } else {
        	setPostActivityTitle(getString(R.string.face_responder_title));
        }
			
		setPostTaskToast(getString(R.string.toast_post_face_response_status));
		
		((Button)findViewById(R.id.post_new_status_button)).setText(R.string.post_face_response);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void executePostFaceTask(Context ctx, boolean audioRecorded, String caption) {
		Intent intent = new Intent(ctx, PostFaceResponseService.class);
		intent.putExtra(PostFaceService.EXTRA_AUDIO_RECORDED, audioRecorded);
		intent.putExtra(PostFaceService.EXTRA_CAPTION, caption);
		intent.putExtra(PostFaceService.EXTRA_POST_EXECUTE_INTENT_ACTION, getPostExecuteIntentAction());
		// The shared keys come from PostFaceService, but the status id uses the response service's
		// own key, which links the post to the status it answers.
		intent.putExtra(PostFaceResponseService.EXTRA_KEY_STATUS_ID, mSelectedStatusId);
		startService(intent);
	}
}
