/*
 * Adapts FaceViewer to another user's statuses. The gallery is a HisFacesImageAdapter at viewer
 * size, and the current status's responses show in a HisFaceResponseImageAdapter at grid size.
 * Responses open in HisFaceResponseViewer and use HisFaceResponder, and refreshes are broadcast to
 * HisStatusRefreshService.
 */
package com.draletia.activity;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.draletia.adapter.HisFaceResponseImageAdapter;
import com.draletia.adapter.HisFacesImageAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.service.HisStatusRefreshService;
import com.draletia.util.FaceCache;

public class HisFaceViewer extends FaceViewer {
		
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(HisStatusRefreshService.ACTION_REFRESH_STRING));
	}
	
	protected RefreshableBaseAdapter initializeFaceAdapter() {
		return new HisFacesImageAdapter(getApplicationContext(), 
	    		FaceCache.FACE_VIEWER_SIZE,
	    		getGalleryLayoutParams());
	}
	
	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new HisFaceResponseImageAdapter(getApplicationContext(), 
			currentStatus,
			FaceCache.FACE_GRID_SIZE,
			getGridViewLayoutParams());
	}
	
	@Override
	protected Intent initalizeFaceResponseViewerIntent() {
		return new Intent(getApplicationContext(), HisFaceResponseViewer.class);
	}
	
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return HisFaceResponder.class;
	}
	
}
