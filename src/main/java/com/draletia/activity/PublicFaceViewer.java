package com.draletia.activity;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.draletia.adapter.PublicFaceResponseImageAdapter;
import com.draletia.adapter.PublicFacesImageAdapter;
import com.draletia.bean.FaceStatus;

/**
 * Face viewer over public statuses, with responses opened in PublicFaceResponseViewer.
 */
public class PublicFaceViewer extends FaceViewer {

	@Override
	protected PublicFacesImageAdapter initializeFaceAdapter() {
		return new PublicFacesImageAdapter(getApplicationContext(), 2, getGalleryLayoutParams());
	}

	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new PublicFaceResponseImageAdapter(getApplicationContext(), currentStatus, 1, getGridViewLayoutParams());
	}

	@Override
	protected Intent initalizeFaceResponseViewerIntent() {
		return new Intent(getApplicationContext(), PublicFaceResponseViewer.class);
	}

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent("com.draletia.action.ACTION_REFRESH_PUBLIC_STATUSES"));
	}

	@Override
	protected void updateDisplayWithSelectedFace() {
		super.updateDisplayWithSelectedFace();

		FaceStatus clickedStatus = (FaceStatus)getDisplayedTag();
		// Ownership is decided by comparing strings. For example, a current id of 42 becomes "42"
		// and must equal the status user id exactly. Owned faces are titled "My Face"; others use
		// the poster's first name, such as "Ann's Face".
		if (mCurrentUserId.toString().equals(clickedStatus.getUserId())) {

			mFaceViewerTitle.setText("My Face");
		} else {
			mFaceViewerTitle.setText(clickedStatus.getFirstName() + "'s Face");
		}
	}
}
