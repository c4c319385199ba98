/*
 * Loads a target user's friend list and stores it in the his-friends table, reusing refreshFriends
 * from FriendsRefreshService with its three hooks overridden. The target id comes from the
 * intent's "targetId" extra and is posted to the friends URL, and friend requests are not
 * refreshed.
 */
package com.draletia.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Loads another user's friend list and stores it through deleteAllHisFriends and insertHisFriend
 * instead of the own-friend calls.
 */
public class HisFriendsRefreshService extends FriendsRefreshService {

        public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_HIS_FRIENDS";
        
        public HisFriendsRefreshService() {
                super("HisFriendsRefreshService", ACTION_REFRESH_STRING);
        }


        @Override
        public boolean doRefreshWork(final Context ctx, final Intent intent) {
                // Only the friend list is refreshed and its result returned, unlike the parent,
                // which also handles friend requests.
                return refreshFriends(ctx, intent);
        }
        
        @Override
        public Element retrieveServerXml(final Context ctx,
                        final Intent intent) {
                Element returnValue;
                try {
                        final Long userId = determineTargetUserId(intent);
                        // An id of zero skips the server call and hands an empty document to
                        // refreshFriends instead.
                        if (userId.longValue() == 0) { // nothing to do here
                        		returnValue = DraletiaServer.createEmptyDocument();
                        } else {
                                // The target id is posted as a single multipart string part under
                                // POST_PARAM_NAME_TARGETID, so target 42 is sent as "42".
                                final List<Part> parts = new ArrayList<Part>(1);
                                final Part targetIdPart = new StringPart(DraletiaConstants.POST_PARAM_NAME_TARGETID,
                                                (userId.toString()));
                                parts.add(targetIdPart);
                                Log.d("DraletiaService", "Post Param: " + userId);
                                returnValue = DraletiaServer
										.getServerXML(
												ctx,
												ctx
														.getString(R.string.get_friends_url),
												parts);
                        }
                } catch (final Exception e) {
                        Log.e(TAG, "Error occurred on My Friends refresh");
                        // A null result makes refreshFriends log and return false without clearing
                        // the stored his-friends rows.
                        returnValue = null;
                }
                return returnValue;             
        }
        
        private Long determineTargetUserId(final Intent intent) {
                // Falls back to fetchMyStatusUserId when the intent has no "targetId" extra; the
                // long is boxed into a Long.
                return intent.getLongExtra("targetId", mDbAdapter.fetchMyStatusUserId());
        }

        @Override
        public void deleteAllFriendData() {
                mDbAdapter.deleteAllHisFriends();          
        }

        @Override
        public void persistFriend(final String userId, 
                        final String firstName, final String lastName,
                        final String latestFaceURL, final String gender) {
                mDbAdapter.insertHisFriend(Long.valueOf(userId), firstName, lastName, latestFaceURL, gender);            
        }

}
