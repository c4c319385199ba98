/*
 * FaceResponder for messages; its post-execute action is the messages refresh broadcast.
 */
package com.draletia.activity;

import com.draletia.service.MessagesRefreshService;

public class MessageFaceResponder extends FaceResponder {

	@Override
	protected String getPostExecuteIntentAction() {
		return MessagesRefreshService.ACTION_REFRESH_STRING;
	}

}
