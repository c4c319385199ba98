/*
 * Builds the screen where the user posts a picture of their face, with an optional short voice
 * clip or text caption plus sharing options, then hands the post to PostFaceService and closes. A
 * camera shot or a gallery pick always goes through a square crop request. The cropped bitmap is
 * shown, written to a fixed file, and only then sets mPicturePosted, which the post button's
 * enabled state depends on. The picture, audio and text steps each flip a boolean that decides
 * which view groups are visible; the same flags are saved across recreation and read when the post
 * is sent. Checking Twitter or Facebook starts an authorization round trip whose result returns
 * through onNewIntent and fills the tokens handed to the service.
 */
package com.draletia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.FacebookAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.OAuthAdapter;
import com.draletia.adapter.TwitterAdapter;
import com.draletia.bean.UserSettings;
import com.draletia.service.HomeChainingRefreshService;
import com.draletia.service.PostFaceService;
import com.draletia.task.PrepareOAuthTask;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses can swap the layout via isActivityOverridden, replace the labels through the public
 * setters, and change the post-button rule or the post-execute action through the protected
 * methods.
 */
public class PostFace extends BaseActivity {

    /* Constants */
    public static final int ACTIVITY_TAKE_PICTURE = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell camera,
     * crop and gallery results apart, so the three values must stay distinct.
     */
    public static final int ACTIVITY_CROP_PICTURE = 2;
    public static final int ACTIVITY_CHOOSE_PICTURE = 3;
    

    /**
     * Each file name sits under DraletiaConstants.getPublicStorageDirectory and is reused, so a
     * new recording, capture or crop overwrites the previous one.
     */
    public static final String AUDIO_FILENAME = "temp_audio.3gp";
    public static final String IMAGE_FILENAME = "temp-image.jpg";
    public static final String IMAGE_CROPPED_FILENAME = "temp-image-cropped.jpg";

    /**
     * Keys for the flags and bitmap written in onSaveInstanceState and read back in
     * onRestoreInstanceState; both methods must use the same key for each value.
     */
    public static final String BUNDLE_KEY_AUDIO_POSTED = "audioRecorded"; 
    public static final String BUNDLE_KEY_TEXT_POSTED = "textPosted"; 
    public static final String BUNDLE_KEY_PICTURE_POSTED = "picture";
    public static final String BUNDLE_KEY_BITMAP = "bitmap";

    /**
     * Dialog id that onCreateDialog builds itself; any other id falls through to the superclass.
     */
    public static final int SHOW_FIRST_FACE_DIALOG_KEY = 1;

    /* Member vars */
    protected DraletiaDbAdapter mDbAdapter;
    /**
     * Read once in onCreate; the Twitter and Facebook checkbox listeners use it to decide whether
     * checking a box needs a fresh authorization.
     */
    private UserSettings mUserSettings;
    private Handler mHandler;
    /**
     * Seconds left in the current recording, counted 5 down to 1 by mUpdateStopButtonTask and
     * reset to 5 by the stop handler.
     */
    private int mStopButtonNumber;

    /**
     * A new recorder is made on each mic click and released in the stop handler, whether or not
     * stop succeeds.
     */
    private MediaRecorder mRecorder;
    /**
     * These three flags record which steps are complete; they drive view visibility, the post
     * button and the extras sent to the service.
     */
    private boolean mAudioRecorded;
    private boolean mTextPosted;
    private boolean mPicturePosted;

    /**
     * Stay null until an authorization callback reaches onNewIntent; executePostFaceTask sends
     * them as they are, null included.
     */
    private String mTwitterToken;
    private String mTwitterSecret;
    private String mFacebookToken;

    private Context mCtx;
    private Resources mResources;
    private OAuthAdapter mTwitterAdapter;
    private FacebookAdapter mFacebookAdapter;

    /* Views */
    private ImageView mCameraButton;
    private ImageView mCroppedImage;

    private View mPictureButtonContainer;
    private View mOptionalButtonContainer;
    private View mAudioOptionsContainer;
    private View mRemoveAudioButton;
    private View mRemoveTextButton;

