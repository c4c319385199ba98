/*
 * Public variant of FaceViewer. It supplies public adapters for the faces (viewer size) and their
 * responses (grid size), opens PublicFaceResponseViewer for a response, and refreshes by
 * broadcasting the public status refresh action. After the base class updates the display, it
 * retitles the view by the face's owner.
 */
package com.draletia.activity;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.draletia.adapter.PublicFaceResponseImageAdapter;
import com.draletia.adapter.PublicFacesImageAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.service.PublicStatusRefreshService;
import com.draletia.util.FaceCache;

public class PublicFaceViewer extends FaceViewer {

	@Override
	protected PublicFacesImageAdapter initializeFaceAdapter() {
		return new PublicFacesImageAdapter(getApplicationContext(), FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams());
	}

	@Override
	protected BaseAdapter initializeFaceResponseAdapter(FaceStatus currentStatus) {
		return new PublicFaceResponseImageAdapter(getApplicationContext(), currentStatus, FaceCache.FACE_GRID_SIZE, getGridViewLayoutParams());
	}

	@Override
	protected Intent initalizeFaceResponseViewerIntent() {
		return new Intent(getApplicationContext(), PublicFaceResponseViewer.class);
	}

	@Override
	public void startBackgroundRefresh() {
		sendBroadcast(new Intent(PublicStatusRefreshService.ACTION_REFRESH_STRING));
	}

	@Override
	protected void updateDisplayWithSelectedFace() {
		super.updateDisplayWithSelectedFace();

		FaceStatus displayedStatus = (FaceStatus)getDisplayedTag();
		// The current user id is turned into a string with toString and compared to the status's
		// string user id. For example, id 42 matches "42" and gives "My Face"; any other owner
		// gives the owner's first name followed by "'s Face".
		if (mCurrentUserId.toString().equals(displayedStatus.getUserId())) {

			mFaceViewerTitle.setText("My Face");
		} else {
			mFaceViewerTitle.setText(displayedStatus.getFirstName() + "'s Face");
		}
	}
}
