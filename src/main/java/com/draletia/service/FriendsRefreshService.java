/*
 * Refreshes the user's friend list and pending friend requests from the server into the local
 * database, and posts a notification when requests were stored. doRefreshWork calls refreshFriends
 * and then refreshFriendRequests. refreshFriends reaches the server and the database only through
 * retrieveServerXml, deleteAllFriendData and persistFriend, which subclasses override to load and
 * store another user's friends. Both refreshes clear their table before inserting, so each reply
 * replaces the stored rows instead of being merged with them. Database and notification access go
 * through the inherited mDbAdapter and mNotificationManager.
 */
package com.draletia.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.activity.FriendRequestViewer;
import com.draletia.util.DateUtil;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;
import com.draletia.util.FileDownloader;
import com.draletia.util.StringUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FriendsRefreshService extends RefreshService {
	
	public final String TAG = getClass().getSimpleName();
	
	public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_FRIENDS";
	
	/**
	 * Fixed id, so a new friend-request notification replaces an earlier one that is still shown.
	 */
	private final static int NOTIFICATION_ID_NEW_FRIEND_REQUEST = 208130;

	public FriendsRefreshService() {
		 this("FriendsRefreshService", ACTION_REFRESH_STRING);	
	}
	
	public FriendsRefreshService(final String name, final String action) {
		super(name, action);
	}

	@Override
	public boolean doRefreshWork(final Context ctx, final Intent intent) {
		// The result of refreshFriends is not used, so the return value reflects only the
		// friend-request refresh.
		refreshFriends(ctx, intent);
		return refreshFriendRequests(ctx);
	}
	
	public boolean refreshFriends(final Context ctx, final Intent intent) {
		boolean returnValue;
		final Element friendsElement = retrieveServerXml(ctx, intent);
		// On a null reply nothing is deleted, so the previously stored friends stay in place.
		if (friendsElement == null) {
			Log.e(TAG, "Got null response from Friends check");
			returnValue = false;
		} else {
			deleteAllFriendData();			
			final NodeList children = friendsElement.getChildNodes();
			final int numFriends = children.getLength();
			// Each child node must carry id, first name, last name, latestFaceURL and gender
			// attributes, because each getNamedItem result is dereferenced without a check.
			for (int i = 0; i < numFriends; i++) {
				final Node friendNode = children.item(i);
				final String userId = friendNode.getAttributes()
						.getNamedItem("id").getNodeValue();
				final String firstName = friendNode.getAttributes()
						.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
				final String lastName = friendNode.getAttributes().getNamedItem(
						DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();
				final String latestFaceURL = friendNode
						.getAttributes().getNamedItem("latestFaceURL")
						.getNodeValue();
				final String gender = friendNode.getAttributes()
				.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_GENDER).getNodeValue();
				// The last name is capitalized before storing, while friend-request names are
				// stored as received.
				persistFriend(userId, firstName, StringUtil.capitalizeFirstChar(lastName), latestFaceURL, gender);
			}
			returnValue = true;
		}
		return returnValue;		
	}

	public boolean refreshFriendRequests(final Context ctx) {
		boolean returnValue;
		final Element friendRequestsElement = DraletiaServer
				.getServerXML(ctx, ctx.getString(R.string.check_friend_requests_url));
		if (friendRequestsElement == null) {
			Log.e(TAG, "Got null response from Friend Requests check");
			returnValue = false;
		} else {
			// Old requests are removed before the new ones are written, so a request missing from
			// this reply disappears locally.
			mDbAdapter.deleteAllFriendRequests();
			final NodeList children = friendRequestsElement.getChildNodes();
			final int numFriendRequests = children.getLength();
			int numStored = 0;
			for ( int i = 0; i < numFriendRequests; i++ ) {
				final Node friendRequest = children.item(i);
				final NamedNodeMap nodeMap = friendRequest.getAttributes();
				final String userId = nodeMap.getNamedItem( "id" ).getNodeValue();
				// The image file name is the request prefix, then the sender id, then the image
				// extension; for user 42 that is prefix + "42" + extension.
				final String fileName = DraletiaConstants.FRIEND_REQUEST_PREFIX + userId + DraletiaConstants.FILE_EXT_IMAGE;
				final String imageURL = friendRequest.getAttributes().getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_IMAGE_URL).getNodeValue();
				
				// Only store requests whose image could be loaded
				if ( FileDownloader.loadImageFile(ctx, fileName, imageURL, true) != null ) {
					final String firstName = nodeMap.getNamedItem( DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME ).getNodeValue();
					final String lastName = nodeMap.getNamedItem( DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME ).getNodeValue();
					final String date = nodeMap.getNamedItem( DraletiaConstants.STATUS_XML_ATTRIB_DATE_CREATED ).getNodeValue();
					final String messageText = nodeMap.getNamedItem( DraletiaConstants.STATUS_XML_ATTRIB_CAPTION ).getNodeValue();
					final String audioURL = nodeMap.getNamedItem( DraletiaConstants.STATUS_XML_ATTRIB_AUDIO_URL ).getNodeValue();
					// DateUtil turns the date attribute into a long before the insert, and the id
					// string must parse as a long.
					mDbAdapter.insertFriendRequest(Long.valueOf(userId), firstName, lastName, messageText, audioURL, DateUtil.convertStringDateToLong(date));
					numStored++;
				}				
			}
			returnValue = true;
			// Counts only the stored requests, not those skipped because their image did not load.
			if ( numStored > 0 ) {
				postFriendRequestNotification(ctx, numStored);
			}
		}
		return returnValue;
	}
	
	private void postFriendRequestNotification(final Context ctx, final int numFriendRequests) {
		final int iconResourceID = R.drawable.notification_icon_new_friend_request;
		final CharSequence title;
		// The singular texts are used for exactly one request and the plural ones otherwise; the
		// only caller passes counts above zero.
		if (numFriendRequests == 1) {
			title = ctx.getString(R.string.notification_new_friend_request_title);
			
		} else {
			title = ctx.getString(R.string.notification_new_friend_requests_title);
		}
	
		final CharSequence expandedTitle;
		if ( numFriendRequests == 1 ) {
			expandedTitle = ctx.getString(R.string.notification_new_friend_request_expanded);
		} else {
			// For 3 requests this joins the prefix, " 3 " and the suffix.
			expandedTitle = 
				ctx.getString(R.string.notification_new_friend_requests_expanded_prefix) +
				" " + numFriendRequests + " " +
				ctx.getString(R.string.notification_new_friend_requests_expanded_suffix);
		}
		final long notificationTime = System.currentTimeMillis();
		final Notification notification = new Notification(iconResourceID, title, notificationTime);

		final Intent friendRequestViewerIntent = new Intent(ctx, FriendRequestViewer.class);
		// Tapping the notification opens FriendRequestViewer.
		final PendingIntent launchIntent = PendingIntent.getActivity(ctx,
				234238532, friendRequestViewerIntent, 0);
		
		
		notification.setLatestEventInfo(ctx,
				title, expandedTitle, launchIntent);

		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(NOTIFICATION_ID_NEW_FRIEND_REQUEST, notification);		
	}

	/**
	 * Hook for subclasses; here the intent is ignored and the plain friends URL is fetched with no
	 * post parameters.
	 */
	public Element retrieveServerXml(final Context ctx,
			final Intent intent) {
		return  DraletiaServer
			.getServerXML(ctx, ctx.getString(R.string.get_friends_url));
	}

	public void deleteAllFriendData() {
		mDbAdapter.deleteAllFriends();	
	}

	/**
	 * The default store writes to the user's own friends table, and userId must parse as a long.
	 */
	public void persistFriend(final String userId, final String firstName,
			final String lastName, final String latestFaceURL, final String gender) {
		mDbAdapter.insertFriend(Long.valueOf(userId), firstName, lastName,
				latestFaceURL, gender);
	}
}
