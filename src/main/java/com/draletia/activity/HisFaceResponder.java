/*
 * Supplies FaceResponder with HisStatusRefreshService's refresh action as its post-execute intent
 * action.
 */
package com.draletia.activity;

import com.draletia.service.HisStatusRefreshService;

public class HisFaceResponder extends FaceResponder {

	@Override
	protected String getPostExecuteIntentAction() {
		return HisStatusRefreshService.ACTION_REFRESH_STRING;
	}
	
}