    private ImageView mMicButton;
    private ImageView mStopButton;
    private ImageView mPlayButton;
    private ImageView mRecordAgainButton;
    private View mTextButton;
    private View mTextButtonContainer;
    private View mGalleryButton;
    private CheckBox mMakePublicCheckbox;
    private TextView mCaptionText;

    private ImageView mRetakeButton;
    private CheckBox mPostTwitterCheckbox;
    private View mPostTwitterLabel;
    private CheckBox mPostFacebookCheckbox;
    private View mPostFacebookLabel;
    private TextView mAudioLabel;
    private View mMakePublicText;
    private TextView mActivityTitle;
    private View mAllowPublicResponsesText;
    private Button mPostStatusButton;
    private CheckBox mAllowPublicResponsesCheckbox;
    private View mAllowPublicResponsesContainer;
    
    /**
     * Holds the crop result so onSaveInstanceState can parcel it and the restored screen can show
     * it again without redoing the crop.
     */
    private Bitmap mCroppedBitmap;

    /**
     * Set through the public setters; onCreate loads the resource string only for a value that is
     * still null.
     */
    private String mAudioStepLabel;
    private String mPostActivityTitle;
    private String mPostTaskToast;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is kept because the button listeners use it to locate the
        // storage directory long after onCreate returns.
        mCtx = getApplicationContext();

        // When isActivityOverridden is true, no layout is set here; the ids looked up below must
        // then already exist in whatever content is in place.
        if (!isActivityOverridden()) {
            setContentView(R.layout.post_face);
        }

        redirectIfNotLoggedIn();

        mDbAdapter = DraletiaDbAdapter.getInstance(mCtx);
        mUserSettings = mDbAdapter.readUserSettings();
        mTwitterAdapter = new TwitterAdapter();
        mFacebookAdapter = FacebookAdapter.getInstance();

        // Setup Views
        mAllowPublicResponsesContainer = findViewById(R.id.allow_public_responses_container);
        mAllowPublicResponsesCheckbox = (CheckBox) findViewById(R.id.allow_public_responses_checkbox);
        mMakePublicCheckbox = (CheckBox) findViewById(R.id.make_public_checkbox);
        mMakePublicText = findViewById(R.id.make_public_text);
        mAllowPublicResponsesText = findViewById(R.id.allow_public_responses_text);
        mPictureButtonContainer = findViewById(R.id.picture_button_container);
        mOptionalButtonContainer = findViewById(R.id.optional_button_container);
        mAudioOptionsContainer = findViewById(R.id.audio_options_container);
        mTextButtonContainer = findViewById(R.id.text_button_container);
        mRemoveAudioButton = findViewById(R.id.remove_audio_button);
        mRemoveTextButton = findViewById(R.id.remove_text_button);
        mCameraButton = (ImageView) findViewById(R.id.camera_button);
        mCroppedImage = (ImageView) findViewById(R.id.image_display);
        mRetakeButton = (ImageView) findViewById(R.id.retake_button);
        mMicButton = (ImageView) findViewById(R.id.mic_button);
        mTextButton = findViewById(R.id.text_button);
        mCaptionText = (TextView) findViewById(R.id.post_face_text_field);
        mStopButton = (ImageView) findViewById(R.id.stop_button);
        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mRecordAgainButton = (ImageView) findViewById(R.id.record_again_button);
        mGalleryButton = findViewById(R.id.gallery_button);
        mPostTwitterCheckbox = (CheckBox) findViewById(R.id.post_twitter_checkbox);
        mPostTwitterLabel = findViewById(R.id.post_twitter_text);
        mPostFacebookCheckbox = (CheckBox) findViewById(R.id.post_facebook_checkbox);
        mPostFacebookLabel = findViewById(R.id.post_facebook_text);
        mPostStatusButton = (Button) findViewById(R.id.post_new_status_button);

