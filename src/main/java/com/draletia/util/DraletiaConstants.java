/*
 * Holds the string keys that the app's tasks and screens must agree on, with each other and with
 * the server. These cover multipart field names sent in requests, XML attribute names read from
 * replies, intent extra keys, broadcast actions and names for local storage. Only the values
 * travel over the wire or in intents, so changing a value changes what the server or a receiver
 * sees, while renaming a constant does not. The one method builds the shared external storage
 * directory, creating it if needed.
 */
package com.draletia.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DraletiaConstants {
	/** Held only by this app: its screens take their task results only from senders that hold it. */
	public static final String PERMISSION_PRIVATE_BROADCAST = "com.draletia.permission.PRIVATE_BROADCAST";
	/**
	 * DRALETIA_DIR is the folder name getPublicStorageDirectory joins to the external storage
	 * root.
	 */
	public static final String DRALETIA_DIR = "draletia";
	public static final String IMAGES_DIR = "images";
	public static final String AUDIOS_DIR = "audios";
	public static final String FILE_EXT_IMAGE = ".jpg";
	public static final String FILE_EXT_AUDIO = ".wav";
	public static final String FRIEND_REQUEST_PREFIX = "fq_";
	public static final String FRIEND_PREFIX = "f_";
	public static final String SEARCH_RESULT_PREFIX = "u_";
	public static final String FACE_RESPONSE_PREFIX = "fres_";
	public static final String POST_PARAM_NAME_USERID = "userId";
	/**
	 * POST_PARAM_FIRST_NAME sends "first" while POST_PARAM_NAME_FIRST_NAME sends "firstName";
	 * RegisterTask uses the latter, so the two are not interchangeable, and the same holds for the
	 * last-name pair.
	 */
	public static final String POST_PARAM_FIRST_NAME = "first";
	public static final String POST_PARAM_LAST_NAME = "last";
	public static final String POST_PARAM_NAME_IMAGE = "imageFile";
	public static final String POST_PARAM_NAME_AUDIO = "audioFile";
	public static final String POST_PARAM_NAME_EMAIL = "email";
	public static final String POST_PARAM_NAME_PASSWORD = "password";
	public static final String POST_PARAM_NAME_NEW_PASSWORD = "newpw";
	public static final String POST_PARAM_NAME_FIRST_NAME = "firstName";
	public static final String POST_PARAM_NAME_LAST_NAME = "lastName";
	public static final String POST_PARAM_NAME_ID = "id";
	public static final String POST_PARAM_NAME_GENDER = "gender";
	public static final String POST_PARAM_NAME_TARGETID = "targetId";
	public static final String POST_PARAM_NAME_REQUESTID = "requestId";
	public static final String POST_PARAM_NAME_FRIENDID = "friendId";
	public static final String POST_PARAM_NAME_MESSAGEID = "messageId";
	public static final String POST_PARAM_NAME_RESPONSEID = "responseId";
	public static final String POST_PARAM_NAME_OTHER_USERID = "otherUserId";
	/**
	 * Some field names are only one to three letters ("r", "t", "wt", "apr"); UpdateFaceTask sends
	 * the public-responses flag under "apr".
	 */
	public static final String POST_PARAM_NAME_REASON = "r";
	public static final String POST_PARAM_NAME_CONTENT_TYPE = "t";
	public static final String POST_PARAM_NAME_CAPTION = "caption";
	public static final String POST_PARAM_NAME_STATUS = "status";
	public static final String POST_PARAM_NAME_STATUSID = "statusId";
	public static final String POST_PARAM_NAME_TYPE = "type";
	public static final String POST_PARAM_NAME_WIDGET_TYPE = "wt";
	public static final String POST_PARAM_NAME_ALLOW_PUBLIC_RESPONSES = "apr";
	public static final String POST_PARAM_LIMIT = "limit";
	public static final String POST_PARAM_NAME_IS_EMAIL_FRIEND_REQUESTS = "isEmailFriendRequests";
	public static final String POST_PARAM_NAME_IS_EMAIL_FACE_RESPONSES = "isEmailFaceResponses";
	public static final String POST_PARAM_NAME_IS_PUB_FACES_VISIBLE = "isPublicFacesVisible";
	public static final String POST_PARAM_NAME_SHARE_ENABLED_FACEBOOK = "isFacebookEnabled";
	public static final String POST_PARAM_NAME_SHARE_TOKEN_FACEBOOK = "shareTokenFacebook";
	public static final String POST_PARAM_NAME_SHARE_ENABLED_TWITTER = "isTwitterEnabled";
	public static final String POST_PARAM_NAME_SHARE_SECRET_TWITTER = "shareSecretTwitter";
	public static final String POST_PARAM_NAME_SHARE_TOKEN_TWITTER = "shareTokenTwitter";
	
	/**
	 * These two are values to send, not field names.
	 */
	public static final String POST_VALUE_POST_TYPE_PRIVATE = "private";
	public static final String POST_VALUE_POST_TYPE_PUBLIC = "public";
	/**
	 * Names of attributes read from reply XML; SearchFriendsTask reads each match's first and last
	 * names through the FIRST_NAME and LAST_NAME ones.
	 */
	public static final String STATUS_XML_ATTRIB_USER_ID = "userId";
	public static final String STATUS_XML_ATTRIB_SUCCESS = "success";
	public static final String STATUS_XML_ATTRIB_IMAGE_URL = "imageURL";
	public static final String STATUS_XML_ATTRIB_QUICK_URL = "quickURL";
	public static final String STATUS_XML_ATTRIB_AUDIO_URL = "audioURL";
	public static final String STATUS_XML_ATTRIB_DATE_CREATED = "date";
	public static final String STATUS_XML_ATTRIB_FIRST_NAME = "first";
	public static final String STATUS_XML_ATTRIB_LAST_NAME = "last";
	public static final String STATUS_XML_ATTRIB_EMAIL_FRIEND_REQUESTS = "isEmailFriendRequests";
	public static final String STATUS_XML_ATTRIB_EMAIL_FACE_RESPONSES = "isEmailFaceResponses";
	public static final String STATUS_XML_ATTRIB_CAPTION = "caption";
	public static final String STATUS_XML_ATTRIB_EMAIL = "email";
	public static final String STATUS_XML_ATTRIB_GENDER = "gender";
	public static final String STATUS_XML_ATTRIB_ISNEW = "isNew";
	public static final String STATUS_XML_ATTRIB_TYPE = "type";
	public static final String STATUS_XML_ATTRIB_WIDGET_TYPE = "widgetType";
	public static final String STATUS_XML_ATTRIB_ALLOW_PUBLIC_RESPONSES = "allowPublicResponses";
	public static final String STATUS_XML_ATTRIB_PUBLIC_FACES_VISIBLE = "isPublicFacesVisible";
	public static final String STATUS_XML_ATTRIB_IS_TWITTER_ENABLED = "isTwitterEnabled";
	public static final String STATUS_XML_ATTRIB_IS_FACEBOOK_ENABLED = "isFacebookEnabled";
	public static final String STATUS_XML_ATTRIB_RECIPIENT_FIRST_NAME = "recipientFirstName";
	public static final String STATUS_XML_ATTRIB_RECIPIENT_LAST_NAME = "recipientLastName";
	/**
	 * STATUS_ID and RESPONSE_ID share the value "id", the same attribute name SearchFriendsTask
	 * reads as a literal on each user match.
	 */
	public static final String STATUS_XML_ATTRIB_STATUS_ID = "id";
	public static final String STATUS_XML_ATTRIB_RESPONSE_ID = "id";
	public static final String STATUS_XML_ATTRIB_HAS_READ = "hasRead";
	
	/**
	 * EXTRA_SUCCESS_KEY has the same value as STATUS_XML_ATTRIB_SUCCESS. RegisterTask also uses it
	 * as the root attribute name it reads from the reply, so changing it changes both the extra
	 * and the attribute expected from the server. In RegisterTask, EXTRA_ERROR_KEY is set only
	 * when the request failed, not when the server rejected the input.
	 */
	public static final String EXTRA_SUCCESS_KEY = "success";
	public static final String EXTRA_MESSAGE_KEY = "message";
	public static final String EXTRA_ERROR_KEY = "error";
	
	/**
	 * Broadcast action strings; receivers match on the exact text.
	 */
	public static final String DATA_REFRESH_STARTED = "com.draletia.action.DATA_REFRESH_STARTED";
	public static final String DATA_REFRESH_COMPLETE = "com.draletia.action.DATA_REFRESH_COMPLETE";
	
	public static final String POSITION_KEY = "pos";
	
	/*
	 * Returns the absolute path to the common parent directory of all files written to
	 * external storage, the draletia directory, creating it if needed
	 * @return the absolute path to the draletia directory as a String
	 */
	public static String getPublicStorageDirectory(Context ctx) {
		// This is the external storage root plus "/draletia", e.g. "/sdcard/draletia" when the
		// root is /sdcard. The path is returned even if mkdirs fails.
		File draletiaDir = new File(Environment.getExternalStorageDirectory() + "/" + DraletiaConstants.DRALETIA_DIR);
		
		if (! draletiaDir.exists()) {
			draletiaDir.mkdirs();
		}
		
		return draletiaDir.getAbsolutePath();
	}
}
