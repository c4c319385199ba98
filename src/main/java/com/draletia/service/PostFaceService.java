/*
 * Uploads a face post as a multipart request on a worker thread and reports progress and outcome
 * in the notification bar. Each intent's extras are copied into fields, and then onPreExecute,
 * doInBackground and onPostExecute run in that order. The first step resets the part list, fills
 * any unset URL or text with resource defaults and builds the ongoing notification. The second
 * locates the image and audio files and calls postFace, which adds the parts, posts them and swaps
 * in a result notification. The last broadcasts the caller's action, and subclasses change URL,
 * texts and leading parts through the setters.
 */
package com.draletia.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.activity.PostFace;
import com.draletia.activity.TabbedNav;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.UserSettings;
import com.draletia.multipart.FilePart;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;
import com.draletia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts face to Draletia server asynchronously.
 */
public class PostFaceService extends IntentService {

    private static final String TAG = PostFaceService.class.getCanonicalName();

    /**
     * Extra naming a broadcast action that is sent once the post attempt ends; when the extra is
     * absent, no broadcast is sent.
     */
    public static final String EXTRA_POST_EXECUTE_INTENT_ACTION = "post-intent";

    public static final String EXTRA_AUDIO_RECORDED = "audioRecorded";
    public static final String EXTRA_CAPTION = "caption";
    public static final String EXTRA_IS_PUBLIC = "isPublic";
    public static final String EXTRA_ALLOW_PUBLIC_RESPONSES = "isPublicResponses";
    public static final String EXTRA_POST_TWITTER = "isPostTwitter";
    public static final String EXTRA_POST_TWITTER_TOKEN = "twitterToken";
    public static final String EXTRA_POST_TWITTER_SECRET = "twitterSecret";
    public static final String EXTRA_POST_FACEBOOK = "isPostFacebook";
    public static final String EXTRA_POST_FACEBOOK_TOKEN = "facebookToken";

    /**
     * One id is shared by the ongoing, result and error notifications, so each notify replaces
     * whichever of them is currently shown.
     */
    public static final int NOTIFICATION_ID_POST_FACE = 1;

    public static final String FILE_CONTENT_TYPE = "binary/octet-stream";

    // Context for posting only
    protected Context mContext;

    // Member variables for caching the values passed in to the service and
    // adding to multipart post
    private NotificationManager mNotificationManager;
    /**
     * Built in onPreExecute and shown as soon as postFace starts.
     */
    private Notification mPostingNotification;
    /**
     * Built only after the server has answered, with an icon and text that depend on the result.
     */
    private Notification mPostedNotification;
    /**
     * Opens TabbedNav when the ongoing, result or error notification is tapped.
     */
    private PendingIntent mLaunchIntent;
    private String mPostExecuteIntentAction;
    private boolean mAudioRecorded;
    private String mTextCaption;
    private boolean mPublicFace;
    private boolean mPublicResponses;
    private boolean mPostTwitter;
    private String mTwitterToken;
    private String mTwitterSecret;
    private boolean mPostFacebook;
    private String mFacebookToken;
    /**
     * Holds the parts sent as the multipart body. onPreExecute replaces it with an empty list and
     * postFace appends to it, so whatever list is here after onPreExecute is what gets posted.
     */
    private List<Part> mAdditionalParts = new ArrayList<Part>(1);

    private DraletiaDbAdapter mDbAdapter;

    // Progress notifications
    private String notificationOngoingTitle;
    /**
     * These texts stay null until a setter or initializeOverridables fills them. The instance
     * keeps its fields between intents, so a value filled once is reused by later intents.
     */
    private String notificationOngoing;
    private String notificationSuccessful;
    private String notificationFailed;
    private String notificationErrorTitle;

