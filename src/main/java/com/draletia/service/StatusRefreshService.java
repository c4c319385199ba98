/*
 * Downloads the user's current face statuses and their responses as XML, replaces every locally
 * stored status and response with them, and posts one notification when any status has a new
 * response. doRefreshWork hands control to refreshStatusesAndResponses, which fetches the root
 * element, clears the stored data, then walks each child of the root as a status element whose own
 * children are its responses. Responses are parsed and persisted before their status so the status
 * can carry the flag saying whether any of them is new. The public hooks at the end cover the
 * server fetch, the deletes, the inserts and the activity opened from the notification, and
 * subclasses can override them; the database adapter and notification manager come from the
 * RefreshService superclass.
 */
package com.draletia.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.activity.GoToNewestFaceResponse;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service which refreshes the current status and responses.
 *
 */
public class StatusRefreshService extends RefreshService {

    public static final String TAG = StatusRefreshService.class.getSimpleName();
    public static final String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_STATUSES";
    /**
     * Fixed id for the new-response notification; because every post uses the same id, a later
     * notification replaces an earlier one still showing instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID_NEW_FACE_RESPONSE = 12039101; 
    
    public StatusRefreshService() {
        super("StatusRefreshService", ACTION_REFRESH_STRING);
    }
    
    /**
     * Lets a subclass register under its own name and refresh action while reusing the refresh
     * logic and overriding the hooks below.
     */
    public StatusRefreshService(String name, String action) {
        super(name, action);
    }

    @Override
    public boolean doRefreshWork(Context ctx, Intent i) {
        return refreshStatusesAndResponses(ctx, i);
    }

    
    /**
     * Persists the faces statuses and responses which have been found on DraleTia thus far for this user.
     * 
     * @param ctx the context in which to persist the objects
     * @param intent the intent which was passed into the service
     * 
     * @return true if the refresh was successful, otherwise false
     */
    public boolean refreshStatusesAndResponses(Context ctx, Intent intent) {
        boolean result = true;

        // A null element means the fetch produced no document; stored data is then left untouched
        // and false is returned.
        Element docEle = retrieveServerXml(ctx, intent);

        if (docEle == null) {
            Log.e(TAG, "Got null response from Latest Faces check");
            result = false;
        }
        
        else {
            // Clearing happens only once a non-null document has arrived, and the stored statuses
            // and responses are then replaced wholesale rather than merged, so a status no longer
            // returned by the server disappears locally.
            deleteExistingStatusData();
            
            NodeList statusNodes = docEle.getChildNodes();
            int length = statusNodes.getLength();
            // Counts statuses, not responses: a status with three new responses adds one. With
            // three statuses of which two have at least one new response, the count ends at 2.
            int numFacesWithNewResponses = 0;
    
            for (int i = 0; i < length; i++) {
                
                Node statusNode = statusNodes.item(i);
                // Each child node of the root is handled as one status element.
                if (postFaceStatus(ctx, mDbAdapter, statusNode, i)) {
                    numFacesWithNewResponses++;
                }
            }
            
            // No notification is posted when no status has a new response, so a quiet refresh
            // neither replaces nor clears one already showing.
            if (numFacesWithNewResponses > 0) {
                postFaceResponseNotification(ctx, numFacesWithNewResponses);
            }
        }
        
        return result;
    }

    
    /**
     * Posts faces statuses and responses which have been found on DraleTia thus far for this user.
     * 
     * @param ctx the context in which to persist the objects
     * @param dbAdapter the database adapter to use in persisting the objects
     * @param statusNode the node for which to post the face status and responses.
     * @param statusIndex the index of the status node
     * @return true if face has new responses, otherwise false
     */
    private boolean postFaceStatus(Context ctx, DraletiaDbAdapter dbAdapter, Node statusNode, int statusIndex) {
        boolean hasNewResponses;
        try {
            FaceStatus status = constructFaceStatus(statusNode);
            
            // Responses go first because their isNew flags decide the status's hasNewResponses
            // value, which must be set before the status row is written.
            hasNewResponses = persistFaceResponses(ctx, dbAdapter, statusNode, statusIndex, status);

            status.setHasNewResponses(hasNewResponses);
            persistFaceStatus(dbAdapter, status);
            
        } catch (IOException ex) {
            // The IOException is logged and the status counted as having no new responses; the
            // caller's loop carries on with the next status.
            Log.e(TAG, "Error occurred downloading face status data", ex);
            hasNewResponses = false;
        }

        return hasNewResponses;
    }
    
    

    private boolean persistFaceResponses(Context ctx, DraletiaDbAdapter dbAdapter, Node statusNode,
            int statusIndex, FaceStatus status) throws IOException {
        boolean hasNewResponses = false;

        // A status element without children has no responses and yields false.
        if (statusNode.hasChildNodes()) {
            NodeList statusResponseNodes = statusNode.getChildNodes();
            int childLength = statusResponseNodes.getLength();
            
            for (int k = 0; k < childLength; k++) {
                
                Node responseNode = statusResponseNodes.item(k);
                FaceResponse response = constructFaceResponse(status, responseNode);
                
                // One new response is enough to mark the status; the loop still runs to the end so
                // every response is persisted.
                if (response.isNew()) {
                    hasNewResponses = true;
                }

                // Every response is stored, new or not, linked to its parent status through the id
                // set in constructFaceResponse.
                persistFaceResponse(dbAdapter, status.getId(), response);
            } 
        } 
        
        return hasNewResponses;
    }


