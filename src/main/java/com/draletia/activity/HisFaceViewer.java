package com.draletia.activity;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.draletia.adapter.HisFaceResponseImageAdapter;
import com.draletia.adapter.HisFacesImageAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceStatus;

/**
 * FaceViewer for his statuses: his gallery and response adapters, his refresh broadcast and his
 * response viewer.
 */
public class HisFaceViewer extends FaceViewer {
		
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent("com.draletia.action.ACTION_REFRESH_HIS_STATUSES"));
	}
	
	protected RefreshableBaseAdapter initializeFaceAdapter() {
		return new HisFacesImageAdapter(getApplicationContext(), 
	    		2,
	    		getGalleryLayoutParams());
	}
	
	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new HisFaceResponseImageAdapter(getApplicationContext(), 
			currentStatus,
			1,
			getGridViewLayoutParams());
	}
	
	@Override
	protected Intent initalizeFaceResponseViewerIntent() {
		return new Intent(getApplicationContext(), HisFaceResponseViewer.class);
	}
	
	/**
	 * Responses started here use HisFaceResponder, so posting one refreshes his statuses.
	 */
	protected Class<? extends FaceResponder> getFaceResponderClass() {
		return HisFaceResponder.class;
	}
	
}