        mHandler = new Handler();
        // Five matches the first countdown label written by the mic handler and the stop_5 image
        // the stop handler restores.
        mStopButtonNumber = 5;
        mAudioLabel = (TextView) findViewById(R.id.optional_label);
        mActivityTitle = (TextView) findViewById(R.id.post_face_title);

        mResources = getResources();

        // Localized strings
        if (mAudioStepLabel == null) {
            // A label given earlier through setAudioStepLabel is kept; the other two strings below
            // follow the same rule.
            mAudioStepLabel = getString(R.string.post_optional_step_label);
        }
        mAudioLabel.setText(mAudioStepLabel);

        if (mPostActivityTitle == null) {
            mPostActivityTitle = getString(R.string.post_face_title);
        }
        mActivityTitle.setText(mPostActivityTitle);

        if (mPostTaskToast == null) {
            mPostTaskToast = getString(R.string.toast_post_face_status);
        }

        // Add OnClickListener to Camera Button
        mCameraButton.setOnClickListener(new View.OnClickListener() {

            // Hands the camera app a file URI through EXTRA_OUTPUT, so the photo is written to
            // IMAGE_FILENAME, and onActivityResult later reads it back from that same path.
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File file = new File(DraletiaConstants
                            .getPublicStorageDirectory(mCtx)
                            + "/" + IMAGE_FILENAME);
                    // Creates the file when it is missing so the URI points at an existing file;
                    // an IOException here is rethrown unchecked and ends the activity.
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(intent, ACTIVITY_TAKE_PICTURE);
                } catch (IOException ex) {
                    throw new RuntimeException("Error occurred creating temp image file!", ex);
                }
            }
        });

        // Add OnClickListener to Retake Button
        mRetakeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Returns to the picture-choice buttons and clears mPicturePosted, which turns the
                // post button off until a new crop succeeds.
                mCroppedImage.setVisibility(View.GONE);
                mRetakeButton.setVisibility(View.GONE);
                mPictureButtonContainer.setVisibility(View.VISIBLE);
                mPicturePosted = false;
                updatePostStatusEnabled();
            }
        });

        // Add OnClickListener to Mic Button
        mMicButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    // Records AMR-NB audio into a 3GP file at AUDIO_FILENAME, replacing any
                    // earlier clip.
                    mRecorder = new MediaRecorder();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mRecorder.setOutputFile(DraletiaConstants
                            .getPublicStorageDirectory(mCtx)
                            + "/" + AUDIO_FILENAME);

                    // Cleared before prepare so a failed or abandoned recording is never counted
                    // as posted audio.
                    mAudioRecorded = false;
                    mRecorder.prepare();
                    mRecorder.start();

                    mOptionalButtonContainer.setVisibility(View.GONE);
                    mStopButton.setVisibility(View.VISIBLE);

                    // Starts the countdown one second in; the runnable then reschedules itself
                    // each second until it triggers the stop button.
                    mHandler.postDelayed(mUpdateStopButtonTask, 1000);
                    mAudioLabel.setText(mResources.getString(R.string.recording) + " (5"
                            + mResources.getString(R.string.secs_left) + ")");

                } catch (IOException ex) {
                    throw new RuntimeException("Error occurred preparing MediaRecorder!", ex);
                }
            }
        });
        
        // Add click listener to Stop Button
        mStopButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Reset the button for the next recording event
                mHandler.removeCallbacks(mUpdateStopButtonTask);
                // The counter and image are reset first, so the countdown is ready for the next
                // recording even when stop fails below.
                mStopButtonNumber = 5;
                mStopButton.setImageResource(R.drawable.post_button_stop_5_selector);
                mAudioLabel.setText(R.string.click_to_play);

                // Release the MediaRecorder and update state for post button. A stop before any
                // audio was captured throws: nothing was recorded, so the audio step starts over.
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid audio was
                    // captured, for example after a very quick tap on stop.
                    mRecorder.stop();
                } catch (RuntimeException ex) {
                    // Removing the audio resets the flag and shows the optional step again, so the
                    // failed take is neither playable nor sent.
                    mRecorder.release();
                    mStopButton.setVisibility(View.GONE);
                    mRemoveAudioButton.performClick();
                    return;
                }
                // The recorder is not reused; the mic handler creates a new one for each take.
                mRecorder.release();
                mAudioRecorded = true;

                mStopButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);
                mAudioOptionsContainer.setVisibility(View.VISIBLE);
            }
        });

        // Add click listener to Play Button
        mPlayButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    // A new player is created on each click and plays the saved file; only the
                    // completion listener releases it.
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(DraletiaConstants
                            .getPublicStorageDirectory(mCtx)
                            + "/" + AUDIO_FILENAME);
                    mp.prepare();
                    mp.start();
                    // The callback's parameter shadows the local player and refers to the same
                    // instance, so it releases the player that finished.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                } catch (IOException ex) {
                    throw new RuntimeException("Error occurred playing back audio!", ex);
                }
            }
        });

        // Add listener to Record Again Button
        mRecordAgainButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clears the playback controls and then reuses the mic handler, which starts a
                // fresh recording over the same file.
                mAudioOptionsContainer.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.GONE);
                mAudioLabel.setText(mAudioStepLabel);
                mMicButton.performClick();
            }
        });

        // Add listener to Remove Audio Button
        mRemoveAudioButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Returns to the choice between audio and text and marks no audio, so the service
                // is told nothing was recorded.
                mAudioOptionsContainer.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.GONE);
                mAudioLabel.setText(mAudioStepLabel);
                mOptionalButtonContainer.setVisibility(View.VISIBLE);
                mAudioRecorded = false;
            }
        });

        // Add click listener to Text Button
        mTextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mOptionalButtonContainer.setVisibility(View.GONE);
                mTextButtonContainer.setVisibility(View.VISIBLE);
                mAudioLabel.setText(R.string.post_face_text_field_hint);
                // The flag is set as soon as the field appears, so even an empty field is read as
                // the caption at post time.
                mTextPosted = true;
            }
        });

        // Add click listener to Remove Text Button
        mRemoveTextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mTextButtonContainer.setVisibility(View.GONE);
                mOptionalButtonContainer.setVisibility(View.VISIBLE);
                mAudioLabel.setText(mAudioStepLabel);
                // Clearing the field keeps old text from coming back if the text step is opened
                // again.
                mCaptionText.setText("");
                mTextPosted = false;
            }
        });

        // Add onClick listener to the post status button
        mPostStatusButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The caption stays null unless the text step is open; otherwise the field's
                // current text is sent, possibly empty.
                String caption = null;
                Context ctx = v.getContext();
                if (mTextPosted) {
                    caption = mCaptionText.getText().toString();
                }

                // Posting runs in PostFaceService, so the activity can show the toast and finish
                // at once without waiting for the upload.
                executePostFaceTask(ctx, mAudioRecorded, caption);
                Toast.makeText(ctx, mPostTaskToast, Toast.LENGTH_LONG).show();
                finish();
            }
        });

        // Add Gallery button listener
        mGalleryButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A gallery pick comes back as a content URI in onActivityResult and goes through
                // the same crop step as a camera shot.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, ACTIVITY_CHOOSE_PICTURE);
            }
        });

        // Add checked listener to make public checkbox
        if (mMakePublicCheckbox != null) {
            // The allow-public-responses option is visible only while the status is marked public.
            mMakePublicCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAllowPublicResponsesContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }

        // Add click listener to make public text
        if (mMakePublicText != null) {
            mMakePublicText.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Toggling the box fires its checked listener, so tapping the label behaves
                    // exactly like tapping the box.
                    mMakePublicCheckbox.setChecked(! mMakePublicCheckbox.isChecked());
                }
            });
        }

        // Add click listener to allow public responses text
        if (mAllowPublicResponsesText != null) {
            mAllowPublicResponsesText.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mAllowPublicResponsesCheckbox.setChecked(! mAllowPublicResponsesCheckbox.isChecked());
                }
            });
        }

        // Add click and checked listener to Twitter text/check
        if (mPostTwitterCheckbox != null) {
            // The label toggles the box, so its checked listener runs either way; the label is
            // used without a null check inside this block.
            mPostTwitterLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPostTwitterCheckbox.setChecked(! mPostTwitterCheckbox.isChecked());
                }
            });

            mPostTwitterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Authorization starts only on checking and only when the stored settings do
                    // not already enable Twitter; unchecking does nothing here.
                    if (isChecked && ! mUserSettings.isTwitterEnabled()) {
                        // The callback URL is what isTwitterCallback matches in onNewIntent to
                        // route the result back to handleTwitterAuth.
                        new PrepareOAuthTask(mTwitterAdapter, PostFace.this, TwitterAdapter.POST_FACE_CALLBACK_URL,
                                CONTACTING_TWITTER_DIALOG_KEY).execute();
                    }
                }
            });
        }

        // Add click and checked listener to Facebook text/check
        if (mPostFacebookCheckbox != null) {
            mPostFacebookLabel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mPostFacebookCheckbox.setChecked(! mPostFacebookCheckbox.isChecked());
                }
            });

            mPostFacebookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Same pattern as Twitter; the result comes back to onNewIntent with a data
                    // string starting with CALLBACK_URL_POST_FACE.
                    if (isChecked && ! mUserSettings.isFacebookEnabled()) {
                        mFacebookAdapter.authorizeUser(compoundButton.getContext(),
                                FacebookAdapter.CALLBACK_URL_POST_FACE);
                    }
                }
            });
        }

        // The superclass onCreate runs after all views and listeners are wired, followed by header
        // setup with a back button.
        super.onCreate(savedInstanceState);
        configureHeaderBar(HEADER_BAR_BUTTON_BACK);
    }

    /**
     * Each of these helpers reads one checkbox through isChecked, so a box missing from the layout
     * counts as off.
     */
    private boolean isPublicResponses() {
        return isChecked(mAllowPublicResponsesCheckbox);
    }

    private boolean isPublicStatus() {
        return isChecked(mMakePublicCheckbox);
    }

    private boolean isPostTwitter() {
        return isChecked(mPostTwitterCheckbox);
    }

    private boolean isPostFacebook() {
        return isChecked(mPostFacebookCheckbox);
    }

    /**
     * Several checkboxes are looked up with null checks in onCreate and may be absent; a null box
     * returns false instead of throwing.
     */
    private boolean isChecked(CheckBox box) {
        return (box != null ? box.isChecked() : false);
    }

    /**
     * Collects every choice into extras for PostFaceService; the audio goes in only as a flag,
     * while the recording stays in the AUDIO_FILENAME file.
     */
    protected void executePostFaceTask(Context ctx, boolean audioRecorded, String caption) {
        // Cache the user's params for service execution
        Intent intent = new Intent(ctx, PostFaceService.class);
        // audioRecorded and caption come from the caller; the public, response and sharing flags
        // are read from the checkboxes at call time.
        intent.putExtra(PostFaceService.EXTRA_AUDIO_RECORDED, audioRecorded);
        intent.putExtra(PostFaceService.EXTRA_CAPTION, caption);
        intent.putExtra(PostFaceService.EXTRA_IS_PUBLIC, isPublicStatus());
        intent.putExtra(PostFaceService.EXTRA_ALLOW_PUBLIC_RESPONSES, isPublicResponses());
        // The service receives an intent action string that subclasses can change by overriding
        // getPostExecuteIntentAction.
        intent.putExtra(PostFaceService.EXTRA_POST_EXECUTE_INTENT_ACTION, getPostExecuteIntentAction());
        intent.putExtra(PostFaceService.EXTRA_POST_TWITTER, isPostTwitter());
        // These may be null when the settings already enabled the service and no new authorization
        // ran during this screen.
        intent.putExtra(PostFaceService.EXTRA_POST_TWITTER_TOKEN, mTwitterToken);
        intent.putExtra(PostFaceService.EXTRA_POST_TWITTER_SECRET, mTwitterSecret);
        intent.putExtra(PostFaceService.EXTRA_POST_FACEBOOK, isPostFacebook());
        intent.putExtra(PostFaceService.EXTRA_POST_FACEBOOK_TOKEN, mFacebookToken);

        // Starting the service keeps the work alive after finish() closes this activity.
        startService(intent);
    }

    /**
     * Protected so a subclass can supply a different action string for the service.
     */
    protected String getPostExecuteIntentAction() {
        return HomeChainingRefreshService.ACTION_REFRESH_STRING;
    }

    /**
     * Countdown tick, run on mHandler once per second while recording; mStopButtonNumber holds the
     * seconds left.
     */
    private Runnable mUpdateStopButtonTask = new Runnable() {

        public void run() {
            // The image shows the count after this tick: with 5 left it becomes stop_4, down to
            // stop_1 when 2 are left; at 1 no case matches.
            switch (mStopButtonNumber) {
                case 2:
                    mStopButton.setImageResource(R.drawable.post_button_stop_1_selector);
                    break;
                case 3:
                    mStopButton.setImageResource(R.drawable.post_button_stop_2_selector);
                    break;
                case 4:
                    mStopButton.setImageResource(R.drawable.post_button_stop_3_selector);
                    break;
                case 5:
                    mStopButton.setImageResource(R.drawable.post_button_stop_4_selector);
                    break;
            }

            // Trace: ticks at 1 to 4 seconds move 5 to 4, 4 to 3, 3 to 2 and 2 to 1, and the tick
            // at 5 seconds finds 1 and stops, capping a clip at about five seconds.
            if (mStopButtonNumber > 1) {
                mStopButtonNumber--;
                mAudioLabel.setText(mResources.getString(R.string.recording) + " (" + mStopButtonNumber
                        + mResources.getString(R.string.secs_left) + ")");
                mHandler.postDelayed(this, 1000);
            } else {
                // Stopping through the button runs the same handler as a manual stop, which also
                // removes this runnable and resets the counter.
                mStopButton.performClick();
            }
        }
    };

    /**
     * Keeps the step flags and cropped bitmap so the screen can be rebuilt after recreation; a
     * null bitmap is stored as null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_KEY_AUDIO_POSTED, mAudioRecorded);
        outState.putBoolean(BUNDLE_KEY_TEXT_POSTED, mTextPosted);
        outState.putBoolean(BUNDLE_KEY_PICTURE_POSTED, mPicturePosted);
        // The bitmap is parceled whole; onRestoreInstanceState reads it back only when
        // mPicturePosted was saved as true.
        outState.putParcelable(BUNDLE_KEY_BITMAP, mCroppedBitmap);
    }

    /**
     * Runs after onCreate has rebuilt the default layout, then reapplies the visibility that each
     * saved flag implies.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each step is restored on its own: a saved audio take shows the playback controls, and a
        // saved text step shows the text field.
        if (savedInstanceState != null) {
            mAudioRecorded = savedInstanceState.getBoolean(BUNDLE_KEY_AUDIO_POSTED);
            if (mAudioRecorded) {
                mOptionalButtonContainer.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);
                mAudioOptionsContainer.setVisibility(View.VISIBLE);
            }

            mTextPosted = savedInstanceState.getBoolean(BUNDLE_KEY_TEXT_POSTED);
            if (mTextPosted) {
                mOptionalButtonContainer.setVisibility(View.GONE);
                mTextButtonContainer.setVisibility(View.VISIBLE);
            }
            mPicturePosted = savedInstanceState.getBoolean(BUNDLE_KEY_PICTURE_POSTED);
            if (mPicturePosted) {
                // mCroppedBitmap is read only here, inside the picture branch, so a picture-free
                // save never assigns it.
                mCroppedBitmap = savedInstanceState.getParcelable(BUNDLE_KEY_BITMAP); 
                mPictureButtonContainer.setVisibility(View.GONE);
                mCroppedImage.setImageBitmap(mCroppedBitmap);
                mCroppedImage.setVisibility(View.VISIBLE);
                mRetakeButton.setVisibility(View.VISIBLE);
            }
            
        }
        // Called whether or not a bundle was present, so the post button always matches
        // mPicturePosted after restore.
        updatePostStatusEnabled();
    }

    /**
     * Every path that changes mPicturePosted calls this, keeping the button in step with
     * checkPostButtonEnabledState.
     */
    protected void updatePostStatusEnabled() {
        mPostStatusButton.setEnabled(checkPostButtonEnabledState());
    }

    /**
     * Camera and gallery results go on to cropping; only a crop result sets the picture and
     * enables posting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A gallery result is acted on only when it is RESULT_OK or RESULT_CANCELED; any other
            // code leaves the screen as it is.
            case ACTIVITY_CHOOSE_PICTURE: {
                if (resultCode == RESULT_OK) {
                    // The content URI from the gallery goes straight into the crop request.
                    spawnCropIntent(data.getData());
                }
                // Picture selection failed
                else if (resultCode == RESULT_CANCELED) {
                    // Cancelling clears any earlier picture as well, since
                    // redisplayPictureButtonsAndState resets mPicturePosted.
                    Log.e("PostFace", "Face selection failed: " + resultCode);
                    redisplayPictureButtonsAndState();
                }
                break;
            }
            case ACTIVITY_CROP_PICTURE: {
                // Unlike the other two cases, any crop result other than RESULT_OK resets the
                // picture state.
                if (resultCode == RESULT_OK) {
                    // Get the cropped picture
                    try {
                        // With return-data set in spawnCropIntent, the crop result carries the
                        // bitmap itself in the "data" extra.
                        mCroppedBitmap = data.getParcelableExtra("data");

                        FileOutputStream newFOS = new FileOutputStream(DraletiaConstants
                                .getPublicStorageDirectory(mCtx)
                                + "/" + IMAGE_CROPPED_FILENAME);
                        // Quality 100 is the top JPEG setting; the file at IMAGE_CROPPED_FILENAME
                        // is replaced on each successful crop.
                        mCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, newFOS);
                        newFOS.close();

                        mPictureButtonContainer.setVisibility(View.GONE);
                        mCroppedImage.setImageBitmap(mCroppedBitmap);
                        mCroppedImage.setVisibility(View.VISIBLE);
                        mRetakeButton.setVisibility(View.VISIBLE);
                        mPicturePosted = true;
                        updatePostStatusEnabled();
                    } catch (Exception ex) {
                        // On any failure here the flag and views keep their previous state, so an
                        // earlier picture stays posted.
                        Log.e("PostFace", "Face crop failed: " + resultCode, ex);
                        ex.printStackTrace();
                    }
                }
                // Picture crop failed
                else {
                    // Any non-OK crop code, cancellation included, returns to the picture-choice
                    // buttons with no picture posted.
                    Log.e("PostFace", "Face crop failed: " + resultCode);
                    redisplayPictureButtonsAndState();
                }
                break;
            }
            case ACTIVITY_TAKE_PICTURE: {
                // The camera wrote the photo to the file named in EXTRA_OUTPUT, so the result
                // intent's data is not used.
                if (resultCode == RESULT_OK) {
                    // Spawn Crop intent
                    File picture = new File(DraletiaConstants
                            .getPublicStorageDirectory(mCtx)
                            + "/" + IMAGE_FILENAME);
                    // The same fixed path the camera button used is rebuilt here for the crop
                    // request.
                    spawnCropIntent(Uri.fromFile(picture));
                }
                // Picture capture failed
                else if (resultCode == RESULT_CANCELED) {
                    Log.e("PostFace", "Face capture failed: " + resultCode);
                    redisplayPictureButtonsAndState();
                }
                break;
            }
        }
    }

    /**
     * Shared reset for a cancelled pick or capture and a failed crop; it matches what the retake
     * button does.
     */
    private void redisplayPictureButtonsAndState() {
        mCroppedImage.setVisibility(View.GONE);
        mRetakeButton.setVisibility(View.GONE);
        mPictureButtonContainer.setVisibility(View.VISIBLE);
        mPicturePosted = false;
        updatePostStatusEnabled();
    }

    /**
     * Asks for a square crop returned inline as a bitmap, not written to a URI.
     */
    private void spawnCropIntent(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/jpeg");
        // An aspect of 1 to 1 keeps the crop square; together with outputX and outputY below it
        // yields a 300 by 300 bitmap.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Returning the data inline is why onActivityResult reads getParcelableExtra("data")
        // instead of opening a file.
        intent.putExtra("return-data", true);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        startActivityForResult(intent, ACTIVITY_CROP_PICTURE);
    }

    /**
     * Builds the first-face notice for SHOW_FIRST_FACE_DIALOG_KEY; every other id is passed to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_FIRST_FACE_DIALOG_KEY: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.post_first_face_dialog_title);
                builder.setMessage(R.string.post_first_face_dialog_msg);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    // Empty on purpose: AlertDialog already dismisses on a button press, so OK
                    // only closes the notice.
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * These setters only take effect if called before onCreate reaches its null checks; afterwards
     * the views already show the old text.
     */
    public void setAudioStepLabel(String label) {
        mAudioStepLabel = label;
    }

    public void setPostTaskToast(String toast) {
        mPostTaskToast = toast;
    }

    public void setPostActivityTitle(String postActivityTitle) {
        mPostActivityTitle = postActivityTitle;
    }

    /**
     * Authorization callbacks return to this existing activity as a new intent; the data string's
     * prefix chooses the handler.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isTwitterCallback(intent)) {
            handleTwitterAuth(intent);
        } else if (isFacebookCallback(intent)) {
            handleFacebookAuth(intent);
        }
    }

    /**
     * A failed authorization unchecks the box, and unchecking starts no new authorization.
     */
    private void handleTwitterAuth(Intent intent) {
        try {
            // On success the adapter's token and secret are copied into fields, because
            // executePostFaceTask reads them from there.
            boolean twitterAuthorized = mTwitterAdapter.handleOnAuthResume(intent);
            if (twitterAuthorized) {
                mTwitterToken = mTwitterAdapter.getToken();
                mTwitterSecret = mTwitterAdapter.getTokenSecret();
            } else {
                mPostTwitterCheckbox.setChecked(false);
            }
        } catch (Exception ex) {
            // On an exception the box stays checked and the token fields keep whatever they held
            // before.
            Toast.makeText(this, getString(R.string.enable_twitter_error), Toast.LENGTH_LONG).show();
            Log.e("EditProfile", "Error occurred handling Twitter token!", ex);
        }
    }

    /**
     * The token arrives as an intent extra; an empty or missing token unchecks the Facebook box.
     */
    private void handleFacebookAuth(Intent intent) {
        try {
            String token = intent.getStringExtra(FacebookAdapter.EXTRA_ACCESS_TOKEN);
            if (StringUtil.hasLength(token)) {
                mFacebookToken = token;
            } else {
                mPostFacebookCheckbox.setChecked(false);
            }
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.enable_facebook_error), Toast.LENGTH_LONG).show();
            Log.e("EditProfile", "Error occurred handling Facebook token!", ex);
        }
    }

    /**
     * A null intent or a null data string is treated as no match rather than throwing.
     */
    private boolean isTwitterCallback(Intent intent) {
        return (intent != null && 
                intent.getDataString() != null && 
                intent.getDataString().startsWith(TwitterAdapter.POST_FACE_CALLBACK_URL));
    }

    private boolean isFacebookCallback(Intent intent) {
        return (intent != null && 
                intent.getDataString() != null && 
                intent.getDataString().startsWith(FacebookAdapter.CALLBACK_URL_POST_FACE));
    }

    /**
     * Protected hook for the post button: only a cropped picture is required, and audio and text
     * are optional.
     */
    protected boolean checkPostButtonEnabledState() {
        return mPicturePosted;
    }

    /**
     * Public read of the same flag that gates the post button.
     */
    public boolean isPicturePosted() {
        return mPicturePosted;
    }
}
