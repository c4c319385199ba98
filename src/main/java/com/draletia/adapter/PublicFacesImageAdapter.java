/*
 * Home face grid that lists all public statuses instead, passing null as the parent's fourth
 * constructor argument.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

public class PublicFacesImageAdapter extends HomeFacesImageAdapter {

	public PublicFacesImageAdapter(Context c, int faceSize,
			ViewGroup.LayoutParams layoutParams) {
		super(c, faceSize, layoutParams, null);
		}
	
	/**
	 * The parent calls this hook to load its rows.
	 */
	@Override
	protected Cursor getStatusesCursor(DraletiaDbAdapter adapter) {
		return adapter.fetchAllPublicStatuses();
	}
}
