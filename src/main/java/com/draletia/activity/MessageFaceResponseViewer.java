/*
 * Shows responses to a face message by filling in FaceResponseViewer's hooks with message-specific
 * parts. Those parts are the messages refresh broadcast, a message response image adapter at
 * FACE_VIEWER_SIZE, a message-specific viewed record, and MessageFaceResponder for replies.
 */
package com.draletia.activity;

import android.content.Intent;

import com.draletia.adapter.FaceResponseImageAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.MessageFaceResponseImageAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.service.MessagesRefreshService;
import com.draletia.util.FaceCache;

public class MessageFaceResponseViewer extends FaceResponseViewer{

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	protected FaceResponseImageAdapter initializeImageAdapter(
			FaceStatus faceStatus) {
		return new MessageFaceResponseImageAdapter(getApplicationContext(), faceStatus, FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams());
	}

	@Override
	protected void persistFaceResponseViewed(DraletiaDbAdapter dBAdapter, String statusId, FaceResponse faceResponse) {
		// Marks the response as viewed for this message first, then lets the base class do its own
		// viewed handling.
		dBAdapter.faceMessageResponseViewed(statusId, faceResponse.getId());
		super.persistFaceResponseViewed(dBAdapter, statusId, faceResponse);		
	}

	@Override
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return MessageFaceResponder.class;
	}

}
