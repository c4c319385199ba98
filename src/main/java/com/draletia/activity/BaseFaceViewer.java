/*
 * Base screen for paging through a list of faces in a gallery and showing the selected face's
 * details, audio, caption, time text and grid of responses. A subclass must hand over the
 * gallery's adapter through setImageAdapter before onCreate runs, because onCreate reads its count
 * at once. Selecting a gallery item stores the position and redraws the detail views, which all
 * read the face through getDisplayedTag. The same refresh path runs after a background refresh and
 * after a child screen reports a deleted face. Protected hooks let subclasses choose the responder
 * screen, the face to respond to, the response adapter and the post verb.
 */
package com.draletia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletia.R;
import com.draletia.adapter.FaceResponseImageAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceMessage;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.FaceViewable;
import com.draletia.bean.User;
import com.draletia.task.DeleteFaceTask;
import com.draletia.util.DateUtil;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.FaceCache;
import com.draletia.util.FaceGridLongClickListener;
import com.draletia.util.StringUtil;

import java.io.IOException;

/**
 * The face viewer displays the pictures and responses to a single
 * person's activity 
 */
public abstract class BaseFaceViewer extends RefreshableActivity {	
	public static final int MENU_DELETE_FACE = 897098;
	public static final int MENU_REPORT_FACE = 920844;
	public static final int MENU_GO_TO_DRALETIA = 34234;

	private Gallery mGallery;
	private RefreshableBaseAdapter mImageAdapter;
	private GridView mFaceResponseGrid;
	private LinearLayout mFaceResponseGridContainer;
    private DraletiaDbAdapter mDbAdapter;
    /**
     * Index of the selected gallery item. It is kept across restarts through onSaveInstanceState
     * and clamped into range by validatePosition.
     */
    private Integer mPosition = 0;
    private TextView mStatusCaptionText;
	/**
	 * Id of the logged-in user. Ownership checks compare it as a string with a face's user id.
	 */
	protected Long mCurrentUserId;
	private MediaPlayer mMediaPlayer;
	/**
	 * Idle label for the play button. A subclass may set it through setPlayButtonText before
	 * onCreate, and only a null value falls back to the string resource.
	 */
	private String mPlayButtonText;
	private Button mPlayStatusButton;
	protected TextView mFaceViewerTitle;
	private View mFaceResponsePane;
	public static final int ACTIVITY_RESPONSE_TO_FACE = 1;
	private View mPostResponseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mDbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
	   	// Saved state wins over the launching intent, so a rotation keeps the face the user had
	   	// reached. A missing key reads as 0.
	   	if (savedInstanceState != null) {
    		setPosition(savedInstanceState.getInt(DraletiaConstants.POSITION_KEY));
    	} else {
            Bundle extras = getIntent().getExtras();     
            if (extras != null) {
                setPosition(extras.getInt(DraletiaConstants.POSITION_KEY));
        	}
    	}
       	// setPosition takes an Integer, so a null set earlier is reset here to the first item.
       	if (mPosition == null) {
       		mPosition = 0;
       	}

