/*
 * Shows face messages one at a time by filling in FaceViewer's hooks with message versions of the
 * adapters, the response viewer, the responder and the refresh broadcast. Viewing a message marks
 * it as read. The read state is first written to the local database, then posted to the server in
 * a background task. Messages the logged-in user sent are not marked.
 */
package com.draletia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.MessageFaceResponseImageAdapter;
import com.draletia.adapter.MessagesImageAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceMessage;
import com.draletia.bean.FaceStatus;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.service.MessagesRefreshService;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;
import com.draletia.util.FaceCache;

import java.util.ArrayList;
import java.util.List;

public class MessageFaceViewer extends FaceViewer {
	
	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(MessagesRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	protected RefreshableBaseAdapter initializeFaceAdapter() {
		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		// The logged-in user id from checkIsLogin is passed so the adapter is built for the
		// current user.
		return new MessagesImageAdapter(getApplicationContext(), FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams(), dbAdapter.checkIsLogin());
	}

	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new MessageFaceResponseImageAdapter(getApplicationContext(), currentStatus, FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
	}
	
	@Override
	protected Intent initalizeFaceResponseViewerIntent() {
		return new Intent(getApplicationContext(), MessageFaceResponseViewer.class);
	}

	@Override
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return MessageFaceResponder.class;
	}

	@Override
	protected String getPostVerb() {
		// Verb used by the base viewer for this kind of face.
		return "sent";
	}
	
	@Override
	protected void updateDisplayWithSelectedFace() {
		// The base class updates the display first, so getDisplayedTag returns the message now on
		// screen.
		super.updateDisplayWithSelectedFace();
		DraletiaDbAdapter dBAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());
		FaceMessage message = (FaceMessage) getDisplayedTag();
		// Already-read messages are skipped, so each message is marked and posted at most once per
		// read state.
		if(!message.isRead()){
			// Mark the message as viewed only if it isn't already and it isn't sent from observer
			if(!message.getUserId().equals(dBAdapter.checkIsLogin().toString())){
				persistMessageViewed(dBAdapter, message);
				// The server is notified after the local update. Its response is discarded, so a
				// failed post is not retried here.
				new PostViewedMessageTask(message.getId()).execute();				
			}
		}
	}
	
	private void persistMessageViewed(DraletiaDbAdapter dBAdapter, FaceMessage message){
		dBAdapter.messageViewed(message);
	}
	
	/**
	 * Posts the message id to the message-viewed URL off the UI thread; it has no pre- or
	 * post-execute steps.
	 */
	private class PostViewedMessageTask extends AsyncTask<Void, Void, Void> {

		private String mMessageId;
		
		public PostViewedMessageTask(String messageId) {
			mMessageId = messageId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			List<Part> additionalPostParams = new ArrayList<Part>(1);
			additionalPostParams.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_MESSAGEID, mMessageId));
			DraletiaServer.getServerResponse(getApplicationContext(), getString(R.string.message_viewed_url),
					additionalPostParams);
			return null;
		}
	}
	
}
