/*
 * Posts a face's id, type and public-responses flag to the update URL while a progress dialog
 * covers the calling activity. onPreExecute shows the dialog on the UI thread. doInBackground
 * builds the three string parts and passes the request to DraletiaServer.getServerResponse.
 * onPostExecute removes the dialog, then either finishes the activity with a refresh result or
 * shows an error toast and leaves it open.
 */
package com.draletia.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.activity.FaceContextDialog;
import com.draletia.activity.RefreshableActivity;
import com.draletia.bean.FaceStatus;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends data to update a face.
 */
public class UpdateFaceTask extends AsyncTask<Void, Void, Boolean> {
    public static final int RESULT_CODE_FACE_DELETED = 4512;

    private FaceStatus mSelectedFace;
    private Activity mCtx;

    public UpdateFaceTask(Activity ctx, FaceStatus face) {
        mSelectedFace = face;
        mCtx = ctx;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPreExecute() {
        // Show progress dialog while updating
        mCtx.showDialog(FaceContextDialog.DIALOG_UPDATING_FACE);
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        List<Part> additionalParts = new ArrayList<Part>(1);

        // Apply info from face as post params
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_STATUSID, mSelectedFace.getId()));
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_TYPE, mSelectedFace.getType()));
        // The flag is sent as the text "true" or "false".
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_ALLOW_PUBLIC_RESPONSES, (mSelectedFace.isPublicResponses() ? "true" : "false")));

        // Get a success response from the server
        return DraletiaServer.getServerResponse(mCtx, mCtx.getString(R.string.update_face_url), additionalParts);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPostExecute(final Boolean success) {
        // Dismiss progress dialog
        mCtx.removeDialog(FaceContextDialog.DIALOG_UPDATING_FACE);

        if (success) {
            // Return to the calling activity
            mCtx.setResult(RefreshableActivity.REQUEST_CODE_GLOBAL_REFRESH);
            mCtx.finish();
        } else {
            Toast.makeText(mCtx, R.string.updating_face_error_toast, Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(success);
    }
}
