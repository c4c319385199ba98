/*
 * Refreshes another user's faces into the his-status tables in the same way as
 * HisPublicStatusRefreshService, but fetches from the target user faces URL instead of the public
 * one. Both classes clear and fill the same his tables, so whichever ran last decides what is
 * stored. The target id is read from the intent, with the stored his-status user id as fallback,
 * and posted as a single multipart part.
 */
package com.draletia.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.activity.GoToNewestHisFaceResponse;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class HisStatusRefreshService extends StatusRefreshService {

        public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_HIS_STATUSES";

        public HisStatusRefreshService() {
                super("HisStatusRefreshService", ACTION_REFRESH_STRING);
        }

        @Override
        public Element retrieveServerXml(final Context ctx,
                        final Intent intent) {
                Element returnValue;
                try {
                        final Long userId = determineTargetUserId(intent);
                        // Zero gives an empty document, so no request is sent when there is no
                        // target.
                        if (userId.longValue() == 0) { // nothing to do here
                                returnValue = DraletiaServer.createEmptyDocument();
                        } else {
                                final List<Part> parts = new ArrayList<Part>(1);
                                // For target 42 the part carries the string "42" under
                                // POST_PARAM_NAME_TARGETID.
                                final Part targetIdPart = new StringPart(DraletiaConstants.POST_PARAM_NAME_TARGETID,
                                                (userId.toString()));
                                parts.add(targetIdPart);
                                returnValue = DraletiaServer
                                                .getServerXML(
                                                                ctx,
                                                                ctx
                                                                                .getString(R.string.get_target_user_faces_url),
                                                                parts);
                        }
                } catch (final Exception e) {
                        Log.e(TAG,
                                        "Error occurred generating empty XML on My Status refresh");
                        // Any exception while building or sending the request is logged and turned
                        // into a null result.
                        returnValue = null;
                }
                return returnValue;
        }

        private Long determineTargetUserId(final Intent intent) {
                return intent.getLongExtra("targetId", mDbAdapter.fetchHisStatusUserId());
        }

        @Override
        public void deleteExistingStatusData() {
                // Both his tables are cleared before the statuses and responses from the new reply
                // are stored.
                mDbAdapter.deleteAllHisStatuses();
                mDbAdapter.deleteAllHisFaceResponses();
        }

        @Override
        public void persistFaceStatus( DraletiaDbAdapter adapter, final FaceStatus faceStatus) {
                adapter.createHisStatus(faceStatus);
        }
        
        @Override
        public void persistFaceResponse(  final DraletiaDbAdapter adapter, final String statusId,
        		   final FaceResponse faceResponse) {
			// The statusId argument is not used; the response is stored as given.
			adapter.createHisResponse(faceResponse);
		}


        @Override
        public Class<? extends Activity> getResponseNotificationActivity() {
                // Opens HisFaceViewer at the newest of his faces with new responses.
                return GoToNewestHisFaceResponse.class;
        }
}
