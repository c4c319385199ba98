/*
 * Posts a message to a friend by reusing the face upload flow with the message URL, message
 * notification texts and a friend id part. The URL and texts are set before the parent handles the
 * intent. The friend id list replaces the parent's reset list, and postFace then appends the
 * image, caption and sharing parts.
 */
package com.draletia.service;

import android.content.Intent;

import com.draletia.R;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the appropriate strings for messages and server location then posts
 * message to server asynchronously.
 */
public class PostMessageService extends PostFaceService {

    public static final String EXTRA_KEY_FRIEND_ID = "friendId";

    private String mFriendId;

    @Override
    protected void onHandleIntent(Intent intent) {
        mFriendId = intent.getStringExtra(EXTRA_KEY_FRIEND_ID);

        // Set ahead of super.onHandleIntent, so initializeOverridables leaves these values in
        // place.
        setPostServerUrl(getString(R.string.post_message_url));

        setNotificationOngoingTitle(getString(R.string.notification_post_message_title));
        setNotificationOngoingText(getString(R.string.notification_post_message_expanded_uploading));
        setNotificationSuccessful(getString(R.string.notification_post_message_expanded_successful));
        setNotificationFailed(getString(R.string.notification_post_message_expanded_failed));
        setNotificationErrorTitle(getString(R.string.notification_post_message_error_title));

        super.onHandleIntent(intent);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // Built after super.onPreExecute() because that call replaces mAdditionalParts with an
        // empty list, which would drop the friend id.
        List<Part> additionalParts = new ArrayList<Part>(1);
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_FRIENDID, mFriendId));
        setAdditionalParts(additionalParts);
    }
}
