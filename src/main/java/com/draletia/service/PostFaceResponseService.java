/*
 * Uploads a face as a response to an existing status by configuring PostFaceService. It sets the
 * response URL and notification texts, and adds the status id as an extra post parameter.
 */
package com.draletia.service;

import android.content.Intent;

import com.draletia.R;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;

import java.util.ArrayList;
import java.util.List;

public class PostFaceResponseService extends PostFaceService {

	public static final String EXTRA_KEY_STATUS_ID = "statusId";

	private String mStatusId;

	@Override
	protected void onHandleIntent(Intent intent) {

		// Read before the superclass runs, because onPreExecute needs it. It is null if the intent
		// has no such extra.
		mStatusId = intent.getStringExtra(EXTRA_KEY_STATUS_ID);
		setPostServerUrl(getString(R.string.post_face_response_url));
		setNotificationOngoingTitle(getString(R.string.notification_face_response_title));
		setNotificationOngoingText(getString(R.string.notification_face_response_expanded_uploading));
		setNotificationSuccessful(getString(R.string.notification_face_response_expanded_successful));
		setNotificationFailed(getString(R.string.notification_face_response_expanded_failed));
		setNotificationErrorTitle(getString(R.string.notification_face_response_error_title));

		// Called last so that the URL and all notification strings are already set when the shared
		// upload logic runs.
		super.onHandleIntent(intent);
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		List<Part> additionalParts = new ArrayList<Part>(1);
		// The same key, "statusId", serves both as the intent extra name and as the form field
		// name sent to the server.
		additionalParts.add(new StringPart(EXTRA_KEY_STATUS_ID, mStatusId));

		setAdditionalParts(additionalParts);
	}
}
