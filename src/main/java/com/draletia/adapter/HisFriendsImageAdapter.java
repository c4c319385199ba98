/*
 * A FriendsImageAdapter whose list comes from fetchAllHisFriends; the base constructor reaches
 * this override through refreshData.
 */
package com.draletia.adapter;

import android.content.Context;
import android.database.Cursor;

public class HisFriendsImageAdapter extends FriendsImageAdapter {
	
    public HisFriendsImageAdapter(Context c, int imageSize) {
		super(c, imageSize);
	}
    
    @Override
    protected Cursor getFriendsCursor(DraletiaDbAdapter dbAdapter) {
    	return dbAdapter.fetchAllHisFriends();
    }
    
}
