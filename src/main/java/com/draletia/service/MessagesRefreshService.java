/*
 * Pulls the latest messages and their responses from the server as XML, replaces the locally
 * stored copies with them, and posts notifications for what is new. retrieveServerXml fetches the
 * document, and each child element of its root becomes a FaceMessage whose own child elements
 * become FaceResponse rows. Stored data is wiped only after a non-null document arrives, so a
 * failed fetch leaves the previous messages in place. The retrieve, delete, persist and
 * notification-target steps are public methods that a subclass can override to change where data
 * comes from, where it goes and which screen the notification opens.
 */
package com.draletia.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.activity.GoToNewestMessageFaceResponse;
import com.draletia.activity.TabbedNav;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceMessage;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessagesRefreshService extends RefreshService {

	private static final int MESSAGE_FACE_COUNT = 20; // maximum number of messages requested from the server
	/**
	 * Handed to the superclass constructor together with the service name.
	 */
	public static final String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_MESSAGES";
	/**
	 * This ID and the response ID below differ, so both notifications can be shown at once; each
	 * refresh replaces any earlier notification that has the same ID.
	 */
	public static final int NOTIFICATION_ID_NEW_MESSAGE = 1444142;
	public static final int NOTIFICATION_ID_NEW_MESSAGE_RESPONSE = 1989841;
	private static String TAG = MessagesRefreshService.class.getSimpleName();

	public MessagesRefreshService() {
		super("MessagesRefreshService", ACTION_REFRESH_STRING);
	}

	@Override
	public boolean doRefreshWork(Context context, Intent intent) {
		return refreshMessagesAndResponses(context, intent);
	}

	/**
	 * Returns true once a document has been received and processed, and false only when the server
	 * call returned null.
	 */
	public boolean refreshMessagesAndResponses(Context ctx, Intent intent) {
		boolean result = false;
		Element docEle = retrieveServerXml(ctx, intent);

		if (docEle == null) {
			Log.e(TAG, "Got null response from Latest Faces check");
		} else {

			// Old rows are cleared before any new one is written, so the tables hold only what
			// this response contains.
			deleteExistingStatusData();
			/**
			 * Grab all the status faces that were returned by our server
			 * response
			 */
			NodeList statusNodes = docEle.getChildNodes();
			int length = statusNodes.getLength();
			int numNewMessages = 0;
			int numFacesWithNewResponses = 0;
			/**
			 * Iterate through each status face, and build out our
			 * FaceResponses
			 */
			Long currentUserId = mDbAdapter.checkIsLogin();

			// An unread message from someone else is counted only as a new message, even if it
			// also has new responses. Example: three unread messages from others plus one of the
			// user's own with a new response give 3 and 1.
			for (int i = 0; i < length; i++) {
				Node statusNode = statusNodes.item(i);
				FaceMessage postedMessage = postFaceMessage(ctx, mDbAdapter, statusNode, i);
				if (!postedMessage.isRead() && !postedMessage.getUserId().equals(currentUserId.toString())) { // if not read and not posted by me
					numNewMessages++;
				} else if (postedMessage.isHasNewResponses()) {
					numFacesWithNewResponses++;
				}
			}

			if (numNewMessages > 0) {
				postNewMessagesNotification(ctx, numNewMessages);
			}

			if (numFacesWithNewResponses > 0) {
				postFaceResponseNotification(ctx, numFacesWithNewResponses);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Responses are parsed and stored before the message so that the message row can be saved with
	 * its has-new-responses flag already set. If an IOException occurs, the error is logged and
	 * null is returned.
	 */
	private FaceMessage postFaceMessage(Context ctx, DraletiaDbAdapter mDbAdapter, Node statusNode, int statusIndex) {
		FaceMessage status = null;

		try {
			status = constructFaceMessage(statusNode);
			boolean hasNewResponses = persistFaceResponses(ctx, mDbAdapter, statusNode, statusIndex, status);
			status.setHasNewResponses(hasNewResponses);
			persistFaceMessage(mDbAdapter, status);
		} catch (IOException ex) {
			Log.e(TAG, "Error occurred downloading face status data", ex);
			status = null;
		}
		return status;
	}

	private void postNewMessagesNotification(Context ctx, int messageCount) {
		int icon = R.drawable.notification_icon_new_face_response;
		String title = ctx.getString(R.string.notification_new_message_title);
		
		// With a count of 3 this builds the prefix, then " 3 ", then the plural suffix; a count of
		// 1 takes the singular suffix instead.
		String extendedText = ctx.getString(R.string.footer_notification_new_message_prefix) + " " + messageCount + " ";
		if (messageCount == 1) {
			extendedText += ctx.getString(R.string.footer_notification_new_message_suffix_singular);
		} else {
			extendedText += ctx.getString(R.string.footer_notification_new_message_suffix_plural);
		}
		
		long when = System.currentTimeMillis();
		Notification newMessageNotification = new Notification(icon, title, when);

		Intent showFaceViewer = new Intent(ctx, TabbedNav.class);
		// Asks TabbedNav to open on the tab at index 3.
		showFaceViewer.putExtra(TabbedNav.EXTRA_KEY_START_TAB_IDX, 3);
		PendingIntent launchResponseViewerActivity = PendingIntent.getActivity(ctx, 0, showFaceViewer, 0);
		
		newMessageNotification.setLatestEventInfo(ctx, title, extendedText, launchResponseViewerActivity);
		// Tapping the notification dismisses it.
		newMessageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID_NEW_MESSAGE, newMessageNotification);
	}

	/**
	 * Returns true if any child response is marked new. Each response is stored as it is read, so
	 * responses handled before a failure stay stored.
	 */
	private boolean persistFaceResponses(Context ctx, DraletiaDbAdapter mDbAdapter, Node statusNode, int statusIndex, FaceStatus status) throws IOException {
		boolean hasNewResponses = false;
		if (statusNode.hasChildNodes()) {
			NodeList statusResponseNodes = statusNode.getChildNodes();
			int childLength = statusResponseNodes.getLength();

			for (int k = 0; k < childLength; k++) {
				Node responseNode = statusResponseNodes.item(k);
				// The message is passed as a FaceStatus so that each response takes its id as the
				// status id.
				FaceResponse response = constructFaceResponse(status, responseNode);
				if (response.isNew()) {
					hasNewResponses = true;
				}
				persistFaceResponse(mDbAdapter, response);
			}
		}
		return hasNewResponses;
	}

	/**
	 * Every listed attribute must be present: getNamedItem returns null for a missing one, and the
	 * following getNodeValue call then throws a NullPointerException.
	 */
	private FaceMessage constructFaceMessage(Node statusNode) {
		FaceMessage message = new FaceMessage();

		NamedNodeMap statusAttributes = statusNode.getAttributes();
		// The id goes through Long and back to a string, so "007" is stored as "7", and a
		// non-numeric id throws NumberFormatException.
		Long statusId = Long.valueOf(statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_STATUS_ID).getNodeValue());
		String audioURL = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_AUDIO_URL).getNodeValue();
		String imageURLString = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_IMAGE_URL).getNodeValue();
		String firstName = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
		String lastName = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();
		String dateCreated = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_DATE_CREATED).getNodeValue();
		String caption = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_CAPTION).getNodeValue();
		String statusUserId = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_USER_ID).getNodeValue();
		String gender = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_GENDER).getNodeValue();
		String type = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_TYPE).getNodeValue();
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other value,
		// such as "1" or "yes", reads as false.
		boolean allowPublicResponses = Boolean.parseBoolean(statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_ALLOW_PUBLIC_RESPONSES)
				.getNodeValue());
		String quickURL = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_QUICK_URL).getNodeValue();
		boolean hasRead = Boolean.parseBoolean(statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_HAS_READ).getNodeValue());
		String recipientFirstName = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_RECIPIENT_FIRST_NAME).getNodeValue();
		String recipientLastName = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_RECIPIENT_LAST_NAME).getNodeValue();

		message.setId(statusId.toString());
		message.setAudioURL(audioURL);
		message.setImageURL(imageURLString);
		message.setFirstName(firstName);
		message.setLastName(lastName);
		message.setDateCreated(dateCreated);
		message.setCaption(caption);
		message.setUserId(statusUserId);
		message.setGender(gender);
		message.setType(type);
		message.setPublicResponses(allowPublicResponses);
		message.setQuickURL(quickURL);
		message.setRead(hasRead);
		message.setRecipientFirstName(recipientFirstName);
		message.setRecipientLastName(recipientLastName);

		return message;
	}

	/**
	 * Reads the same attribute names as a message, except for the response id and the isNew flag,
	 * which replaces the read flag.
	 */
	private FaceResponse constructFaceResponse(FaceStatus status, Node responseNode) {
		FaceResponse response = new FaceResponse();

		NamedNodeMap responseAttributes = responseNode.getAttributes();
		Long responseId = Long.valueOf(responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_RESPONSE_ID).getNodeValue());
		String rAudioURL = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_AUDIO_URL).getNodeValue();
		String rImageURLString = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_IMAGE_URL).getNodeValue();
		String rFirstName = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
		String rLastName = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();
		String rDateCreated = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_DATE_CREATED).getNodeValue();
		String rCaption = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_CAPTION).getNodeValue();
		String responseUserId = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_USER_ID).getNodeValue();
		boolean isNew = Boolean.parseBoolean(responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_ISNEW).getNodeValue());
		String rGender = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_GENDER).getNodeValue();
		String rQuickURLString = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_QUICK_URL).getNodeValue();

		response.setId(responseId.toString());
		response.setFirstName(rFirstName);
		response.setLastName(rLastName);
		response.setStatusId(status.getId());
		response.setGender(rGender);
		response.setNew(isNew);
		response.setUserId(responseUserId);
		response.setCaption(rCaption);
		response.setDateCreated(rDateCreated);
		response.setAudioURL(rAudioURL);
		response.setImageURL(rImageURLString);
		response.setQuickURL(rQuickURLString);

		return response;
	}

	private void postFaceResponseNotification(Context ctx, int numNewResponses) {
		int icon = R.drawable.notification_icon_new_face_response;
		String title = ctx.getString(R.string.notification_new_message_response_title);
		String extendedText;
		// Gives "1 face " plus the "has" suffix, or, for example, "4 faces " plus the "have"
		// suffix.
		if (numNewResponses == 1) {
			extendedText = "1 face " + ctx.getString(R.string.footer_notification_new_response_suffix_has);
		} else {
			extendedText = numNewResponses + " faces " + ctx.getString(R.string.footer_notification_new_response_suffix_have);
		}
		long when = System.currentTimeMillis();
		Notification faceResponseNotification = new Notification(icon, title, when);

		// The target activity comes from an overridable method, so a subclass can change where a
		// tap leads.
		Intent showFaceViewer = new Intent(ctx, getResponseNotificationActivity());
		PendingIntent launchResponseViewerActivity = PendingIntent.getActivity(ctx, 0, showFaceViewer, 0);

		faceResponseNotification.setLatestEventInfo(ctx, title, extendedText, launchResponseViewerActivity);
		faceResponseNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID_NEW_MESSAGE_RESPONSE, faceResponseNotification);
	}

	/**
	 * Sends the limit as a string part, "20", with the request. The result may be null, and the
	 * caller handles that case.
	 */
	public Element retrieveServerXml(Context ctx, Intent intent) {
		List<Part> additionalParts = new ArrayList<Part>(1);
		additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_LIMIT, Integer.toString(MESSAGE_FACE_COUNT)));

		return DraletiaServer.getServerXML(ctx, ctx.getString(R.string.get_messages_url), additionalParts);
	}

	public void deleteExistingStatusData() {
		mDbAdapter.deleteAllMessages();
		mDbAdapter.deleteAllMessageResponses();
	}

	public void persistFaceMessage(DraletiaDbAdapter adapter, FaceMessage status) {
		adapter.createMessage(status);
	}

	public void persistFaceResponse(DraletiaDbAdapter adapter, FaceResponse response) {
		adapter.createMessageResponse(response);
	}

	public Class<? extends Activity> getResponseNotificationActivity() {
		return GoToNewestMessageFaceResponse.class;
	}
}