    private FaceStatus constructFaceStatus(Node statusNode) {
        FaceStatus status = new FaceStatus();

        NamedNodeMap statusAttributes = statusNode.getAttributes();

        // Each attribute is required, since a missing one makes getNamedItem return null and
        // getNodeValue then throws. The id is parsed as a Long and turned back into a String, so
        // it must be numeric and comes out normalized, e.g. "0042" is stored as "42".
        Long statusId = Long.valueOf(statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_STATUS_ID).getNodeValue());
        String audioURL = statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_AUDIO_URL)
                .getNodeValue();
        String imageURLString = statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_IMAGE_URL)
                .getNodeValue();
        String firstName = statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
        String lastName = statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();
        String dateCreated = statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_DATE_CREATED).getNodeValue();
        String caption = statusAttributes
                .getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_CAPTION)
                .getNodeValue();
        String statusUserId = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_USER_ID).getNodeValue();
        String gender = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_GENDER).getNodeValue();
        String type = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_TYPE).getNodeValue();
        // parseBoolean yields true only for the text "true" in any letter case; any other value,
        // such as "1" or "yes", gives false.
        boolean allowPublicResponses = Boolean.parseBoolean(statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_ALLOW_PUBLIC_RESPONSES).getNodeValue());

        String quickURL = statusAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_QUICK_URL).getNodeValue();
        
        status.setId(statusId.toString());
        status.setAudioURL(audioURL);
        status.setImageURL(imageURLString);
        status.setFirstName(firstName);
        status.setLastName(lastName);
        status.setDateCreated(dateCreated);
        status.setCaption(caption);
        status.setUserId(statusUserId);
        status.setGender(gender);
        status.setType(type);
        status.setPublicResponses(allowPublicResponses);
        status.setQuickURL(quickURL);
        
        return status;
    }
    
    

    /**
     * Builds a response from the attributes of one child element of a status, with the same
     * required-attribute and numeric-id rules as constructFaceStatus, and links it to its parent
     * through the status's id.
     */
    private FaceResponse constructFaceResponse(FaceStatus status, Node responseNode) {
        FaceResponse response = new FaceResponse();
        
        NamedNodeMap responseAttributes = responseNode.getAttributes();

        Long responseId = Long.valueOf(responseAttributes.getNamedItem(
                DraletiaConstants.STATUS_XML_ATTRIB_RESPONSE_ID)
                .getNodeValue());
        String rAudioURL = responseAttributes.getNamedItem(
                DraletiaConstants.STATUS_XML_ATTRIB_AUDIO_URL)
                .getNodeValue();
        String rImageURLString = responseAttributes.getNamedItem(
                DraletiaConstants.STATUS_XML_ATTRIB_IMAGE_URL)
                .getNodeValue();
        String rFirstName = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_FIRST_NAME).getNodeValue();
        String rLastName = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_LAST_NAME).getNodeValue();
        String rDateCreated = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_DATE_CREATED).getNodeValue();
        String rCaption = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_CAPTION)
                .getNodeValue();
        String responseUserId = responseAttributes.getNamedItem(DraletiaConstants.STATUS_XML_ATTRIB_USER_ID).getNodeValue();
        // This flag is what persistFaceResponses checks to decide whether the parent status has
        // new responses.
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
    
    
    /**
     * The count passed in is the number of statuses with new responses, so the text reads "1 face
     * " plus the singular suffix for one, or e.g. "2 faces " plus the plural suffix for two.
     */
    private void postFaceResponseNotification(Context ctx, int numNewResponses) {
        int icon = R.drawable.notification_icon_new_face_response;
        CharSequence title = ctx.getString(R.string.notification_new_face_response_title);
        String extendedText;
        if (numNewResponses == 1) {
            extendedText = "1 face " + ctx.getString(R.string.footer_notification_new_response_suffix_has);
        } else {
            extendedText = numNewResponses + " faces " + ctx.getString(R.string.footer_notification_new_response_suffix_have);
        }
        
        long when = System.currentTimeMillis();
        // The constructor takes the icon, the title as ticker text and the current time as
        // timestamp; setLatestEventInfo below fills in the expanded title, text and tap action.
        Notification faceResponseNotification = new Notification(icon, title, when);
        
        Intent showFaceViewer = new Intent(ctx, getResponseNotificationActivity());

        // Tapping the notification starts whatever activity getResponseNotificationActivity
        // returns, so a subclass can point it elsewhere.
        PendingIntent launchResponseViewerActivity = PendingIntent.getActivity(ctx, 0, showFaceViewer, 0);
        faceResponseNotification.setLatestEventInfo(ctx, title, extendedText, launchResponseViewerActivity);
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        faceResponseNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        mNotificationManager.notify(NOTIFICATION_ID_NEW_FACE_RESPONSE, faceResponseNotification);
    }


    /******************* Methods which may be overridden *****************************/

    public Element retrieveServerXml(Context ctx, Intent i) {
        // Fetches the document from the URL held in the get_latest_url string resource; the
        // returned element is the root whose children are the statuses.
        return DraletiaServer.getServerXML(ctx, ctx.getString(R.string.get_latest_url));
    }
    
    /**
     * Empties both the stored statuses and the stored responses before the new set is written.
     */
    public void deleteExistingStatusData() {
        mDbAdapter.deleteAllStatuses();
        mDbAdapter.deleteAllFaceResponses();
    }
    
    public void persistFaceStatus(DraletiaDbAdapter dbAdapter, FaceStatus status) {
        dbAdapter.createStatus(status);
    }
    
    public void persistFaceResponse(DraletiaDbAdapter dbAdapter, String statusId, 
            FaceResponse response) {
        dbAdapter.createResponse(response);
    }
    
    public Class<? extends Activity> getResponseNotificationActivity() {
        return GoToNewestFaceResponse.class;
    }
}
