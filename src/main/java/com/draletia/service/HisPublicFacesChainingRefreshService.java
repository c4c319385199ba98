/*
 * Builds the refresh chain for another user's public faces page: his public statuses first, then
 * his friend list. Both get the same intent and so the same "targetId" extra.
 */
package com.draletia.service;

import android.content.Intent;

public class HisPublicFacesChainingRefreshService extends ChainingRefreshService {

        public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_ACTIVITY_HIS_PUBLIC_FACES";

        public HisPublicFacesChainingRefreshService() {
                super("HisPublicFacesChainingRefreshService",
                                ACTION_REFRESH_STRING);
        }

        @Override
        public RefreshService[] refreshServiceArray(final Intent intent) {
                return new RefreshService[]{ new HisPublicStatusRefreshService(), 
                		                     new HisFriendsRefreshService() };
        }

}
