package com.draletia.activity;

/**
 * Responses sent from here trigger a refresh of his statuses afterwards.
 */
public class HisFaceResponder extends FaceResponder {

	@Override
	protected String getPostExecuteIntentAction() {
		return "com.draletia.action.ACTION_REFRESH_HIS_STATUSES";
	}
	
}
