/*
 * FaceResponder for the user's own faces; its post-execute action is the my-status refresh
 * broadcast.
 */
package com.draletia.activity;

import com.draletia.service.MyStatusRefreshService;

public class MyFaceResponder extends FaceResponder {

	@Override
	protected String getPostExecuteIntentAction() {
		return MyStatusRefreshService.ACTION_REFRESH_STRING;
	}

}
