/*
 * Shows the same response images as FaceResponseImageAdapter and changes only which responses are
 * loaded. The constructor passes every argument to the parent unchanged.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import com.draletia.bean.FaceStatus;

/**
 * Same as FaceResponseImageAdapter but queries public responses
 */
public class PublicFaceResponseImageAdapter extends FaceResponseImageAdapter {
	
	public PublicFaceResponseImageAdapter(Context ctx, FaceStatus faceStatus,
			int imageSize, ViewGroup.LayoutParams layoutParams) {
		super(ctx, faceStatus, imageSize, layoutParams);
	}

	/**
	 * The parent calls this hook to get its rows. Here they come from the public-response query
	 * for the given status id.
	 */
	@Override
	protected Cursor getResponsesCursor(DraletiaDbAdapter adapter, String statusId) {
		return adapter.fetchPublicFaceResponses(statusId);
	}
}
