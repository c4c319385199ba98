/*
 * Builds the refresh chain for another user's faces page: his statuses, then his friend list. Both
 * get the same intent, so one "targetId" extra selects the user for both.
 */
package com.draletia.service;

import android.content.Intent;

public class HisFacesChainingRefreshService extends ChainingRefreshService {
        
        public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_ACTIVITY_HIS_FACES";

        public HisFacesChainingRefreshService() {
                super("HisFacesChainingRefreshService",
                                ACTION_REFRESH_STRING);
        }

        @Override
        public RefreshService[] refreshServiceArray(final Intent intent) {
                return new RefreshService[]{
                		new HisStatusRefreshService(),
                		new HisFriendsRefreshService()
                };
        }
}