    // Server URLs
    private String postServerUrl;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PostFaceService() {
        super("PostFaceService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Boolean extras default to
     * false and missing string extras leave fields null, so an intent carrying only a caption
     * posts a non-public face with no sharing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        mContext = getApplicationContext();

        mAudioRecorded = intent.getBooleanExtra(EXTRA_AUDIO_RECORDED, false);
        mTextCaption = intent.getStringExtra(EXTRA_CAPTION);
        mPublicFace = intent.getBooleanExtra(EXTRA_IS_PUBLIC, false);
        mPublicResponses = intent.getBooleanExtra(EXTRA_ALLOW_PUBLIC_RESPONSES,
                false);
        mPostExecuteIntentAction = intent
                .getStringExtra(EXTRA_POST_EXECUTE_INTENT_ACTION);
        mPostTwitter = intent.getBooleanExtra(EXTRA_POST_TWITTER, false);
        mTwitterToken = intent.getStringExtra(EXTRA_POST_TWITTER_TOKEN);
        mTwitterSecret = intent.getStringExtra(EXTRA_POST_TWITTER_SECRET);
        mPostFacebook = intent.getBooleanExtra(EXTRA_POST_FACEBOOK, false);
        mFacebookToken = intent.getStringExtra(EXTRA_POST_FACEBOOK_TOKEN);

        // The three steps share state through fields. doInBackground needs the adapter, URL and
        // texts that onPreExecute sets, and postFace needs the notification manager and launch
        // intent built there.
        onPreExecute();
        doInBackground();
        onPostExecute();
    }

    protected void onPreExecute() {
        mDbAdapter = DraletiaDbAdapter.getInstance(mContext);
        // A fresh list for each post, so no part of an earlier intent is sent again.
        mAdditionalParts = new ArrayList<Part>(1);

        // Must run before the notification is built, because that reads notificationOngoingTitle
        // and notificationOngoing, which may still be null at this point.
        initializeOverridables();
        initializePostNotifications(notificationOngoingTitle, notificationOngoing);
    }

    protected void doInBackground() {
        // Get user id and password from DB for person posting to
        long userId = mDbAdapter.checkIsLogin();
        String password = mDbAdapter.getLoginUserPassword();

        // Both files are looked up in the public storage directory under the names PostFace
        // defines. The audio path is built even when no audio was recorded, but it is attached
        // only if mAudioRecorded is set.
        String imagePath = DraletiaConstants.getPublicStorageDirectory(mContext)
                + "/" + PostFace.IMAGE_CROPPED_FILENAME;

        File imageFile = new File(imagePath);
        String audioPath = DraletiaConstants.getPublicStorageDirectory(mContext)
                + "/" + PostFace.AUDIO_FILENAME;
        File audioFile = new File(audioPath);

        // Hands over the list in mAdditionalParts, which by now holds any parts a subclass
        // installed after the reset.
        postFace(userId, password, imageFile, audioFile, postServerUrl,
                notificationOngoingTitle, notificationSuccessful,
                notificationFailed, notificationErrorTitle, mAdditionalParts);
    }

    protected void onPostExecute() {
        // Fire the intent after the background operation is done, independent
        // of its success status.
        if (mPostExecuteIntentAction != null) {
            sendBroadcast(new Intent(mPostExecuteIntentAction));
        }
    }

    /**
     * Sets the overriding strings for use in the notification bar on different
     * outcomes if set by subclass, sets default strings otherwise.
     */
    private void initializeOverridables() {
        // Post server URLs
        postServerUrl = setIfNull(postServerUrl,
                mContext.getString(R.string.post_server_url));

        // Service notification strings
        notificationOngoingTitle = setIfNull(notificationOngoingTitle, mContext
                .getString(R.string.notification_post_face_status_title));
        notificationOngoing = setIfNull(notificationOngoing, mContext
                .getString(R.string.notification_post_face_status_expanded_uploading));
        notificationSuccessful = setIfNull(notificationSuccessful, mContext
                .getString(R.string.notification_post_face_status_expanded_successful));
        notificationFailed = setIfNull(notificationFailed, mContext
                .getString(R.string.notification_post_face_status_expanded_failed));
        notificationErrorTitle = setIfNull(notificationErrorTitle, mContext
                .getString(R.string.notification_post_face_status_error_title));
    }

    /**
     * Returns value unless it is null, so an empty string set by a subclass is kept and shown as
     * it is.
     */
    private String setIfNull(String value, String replacement) {
        return (value == null) ? replacement : value;
    }

    /**
     * Builds the ongoing notification shown while posting.
     */
    private void initializePostNotifications(String ongoingTitle,
            String ongoingExtendedText) {

        // Service notification stuff
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.notification_icon_ongoing;
        CharSequence title = ongoingTitle;
        CharSequence extendedText = ongoingExtendedText;
        long when = System.currentTimeMillis();

        // Uses the old Notification constructor, in which title also serves as the ticker text,
        // and fills the expanded view with setLatestEventInfo.
        mPostingNotification = new Notification(icon, title, when);

        Intent startDraletiaIntent = new Intent(mContext, TabbedNav.class);
        mLaunchIntent = PendingIntent.getActivity(mContext, 0,
                startDraletiaIntent, 0);

        mPostingNotification.setLatestEventInfo(mContext, title, extendedText,
                mLaunchIntent);

        // Note: Can cancel it from user tap after it displays
        mPostingNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // While the upload runs, the notification is marked ongoing. postFace replaces it with a
        // result notification that carries only FLAG_AUTO_CANCEL.
        mPostingNotification.flags |= Notification.FLAG_ONGOING_EVENT;

    }

    /**
     * Posts the face to the server and shows the outcome in the notification
     * bar; on success, remembers the sharing tokens in the user settings.
     */
    private void postFace(Long userId, String password, File imageFile,
            File audioFile, String postURL, String notificationDefaultTitle,
            String notificationSuccessExText,
            String notificationErrorExText, String notificationErrorTitle,
            List<Part> additionalParts) {

        // Display starting notification
        mNotificationManager.notify(NOTIFICATION_ID_POST_FACE,
                mPostingNotification);

        // Example: a public face with public responses off, Twitter on with token and secret,
        // Facebook off, no audio and the caption "hi" yields six parts in this order: type,
        // Twitter flag, token, secret, image, caption.
        try {

            // Without this flag, the type parameter is left out of the request entirely.
            if (mPublicFace) {
                mAdditionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_TYPE, DraletiaConstants.POST_VALUE_POST_TYPE_PUBLIC));
            }

            if (mPublicResponses) {
                mAdditionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_ALLOW_PUBLIC_RESPONSES, "true"));
            }

            // The enable flag is sent whenever Twitter sharing is requested. The token and secret
            // are sent only when both are non-empty, so a token without a secret sends neither.
            if (mPostTwitter) {
                mAdditionalParts
                        .add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_ENABLED_TWITTER, "true"));

                if (StringUtil.hasLength(mTwitterToken)
                        && StringUtil.hasLength(mTwitterSecret)) {
                    mAdditionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_TOKEN_TWITTER,
                            mTwitterToken));
                    mAdditionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_SECRET_TWITTER,
                            mTwitterSecret));
                }
            }

            if (mPostFacebook) {
                mAdditionalParts
                        .add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_ENABLED_FACEBOOK, "true"));

                // As with Twitter, the Facebook flag goes out on request, but the token only when
                // it is non-empty.
                if (StringUtil.hasLength(mFacebookToken)) {
                    mAdditionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_SHARE_TOKEN_FACEBOOK,
                            mFacebookToken));
                }
            }

            // The image part is always sent, after any sharing parts. Audio follows only when
            // recorded, and the caption only when not null, so an empty caption is still sent.
            mAdditionalParts.add(new FilePart(DraletiaConstants.POST_PARAM_NAME_IMAGE, imageFile));
            if (mAudioRecorded) {
                mAdditionalParts.add(new FilePart(DraletiaConstants.POST_PARAM_NAME_AUDIO, audioFile));
            }
            if (mTextCaption != null) {
                mAdditionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_CAPTION, mTextCaption));
            }

            // The boolean result selects the success or failure text. An exception while building
            // parts or posting skips to the catch block instead.
            boolean postedSuccessful = DraletiaServer.getServerResponse(
                    mContext, postURL, mAdditionalParts);

            int icon;
            CharSequence title = notificationDefaultTitle;
            CharSequence extendedText;
            long when = System.currentTimeMillis();

            if (postedSuccessful) {

                // If user posted to twitter, use tokens to update user profile
                // settings to remember tokens and turn on twitter
                if (StringUtil.hasLength(mTwitterToken)
                        && StringUtil.hasLength(mTwitterSecret)) {
                    updateTwitterProfileSettings();
                }

                // If user posted to facebook, use token to update user profile
                // settings to remember and turn on Facebook
                if (StringUtil.hasLength(mFacebookToken)) {
                    updateFacebookProfileSettings();
                }

                extendedText = notificationSuccessExText;
                icon = R.drawable.notification_icon_done;
            } else {
                extendedText = notificationErrorExText;
                icon = R.drawable.notification_icon_error;
            }

            mPostedNotification = new Notification(icon, title, when);
            mPostedNotification.setLatestEventInfo(mContext, title,
                    extendedText, mLaunchIntent);

            mPostedNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Cancelling and then notifying with the same id removes the ongoing notification
            // before the result appears.
            mNotificationManager.cancel(NOTIFICATION_ID_POST_FACE);
            mNotificationManager.notify(NOTIFICATION_ID_POST_FACE,
                    mPostedNotification);

        } catch (Exception e) {
            // Any exception lands here, including one thrown by the settings updates after a
            // successful post, and the notification is replaced with an error.
            mNotificationManager.cancel(NOTIFICATION_ID_POST_FACE);
            Log.e(TAG, "Error posting face!", e);
            // Note: Internationalization applies to notification strings not
            // log output!
            CharSequence title = notificationErrorTitle;
            // Shows the top stack frame, meaning the class, method and line where the exception
            // was thrown, rather than a localized message.
            CharSequence extendedText = e.getStackTrace()[0].toString();
            Notification errorNotification = new Notification(
                    R.drawable.notification_icon_error, title,
                    System.currentTimeMillis());
            errorNotification.setLatestEventInfo(mContext, title, extendedText,
                    mLaunchIntent);
            mNotificationManager.notify(NOTIFICATION_ID_POST_FACE,
                    errorNotification);
        }
    }

    /**
     * Reads the stored settings, turns Twitter on with this intent's token and secret, and writes
     * them back, leaving other settings at their stored values.
     */
    private void updateTwitterProfileSettings() {
        UserSettings userSettings = mDbAdapter.readUserSettings();
        userSettings.setTwitterEnabled(true);
        userSettings.setTwitterToken(mTwitterToken);
        userSettings.setTwitterTokenSecret(mTwitterSecret);
        mDbAdapter.updateUserSettings(userSettings);
    }

    /**
     * Same read, modify and write cycle as for Twitter, enabling Facebook and storing this
     * intent's token.
     */
    private void updateFacebookProfileSettings() {
        UserSettings userSettings = mDbAdapter.readUserSettings();
        userSettings.setFacebookEnabled(true);
        userSettings.setFacebookToken(mFacebookToken);
        mDbAdapter.updateUserSettings(userSettings);
    }

    /**
     * Replaces the list to be posted. onPreExecute overwrites this field, so a call only takes
     * effect after super.onPreExecute(), and postFace then appends its own parts to the given
     * list.
     */
    public void setAdditionalParts(List<Part> additionalParts) {
        this.mAdditionalParts = additionalParts;
    }

    public String getNotificationOngoingTitle() {
        return notificationOngoingTitle;
    }

    /**
     * This setter and the other text and URL setters must be called before onPreExecute, since
     * initializeOverridables only fills values that are still null.
     */
    public void setNotificationOngoingTitle(String notificationOngoingTitle) {
        this.notificationOngoingTitle = notificationOngoingTitle;
    }

    public String getNotificationOngoing() {
        return notificationOngoing;
    }

    public void setNotificationOngoingText(String notificationOngoing) {
        this.notificationOngoing = notificationOngoing;
    }

    public String getNotificationSuccessful() {
        return notificationSuccessful;
    }

    public void setNotificationSuccessful(String notificationSuccessful) {
        this.notificationSuccessful = notificationSuccessful;
    }

    public String getNotificationFailed() {
        return notificationFailed;
    }

    public void setNotificationFailed(String notificationFailed) {
        this.notificationFailed = notificationFailed;
    }

    public String getNotificationErrorTitle() {
        return notificationErrorTitle;
    }

    public void setNotificationErrorTitle(String notificationErrorTitle) {
        this.notificationErrorTitle = notificationErrorTitle;
    }

    public String getPostServerUrl() {
        return postServerUrl;
    }

    /**
     * A null URL falls back to the post_server_url resource during onPreExecute.
     */
    public void setPostServerUrl(String postServerUrl) {
        this.postServerUrl = postServerUrl;
    }

}
