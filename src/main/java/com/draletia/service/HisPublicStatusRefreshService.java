/*
 * Refreshes another user's public faces into the his-status tables by overriding
 * StatusRefreshService's hooks. The fetch posts the target id to the public faces URL. Old his
 * statuses and responses are deleted, and the new ones are stored through createHisStatus and
 * createHisResponse. The notification activity it supplies is GoToNewestHisFaceResponse.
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

public class HisPublicStatusRefreshService extends StatusRefreshService {

    public final static String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_HIS_PUBLIC_STATUSES";

    public HisPublicStatusRefreshService() {
        super("HisPublicStatusRefreshService", ACTION_REFRESH_STRING);
    }

    @Override
    public Element retrieveServerXml(final Context ctx, 
    		final Intent intent) {
    	Element returnValue;
        try {
            final Long userId = determineTargetUserId(intent);
            // Zero skips the request and returns an empty document in place of a server reply.
            if (userId.longValue() == 0) { // nothing to do here
                returnValue = DraletiaServer.createEmptyDocument();
            } else {
                final List<Part> parts = new ArrayList<Part>(1);
                final Part targetIdPart = new StringPart(DraletiaConstants.POST_PARAM_NAME_TARGETID, (userId.toString()));
                parts.add(targetIdPart);
                returnValue = DraletiaServer
                        .getServerXML(
                                ctx,
                                ctx.getString(R.string.get_target_user_public_faces_url),
                                parts);
            }
        } catch (final Exception e) {
            Log.e(TAG,
                    "Error occurred generating empty XML on My Status refresh");
            // Any exception thrown while building or sending the request reaches the caller as a
            // null result.
            returnValue = null;
        }
        return returnValue;
    }

    private Long determineTargetUserId(final Intent intent) {
        // Without a "targetId" extra, the id stored as the current his-status user is used.
        return intent.getLongExtra("targetId", mDbAdapter.fetchHisStatusUserId());
    }

    @Override
    public void deleteExistingStatusData() {
        // His statuses and his face responses are both cleared, so responses to statuses no longer
        // returned do not remain.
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
		// statusId is not passed on; only the response object reaches createHisResponse.
		adapter.createHisResponse(faceResponse);
	}

    @Override
    public Class<? extends Activity> getResponseNotificationActivity() {
        return GoToNewestHisFaceResponse.class;
    }
}
