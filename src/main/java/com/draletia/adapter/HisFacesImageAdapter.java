/*
 * A HomeFacesImageAdapter that lists fetchAllHisStatuses; because it passes no logged-in user id,
 * a recent status is never picked out.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

public class HisFacesImageAdapter extends HomeFacesImageAdapter {

	public HisFacesImageAdapter(Context c, int imageSize, ViewGroup.LayoutParams lp) {
		super(c, imageSize, lp, null);
	}
	
	@Override
    protected Cursor getStatusesCursor(DraletiaDbAdapter dbAdapter) {
        return dbAdapter.fetchAllHisStatuses();
    }

}
