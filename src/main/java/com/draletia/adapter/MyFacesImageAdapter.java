/*
 * A HomeFacesImageAdapter that lists fetchAllMyStatuses; because it passes no logged-in user id, a
 * recent status is never picked out.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

public class MyFacesImageAdapter extends HomeFacesImageAdapter {

	public MyFacesImageAdapter(Context c, int imageSize, ViewGroup.LayoutParams lp) {
		super(c, imageSize, lp, null);
	}
	
	@Override
	protected Cursor getStatusesCursor(DraletiaDbAdapter dbAdapter) {
		return dbAdapter.fetchAllMyStatuses();
	}

}
