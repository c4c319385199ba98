/*
 * Supplies the public-face parts of a status refresh: the server request, how old data is cleared,
 * where each status and response is stored, and which activity a response notification opens. The
 * request posts a limit of PUBLIC_FACE_COUNT to the public faces URL and returns the XML element
 * from DraletiaServer.
 */
package com.draletia.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draletia.R;
import com.draletia.activity.GoToNewestFaceResponse;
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

/**
 * Refreshes all the public faces and face responses asynchronously.
 */
public class PublicStatusRefreshService extends StatusRefreshService {

    public static final String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_PUBLIC_STATUSES";
    /**
     * Sent to the server as the string "10" under the limit parameter.
     */
    private static final int PUBLIC_FACE_COUNT = 10;

    public PublicStatusRefreshService() {
        // Passes the worker name and this class's action string up to the superclass.
        super("PublicStatusRefreshService", ACTION_REFRESH_STRING);
    }

    @Override
    public Element retrieveServerXml(Context ctx, Intent intent) {
        List<Part> additionalParts = new ArrayList<Part>(1);
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_LIMIT, Integer
                .toString(PUBLIC_FACE_COUNT)));
        return DraletiaServer.getServerXML(ctx,
                ctx.getString(R.string.public_faces_url), additionalParts);
    }

    @Override
    public void deleteExistingStatusData() {
        // Removes every stored public status and public response, so the refreshed data takes
        // their place.
        mDbAdapter.deleteAllPublicStatuses();
        mDbAdapter.deleteAllPublicFaceResponses();
    }

    @Override
    public void persistFaceStatus(DraletiaDbAdapter dbAdapter,
            FaceStatus faceStatus) {
        // Writes through the adapter passed in, using the public status table.
        dbAdapter.createPublicStatus(faceStatus);
    }

    @Override
    public void persistFaceResponse(DraletiaDbAdapter dbAdapter,
            String statusId, FaceResponse faceResponse) {
        // Stored with createPublicResponse, which takes only the response.
        dbAdapter.createPublicResponse(faceResponse);
    }

    @Override
    public Class<? extends Activity> getResponseNotificationActivity() {
        // A tap on a response notification opens GoToNewestFaceResponse.
        return GoToNewestFaceResponse.class;
    }
}
