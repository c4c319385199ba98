/*
 * Response adapter whose rows come from fetchHisFaceResponses for the status id; construction and
 * display are left to FaceResponseImageAdapter.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import com.draletia.bean.FaceStatus;

public class HisFaceResponseImageAdapter extends FaceResponseImageAdapter {

	public HisFaceResponseImageAdapter(Context c, FaceStatus status,
			int imageSize, ViewGroup.LayoutParams lp) {
		super(c, status, imageSize, lp);
	}
	
	protected Cursor getResponsesCursor(DraletiaDbAdapter dbAdapter, String statusId) {
		return dbAdapter.fetchHisFaceResponses(statusId);
	}

}
