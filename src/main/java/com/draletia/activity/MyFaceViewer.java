/*
 * Shows the user's own faces one at a time by filling in FaceViewer's hooks. It uses the my-faces
 * gallery adapter, the my-face response grid adapter, MyFaceResponseViewer for opening responses,
 * MyFaceResponder for replies and the my-status refresh broadcast.
 */
package com.draletia.activity;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.draletia.adapter.MyFaceResponseImageAdapter;
import com.draletia.adapter.MyFacesImageAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.service.MyStatusRefreshService;
import com.draletia.util.FaceCache;

public class MyFaceViewer extends FaceViewer{

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(MyStatusRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	protected RefreshableBaseAdapter initializeFaceAdapter() {		
		// The gallery uses the larger FACE_VIEWER_SIZE, while the response grid below uses
		// FACE_GRID_SIZE.
		return new MyFacesImageAdapter(getApplicationContext(), FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams());
	}

	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new MyFaceResponseImageAdapter(getApplicationContext(), currentStatus, FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
	}

	@Override
	protected Intent initalizeFaceResponseViewerIntent() {
		return new Intent(getApplicationContext(), MyFaceResponseViewer.class);
	}

	@Override
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return MyFaceResponder.class;
	}


}
