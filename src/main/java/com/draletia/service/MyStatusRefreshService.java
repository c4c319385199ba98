/*
 * Refreshes the face statuses of one target user, reusing the parsing and notification flow of
 * StatusRefreshService and overriding only its hooks. The target comes from the intent, or else
 * from the stored my-status user id. A target of 0 yields an empty document instead of a server
 * call. Data is cleared from and written to the my-status tables.
 */
package com.draletia.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draletia.R;
import com.draletia.activity.GoToNewestMyFaceResponse;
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

public class MyStatusRefreshService extends StatusRefreshService {

	public static final String ACTION_REFRESH_STRING = "com.draletia.action.ACTION_REFRESH_MY_STATUSES";

	public MyStatusRefreshService() {
		super("MyStatusRefreshService", ACTION_REFRESH_STRING);
	}

	@Override
	public Element retrieveServerXml(Context ctx, Intent intent) {
		Element docEle;
		try {
			// The "targetId" extra takes priority, and the stored my-status user id is the
			// fallback. getLongExtra returns a primitive, so the value is never null.
			Long targetUserId = determineTargetUserId(intent);

			if (targetUserId == 0) {
				/**
				 * If we don't have a targetUserId, we can create a fake XML doc
				 * to pass into our parsing method below
				 */
				docEle = DraletiaServer.createEmptyDocument();
			} else {
				List<Part> additionalParts = new ArrayList<Part>(1);
				additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_TARGETID, targetUserId.toString()));
				docEle = DraletiaServer.getServerXML(ctx, ctx.getString(R.string.get_target_user_faces_url), additionalParts);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred generating empty XML on My Status refresh");
			docEle = null;
		}

		return docEle;
	}

	private Long determineTargetUserId(Intent intent) {
		return intent.getLongExtra("targetId", mDbAdapter.fetchMyStatusUserId());
	}

	@Override
	public void deleteExistingStatusData() {
		mDbAdapter.deleteAllMyStatuses();
		mDbAdapter.deleteAllMyFaceResponses();
	}

	@Override
	public void persistFaceStatus(DraletiaDbAdapter adapter, FaceStatus status) {
		adapter.createMyStatus(status);
	}

	@Override
	public void persistFaceResponse(DraletiaDbAdapter adapter, String statusId, FaceResponse response) {
		// The response is stored exactly as it was built; the statusId argument is not passed on
		// to the adapter.
		adapter.createMyResponse(response);
	}

	@Override
	public Class<? extends Activity> getResponseNotificationActivity() {
		return GoToNewestMyFaceResponse.class;
	}
}