        mFaceViewerTitle = (TextView) findViewById(R.id.face_viewer_title);
        mPlayStatusButton = (Button) findViewById(R.id.play_status_button);
        mPlayStatusButton.setOnClickListener(
        		new View.OnClickListener(){
					public void onClick(View v) {
						// The button toggles: a tap while audio plays stops it, and any other tap
						// starts the selected face's audio.
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							stopAudio();
						} else {
							playStatus();
						}
					}
        });
        mStatusCaptionText = (TextView) findViewById(R.id.status_caption_text);
        mPostResponseButton = findViewById(R.id.post_face_response_button);
        if (mPostResponseButton != null) {
        	mPostResponseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	                	             	
                	FaceViewable faceTag = getFaceToRespondTo();                	                    
	                Intent respondToFaceIntent = new Intent(v.getContext().getApplicationContext(), getFaceResponderClass());
	                // The responder gets the face's id, names, image path, public flag and owner.
	                // The face comes from getFaceToRespondTo, which a subclass may point at a face
	                // other than the one shown.
	                respondToFaceIntent.putExtra("status_id", faceTag.getId());  
	            	respondToFaceIntent.putExtra("first", faceTag.getFirstName());
	            	respondToFaceIntent.putExtra("last", faceTag.getLastName());                	                            
	                respondToFaceIntent.putExtra("latestFacePath", faceTag.getImageFileName());
	                respondToFaceIntent.putExtra("public", faceTag.isPublic());
	                respondToFaceIntent.putExtra("userId", faceTag.getUserId());
	                // Launched for a result so that onActivityResult can reload the gallery if the
	                // child reports a deleted face.
	                startActivityForResult(respondToFaceIntent, ACTIVITY_RESPONSE_TO_FACE);					
				}        		
        	});
        }
	
		mFaceResponsePane = findViewById(R.id.face_responses_pane);
        mFaceResponseGrid = (GridView) findViewById(R.id.gridview);
        if (mFaceResponseGrid != null) {
        	mFaceResponseGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	            Intent responseViewerIntent = initalizeFaceResponseViewerIntent();

                	FaceViewable currentFace = BaseFaceViewer.this.getFaceToRespondTo();
                	responseViewerIntent.putExtra("statusId", currentFace.getId());
                	// The index of the tapped response in the grid goes under the position key,
                	// while the status id and flags describe the face that owns the responses.
                	responseViewerIntent.putExtra(DraletiaConstants.POSITION_KEY, position);
                	responseViewerIntent.putExtra("first", currentFace.getFirstName());
                	responseViewerIntent.putExtra("last", currentFace.getLastName());
                	responseViewerIntent.putExtra("userId", currentFace.getUserId());
                	responseViewerIntent.putExtra("gender", currentFace.getGender());
                	responseViewerIntent.putExtra("public", currentFace.isPublic());    	                	
                	responseViewerIntent.putExtra("apr", currentFace.isPublicResponses());    	                	
    	            
                	startActivity(responseViewerIntent);                                    	
    	        }
            });
        	mFaceResponseGrid.setOnItemLongClickListener(new FaceGridLongClickListener(this));
        	mFaceResponseGridContainer = (LinearLayout) findViewById(R.id.face_response_grid_container);       
        }
        
        mMediaPlayer = new MediaPlayer();
        // When playback ends on its own, the button goes back from the playing label to the idle
        // label.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mPlayStatusButton.setText(mPlayButtonText);
			}
        });
        if (mPlayButtonText == null) {
        	mPlayButtonText = this.getString(R.string.play_status_button);
        }
	mPlayStatusButton.setText(mPlayButtonText);
	
	mCurrentUserId = mDbAdapter.checkIsLogin();
	// Last, because selecting the face fills the views above.
	initializeGallery();

	super.onCreate(savedInstanceState);
	
	// Runs after super.onCreate, so the header bar is configured once the base activity has set
	// itself up.
	configureHeaderBar(HEADER_BAR_BUTTON_BACK, HEADER_BAR_BUTTON_REFRESH, HEADER_BAR_BUTTON_POST);
    }

	private void initializeGallery() {
        mGallery = (Gallery) findViewById(R.id.flipper);
        // With callbacks off during a fling, the selection listener fires only where the gallery
        // settles, so the detail views and audio are not reset for each face passed over.
        mGallery.setCallbackDuringFling(false);
        mGallery.setOnItemLongClickListener(new FaceGridLongClickListener(this));
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				goToFaceDraletia(v.getContext(), (FaceViewable) parent.getItemAtPosition(position));
			}        	
        });
	
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected (AdapterView<?> gallery, View selectedView, int position, long id) {
	        	// Storing the position here keeps onSaveInstanceState in step with what the user
	        	// sees.
	        	mPosition = position;
	            updateDisplayWithSelectedFace();
	        };

			public void onNothingSelected(AdapterView<?> parent) {}        
        });           
		
        mGallery.setAdapter(mImageAdapter);
        // Setting the adapter alone does not place the selection, so validatePosition clamps the
        // stored position and selects it.
        validatePosition();
	}

	/**
	 * Clamps mPosition into the adapter's range and selects it. For example, a count of 3 with
	 * position 5 gives position 2. A count of 0 finishes the screen and returns before
	 * setSelection, since there is nothing to show.
	 */
	private void validatePosition() {
		int count = mImageAdapter.getCount();
		if ((mPosition >= count) && (count > 0)) {
		    mPosition = count - 1;
		} else if (count == 0) {
		    finish();
		    return;
		}
        mGallery.setSelection(mPosition);
	}

	private void refreshGalleryImages() {
		// Reloads the adapter's data, then re-clamps, because faces may have been removed while
		// the stored position stayed the same.
		mImageAdapter.refreshData();
	    	validatePosition();
	}
	
	/**
	 * The user's own faces open tab 2 of TabbedNav, and anyone else's open HisFacesViewer. A face
	 * with no user id does nothing. The tapped face decides, which may not be the selected one yet.
	 */
	private void goToFaceDraletia(Context ctx, FaceViewable faceTag) {
		String userId = faceTag.getUserId();
		if (userId != null) {
		    User user = new User();
		    user.setUserId(userId);
		    // The logged-in id is read again from the database adapter here, not from
		    // mCurrentUserId.
		    if (userId.equals(mDbAdapter.checkIsLogin().toString())) {
		        Intent myFaces = new Intent(ctx.getApplicationContext(), TabbedNav.class);
		        myFaces.putExtra(TabbedNav.EXTRA_KEY_START_TAB_IDX, TabbedNav.TAB_IDX_MYFACES);
		        startActivity(myFaces);
		    } else {
		        Intent friendFaces = new Intent(ctx.getApplicationContext(), HisFacesViewer.class);
		        friendFaces.putExtra("targetId", faceTag.getUserId() );
		        friendFaces.putExtra("targetFirstName", faceTag.getFirstName());
		        friendFaces.putExtra("targetLastName", faceTag.getLastName());
		        friendFaces.putExtra("targetHimOrHer", faceTag.getHimOrHer());
		        startActivity(friendFaces);
		    }
		}
	}
	
	/**
	 * Hook for subclasses to pick which responder screen the post button opens. It must be
	 * FaceResponder or a subclass.
	 */
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return FaceResponder.class;
	}

	/**
	 * The base class responds to the face currently shown. Subclasses may return another face,
	 * such as the one a shown response belongs to.
	 */
	protected FaceViewable getFaceToRespondTo() {
		return getDisplayedTag();
	}

	protected Intent initalizeFaceResponseViewerIntent() {
		return 	new Intent(getApplicationContext(),
                                               FaceResponseViewer.class);
	}

	/**
	 * Plays only when the selected face has a non-empty audio URL. reset lets the one player take
	 * a new source after earlier playback, and prepare blocks until it is ready. On an IOException
	 * the error is logged and the button keeps its idle label.
	 */
	private void playStatus() {
		FaceViewable faceTag = getDisplayedTag();
		if (StringUtil.hasLength(faceTag.getAudioURL())){
			String audioURL = faceTag.getAudioURL();
			try {
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(audioURL);
				mMediaPlayer.prepare();            
		    	mPlayStatusButton.setText(R.string.playing_audio);
				mMediaPlayer.start();
			} catch (IOException ex) {
				Log.e(getClass().getSimpleName(), "Error occurred playing audio: " + audioURL, ex);
			}
		}
	}
	
	/**
	 * Restores the idle label only if audio was actually playing, so calling this when idle
	 * changes nothing.
	 */
	private void stopAudio() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();	
			mPlayStatusButton.setText(mPlayButtonText);
		}
	}
	
	/**
	 * Both views are hidden first, then at most one is shown. Audio takes priority over a caption,
	 * and a caption appears only when there is no audio URL and the caption is not the empty
	 * string.
	 */
	private void updateStatusOptionalInfoVisibility() {
		mPlayStatusButton.setVisibility(View.GONE);
		mStatusCaptionText.setVisibility(View.GONE);
		FaceViewable faceTag = getDisplayedTag();
		if (StringUtil.hasLength(faceTag.getAudioURL())) {
			mPlayStatusButton.setVisibility(View.VISIBLE);
		} else if (!("".equals(faceTag.getCaption()))) {
			mStatusCaptionText.setText(faceTag.getCaption());
			mStatusCaptionText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds text such as "publicly posted " followed by the DateUtil phrase. A private message
	 * sent by the current user also names the recipient and puts the time on a new line. The cast
	 * assumes a face that reports a private message is a FaceMessage.
	 */
	private void updateStatusTimeAgoText() {
		FaceViewable faceTag = getDisplayedTag();
        String dateString = faceTag.getDateCreated();
        TextView timeAgoView = (TextView) findViewById(R.id.time_ago_text);
		if (faceTag.isPublic()) {
			timeAgoView.setText("publicly " + getPostVerb() + " " + DateUtil.timeAgoInWords(dateString));			
		} else 	if (faceTag.isPrivateMessage()) {
			FaceMessage message = (FaceMessage) faceTag;
			if (faceTag.getUserId().equals(mCurrentUserId.toString())) {
				timeAgoView.setText("privately " + getPostVerb() + " to " + message.getRecipientFirstName() + " " + message.getRecipientLastName() + "\n" 
									+ DateUtil.timeAgoInWords(dateString));
			} else {
				timeAgoView.setText("privately " + getPostVerb() + " " + DateUtil.timeAgoInWords(dateString));
			}
		} else {
			timeAgoView.setText(getPostVerb() + " " + DateUtil.timeAgoInWords(dateString));				
		}
	}

	protected String getPostVerb() {
    	return "posted";
	}

	@Override
    protected void onPause() {
    	// Stops any audio so it does not keep playing while the screen is in the background.
    	stopAudio();
    	super.onPause();
    }
	
    /**
     * Returns null when the gallery has no selection.
     */
    public FaceViewable getDisplayedTag() {
    	return mGallery.getSelectedItem() != null ? (FaceViewable) mGallery.getSelectedItem() : null;
    }

    @Override
    protected void onResume() {
        super.onResume();

		// An empty adapter on return means every face is gone, so the screen closes instead of
		// showing an empty gallery.
		if (mImageAdapter.getCount() == 0) {
			finish();
		} else {
		 	updateFaceResponses();
		}
    }
    
    /**
     * Called on each selection change. Audio from the previous face is stopped before the views
     * are redrawn for the new one.
     */
    protected void updateDisplayWithSelectedFace() {
    	stopAudio();
    	updateStatusOptionalInfoVisibility();
    	updateStatusTimeAgoText();    	
    	updateFaceResponses();    		
    }

	/**
	 * The response grid is rebuilt only for a FaceStatus. The post button is then shown or hidden
	 * by checking either the status itself or, for a FaceResponse, the face from
	 * getFaceToRespondTo.
	 */
	private void updateFaceResponses() {
		FaceViewable currentFace = getDisplayedTag();
   		if (currentFace instanceof FaceStatus) {
   			FaceStatus currentStatus = (FaceStatus) currentFace;
   			BaseAdapter faceResponseAdapter = initializeFaceResponseAdapter(currentStatus);
   			int faceResponseCount = faceResponseAdapter.getCount();
   			// The grid container gets an explicit height, 100 per row, with 5 columns per row in
   			// portrait and 10 in landscape. For example, 7 responses give ceil(7/5)=2 rows and
   			// height 200 in portrait, and ceil(7/10)=1 row and height 100 in landscape.
   			if (faceResponseCount > 0) {
   				mFaceResponseGrid.setAdapter(faceResponseAdapter);
   				
		        int height;   				
		        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
   					height = (int) Math.ceil((float) faceResponseCount / 5) * 100; 	
   				} else {
   					height = (int) Math.ceil((float) faceResponseCount / 10) * 100;    					
   				}
   				
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
		        mFaceResponseGridContainer.setLayoutParams(layoutParams);
		        
	   			mFaceResponsePane.setVisibility(View.VISIBLE);
	   			mFaceResponseGrid.startLayoutAnimation();
   			} else {
   				// With no responses the old adapter is cleared, so responses from the previous
   				// face do not linger, and the pane is hidden.
   				mFaceResponseGrid.setAdapter(null);
   				mFaceResponsePane.setVisibility(View.GONE);
   			}
   		}
		
		if (currentFace instanceof FaceStatus && mPostResponseButton != null) {
			// The button is hidden only when all three hold: the viewer does not own the face, is
			// not friends with its owner, and the face does not allow public responses while
			// public. Any one failing shows it.
			if (!currentFace.getUserId().toString().equals(mCurrentUserId.toString())
					&& !mDbAdapter.isFriendsWith(new User(currentFace.getUserId()))
					&& !(currentFace.isPublic() && currentFace.isPublicResponses())) {
				mPostResponseButton.setVisibility(View.GONE);
			} else {
				mPostResponseButton.setVisibility(View.VISIBLE);				
			}
		}
		
 		if (currentFace instanceof FaceResponse && mPostResponseButton != null) {
 			FaceViewable parentFace = getFaceToRespondTo();
			if (!parentFace.getUserId().toString().equals(mCurrentUserId.toString())
					&& !mDbAdapter.isFriendsWith(new User(parentFace.getUserId()))
					&& !(parentFace.isPublic() && parentFace.isPublicResponses())) {
				mPostResponseButton.setVisibility(View.GONE);
			} else {
				mPostResponseButton.setVisibility(View.VISIBLE);				
			}
		}
	}

	/**
	 * Default response adapter sized for grid cells. Subclasses may return another adapter, and
	 * updateFaceResponses uses only its count.
	 */
	protected BaseAdapter initializeFaceResponseAdapter(
			FaceStatus currentStatus) {
		return new FaceResponseImageAdapter(
				getApplicationContext(),
				currentStatus,
				FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
	}

	/**
	 * Runs after a background refresh and after a deletion result. Refreshing may finish the
	 * screen when no faces remain, so the display is updated only if an item is still selected.
	 */
	public void onBackgroundRefreshComplete() {
		refreshGalleryImages();
		if (mGallery.getSelectedItem() != null) {
			updateDisplayWithSelectedFace();
		}
	}

	/**
	 * Must be called before onCreate, which sets this adapter on the gallery and reads its count.
	 */
	public void setImageAdapter(RefreshableBaseAdapter adapter) {
		mImageAdapter = adapter;
	}
	
	public Integer getPosition() {
		return mPosition;
	}

	public void setPosition(Integer mPosition) {
		this.mPosition = mPosition;
	}

	public void setPlayButtonText(String mPlayButtonText) {
		this.mPlayButtonText = mPlayButtonText;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Saves the current position so onCreate can restore it in preference to the intent extra.
        outState.putInt(DraletiaConstants.POSITION_KEY, mPosition);
        super.onSaveInstanceState(outState);
	}

	/**
	 * Layout params that make a gallery item fill its parent in both directions.
	 */
	public Gallery.LayoutParams getGalleryLayoutParams() {
		return new Gallery.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
	}	
	
	@Override
	protected void onDestroy() {
		if (mMediaPlayer != null) {
			// Frees the player's native resources. It is not used again after this point.
			mMediaPlayer.release();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any child screen returning this result code triggers
        // the same reload-and-clamp path as a background refresh.
        if (resultCode == DeleteFaceTask.RESULT_CODE_FACE_DELETED) {
        	onBackgroundRefreshComplete();
        }
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
