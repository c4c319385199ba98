/*
 * Chooses the refresh services for the home page. A logged-in user (id above zero) gets status,
 * friends, messages and, when the user settings allow, public status refreshes, and anyone else
 * only gets the public status refresh. Unlike the first-login chain, it neither sets a "targetId"
 * extra nor refreshes the user's own status.
 */
package com.draletia.service;

import android.content.Intent;

import com.draletia.bean.UserSettings;

public class HomeChainingRefreshService extends ChainingRefreshService {

	public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_ACTIVITY_HOME";

	public HomeChainingRefreshService() {
		super("HomeChainingRefreshService",
				ACTION_REFRESH_STRING);
	}

	@Override
	public RefreshService[] refreshServiceArray(final Intent intent) {
		RefreshService [] returnArray;
		final Long loginUserID = mDbAdapter.checkIsLogin();
		if ( loginUserID > 0) {
			final UserSettings userSettings = mDbAdapter.readUserSettings();
			if (userSettings.isPublicFacesVisible()) {
				returnArray = new RefreshService[]{new StatusRefreshService(), new FriendsRefreshService(), 
					new PublicStatusRefreshService(), new MessagesRefreshService()};
			} else {
				returnArray = new RefreshService[]{new StatusRefreshService(), new FriendsRefreshService(), 
						new MessagesRefreshService()};
			}
		} else {
			returnArray = new RefreshService[]{new PublicStatusRefreshService()};
		}
		return returnArray; 
	}
	
}
