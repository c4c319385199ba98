/*
 * Picks the refresh services for the home page after a first login. A logged-in user (id above
 * zero) gets status, friends, own status, optional public status and messages refreshes, and
 * anyone else only gets the public status refresh.
 */
package com.draletia.service;

import android.content.Intent;

import com.draletia.bean.UserSettings;

/**
 * Refresh service used for a home status page start after a first time login.
 */
public class FirstTimeHomeChainingRefreshService extends ChainingRefreshService {

	public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_ACTIVITY_HOME_FIRST_TIME";

	public FirstTimeHomeChainingRefreshService() {
		super("FirstTimeHomeChainingRefreshService",
				ACTION_REFRESH_STRING);
	}

	@Override
	public RefreshService[] refreshServiceArray(final Intent intent) {
		RefreshService [] returnArray;
		final Long loginUserID = mDbAdapter.checkIsLogin();
		if ( loginUserID > 0) {
			// The same intent is handed to every chained service, so services that read the
			// "targetId" extra get the logged-in user's id.
			intent.putExtra( "targetId", loginUserID );
			final UserSettings userSettings = mDbAdapter.readUserSettings();
			// The public status refresh is added only when the user settings make public faces
			// visible.
			if (userSettings.isPublicFacesVisible()) {
				returnArray = new RefreshService[]{new StatusRefreshService(), new FriendsRefreshService(), new MyStatusRefreshService(),
					new PublicStatusRefreshService(), new MessagesRefreshService()};
			} else {
				returnArray = new RefreshService[]{new StatusRefreshService(), new FriendsRefreshService(), new MyStatusRefreshService(),
						new MessagesRefreshService()};
			}
		} else {
			returnArray = new RefreshService[]{new PublicStatusRefreshService()};
		}
		return returnArray; 
	}
}
