package com.draletia.activity;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.draletia.adapter.MyFaceResponseImageAdapter;
import com.draletia.adapter.MyFacesImageAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceStatus;

public class MyFaceViewer extends FaceViewer{

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent("com.draletia.action.ACTION_REFRESH_MY_STATUSES"));
	}

	@Override
	protected RefreshableBaseAdapter initializeFaceAdapter() {		
		return new MyFacesImageAdapter(getApplicationContext(), 2, getGalleryLayoutParams());
	}

	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new MyFaceResponseImageAdapter(getApplicationContext(), currentStatus, 1, getGridViewLayoutParams());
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
