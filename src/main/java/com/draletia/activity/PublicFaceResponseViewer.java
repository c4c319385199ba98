/*
 * Public variant of FaceResponseViewer. It supplies a public response adapter at viewer size and
 * records a viewed response in the public store before the base class's own bookkeeping. It
 * refreshes by broadcasting the public status refresh action.
 */
package com.draletia.activity;

import android.content.Intent;

import com.draletia.adapter.FaceResponseImageAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.PublicFaceResponseImageAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.service.PublicStatusRefreshService;
import com.draletia.util.FaceCache;

public class PublicFaceResponseViewer extends FaceResponseViewer {

	@Override
	protected FaceResponseImageAdapter initializeImageAdapter(FaceStatus currentStatus) {
		return new PublicFaceResponseImageAdapter(getApplicationContext(), currentStatus,
				FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams());
	}
	
	@Override
	protected void persistFaceResponseViewed(DraletiaDbAdapter adapter, String statusId, FaceResponse selectedResponse) {
		// The public viewed-record is written first, keyed by status id and response id, and only
		// then does the base implementation run.
		adapter.facePublicResponseViewed(statusId, selectedResponse.getId());
		super.persistFaceResponseViewed(adapter, statusId, selectedResponse);
	}

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(PublicStatusRefreshService.ACTION_REFRESH_STRING));
	}
}
