package com.draletia.activity;

public class MyFaceResponder extends FaceResponder {

	@Override
	protected String getPostExecuteIntentAction() {
		return "com.draletia.action.ACTION_REFRESH_MY_STATUSES";
	}

}
