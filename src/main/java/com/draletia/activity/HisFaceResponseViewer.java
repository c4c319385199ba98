/*
 * Adapts FaceResponseViewer to his statuses. Refreshes are broadcast to HisStatusRefreshService,
 * response images come from a HisFaceResponseImageAdapter at viewer size with gallery layout
 * params, and responding goes through HisFaceResponder.
 */
package com.draletia.activity;

import android.content.Intent;

import com.draletia.adapter.FaceResponseImageAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.HisFaceResponseImageAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.service.HisStatusRefreshService;
import com.draletia.util.FaceCache;

public class HisFaceResponseViewer extends FaceResponseViewer {
	
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(HisStatusRefreshService.ACTION_REFRESH_STRING));
	}
	
	protected FaceResponseImageAdapter initializeImageAdapter(FaceStatus status) {
		return new HisFaceResponseImageAdapter(getApplicationContext(), 
				status,
	    		FaceCache.FACE_VIEWER_SIZE,
	    		getGalleryLayoutParams());
	}
	
	@Override
	protected void persistFaceResponseViewed(DraletiaDbAdapter dbAdapter,
			String statusId, FaceResponse faceResponse) {
		// The response is first marked viewed in the his-status records, then the base class does
		// its own persistence with the same arguments.
		dbAdapter.faceHisResponseViewed(statusId, faceResponse.getId());
		super.persistFaceResponseViewed(dbAdapter, statusId, faceResponse);
	}
	
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return HisFaceResponder.class;
	}
	
}
