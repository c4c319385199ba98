/*
 * Shows the faces held in the local database in the base gallery viewer and asks
 * StatusRefreshService for new data by broadcast. Each selection is titled by whose face it is.
 */
package com.draletia.activity;

import android.content.Intent;
import android.os.Bundle;

import com.draletia.R;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.adapter.HomeFacesImageAdapter;
import com.draletia.adapter.RefreshableBaseAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.User;
import com.draletia.service.StatusRefreshService;
import com.draletia.util.FaceCache;

/**
 * {@link BaseFaceViewer} implementation that visualizes the friends faces as
 * pulled into the database.
 */
public class FaceViewer extends BaseFaceViewer
{

	// PROPERTIES (alphabetical)
	private RefreshableBaseAdapter mImageAdapter;

	// OPERATIONS (alphabetical)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.Theme_NoTitleBarLight);

		setContentView(R.layout.face_viewer);

		// The adapter is set before the base onCreate runs.
		mImageAdapter = initializeFaceAdapter();
		setImageAdapter(mImageAdapter);

		super.onCreate(savedInstanceState);
	}

	protected RefreshableBaseAdapter initializeFaceAdapter()
	{
		return new HomeFacesImageAdapter(getApplicationContext(), FaceCache.FACE_VIEWER_SIZE, getGalleryLayoutParams(), null);
	}

	@Override
	protected void updateDisplayWithSelectedFace()
	{
		super.updateDisplayWithSelectedFace();

		DraletiaDbAdapter dbAdapter = DraletiaDbAdapter.getInstance(getApplicationContext());

		FaceStatus displayedStatus = (FaceStatus) getDisplayedTag();
		// mCurrentUserId comes from the base class and is compared as text. The user's own face
		// gets a fixed title, a friend's the full name, anyone else the first name.
		if (mCurrentUserId.toString().equals(displayedStatus.getUserId()))
		{
			mFaceViewerTitle.setText("My Face");
		}
		else if (dbAdapter.isFriendsWith(new User(displayedStatus.getUserId())))
		{
			mFaceViewerTitle.setText(displayedStatus.getFirstName() + " " + displayedStatus.getLastName()
					+ "'s Face");
		}
		else
		{
			mFaceViewerTitle.setText(displayedStatus.getFirstName() + "'s Face");
		}
	}
	
	@Override
	public void startBackgroundRefresh()
	{
		sendBroadcast(new Intent(StatusRefreshService.ACTION_REFRESH_STRING));
	}
}
