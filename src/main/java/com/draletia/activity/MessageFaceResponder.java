package com.draletia.activity;

public class MessageFaceResponder extends FaceResponder {

	@Override
	protected String getPostExecuteIntentAction() {
		return "com.draletia.action.ACTION_REFRESH_MESSAGES";
	}

}
