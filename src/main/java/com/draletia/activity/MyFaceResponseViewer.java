package com.draletia.activity;

import android.content.Intent;

import com.draletia.adapter.FaceResponseImageAdapter;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.MyFaceResponseImageAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;

public class MyFaceResponseViewer extends FaceResponseViewer {

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent("com.draletia.action.ACTION_REFRESH_MY_STATUSES"));
	}

	@Override
	protected FaceResponseImageAdapter initializeImageAdapter(
			FaceStatus faceStatus) {
		return new MyFaceResponseImageAdapter(getApplicationContext(), faceStatus, 2, getGalleryLayoutParams());		
	}

	@Override
	protected void persistFaceResponseViewed(DraletiaDbAdapter dBAdapter, String statusId, FaceResponse faceResponse) {
		dBAdapter.faceMyResponseViewed(statusId, faceResponse.getId());
		super.persistFaceResponseViewed(dBAdapter, statusId, faceResponse);
	}

	@Override
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return MyFaceResponder.class;
	}

}
