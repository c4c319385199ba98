/*
 * Deletes one face, either a status or a response, on the server in the background and, on
 * success, from the local tables before closing the calling activity with a result code. The
 * concrete type of the FaceViewable picks the server URL, the POST parameter name and which local
 * rows are removed, so the three helper methods must agree on that instanceof test. The progress
 * dialog is shown before the request and removed after it whatever the outcome.
 */
package com.draletia.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.activity.FaceContextDialog;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.FaceViewable;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Task which deletes a face on the server and in the local database.
 *
 */
public class DeleteFaceTask extends AsyncTask<Void, Void, Boolean> {
    
    /**
     * Result code the calling activity receives when the face was deleted.
     */
    public static final int RESULT_CODE_FACE_DELETED = 4512;

    private Activity mCtx;
    private FaceViewable mSelectedFace;
    private DraletiaDbAdapter mDbAdapter;
    
    public DeleteFaceTask(Activity ctx, FaceViewable selectedFace) {
        mSelectedFace = selectedFace;
        mCtx = ctx;
        mDbAdapter = DraletiaDbAdapter.getInstance(ctx);
    }

    @Override
    protected void onPreExecute() {
        // dialog id for the "deleting face" progress dialog
        mCtx.showDialog(FaceContextDialog.DIALOG_DELETING_FACE);
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        
        List<Part> additionalParts = new ArrayList<Part>(1);
        // A single multipart field carries the face's id, named for a status or a response by
        // getDeleteFacePostParam.
        additionalParts.add(new StringPart(getDeleteFacePostParam(mSelectedFace), mSelectedFace.getId()));
        
        return DraletiaServer.getServerResponse(mCtx, getDeleteFaceUrl(mSelectedFace), additionalParts);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mCtx.removeDialog(FaceContextDialog.DIALOG_DELETING_FACE);
        
        if (success) {
            // The result is set before finish so the caller receives it, and local rows are
            // removed only after the server confirmed the delete; on failure nothing local
            // changes.
            mCtx.setResult(RESULT_CODE_FACE_DELETED);
            doFaceDbDelete(mSelectedFace);
            mCtx.finish();
        } else {
            Toast.makeText(mCtx, R.string.deleting_face_error_toast, Toast.LENGTH_LONG).show();
        }
        
        super.onPostExecute(success);
    }
    
    private String getDeleteFaceUrl(FaceViewable faceToDelete) {
        return faceToDelete instanceof FaceStatus ? mCtx.getString(R.string.delete_face_url) :
            mCtx.getString(R.string.delete_response_url);
    }
    
    private String getDeleteFacePostParam(FaceViewable faceToDelete) {
        return faceToDelete instanceof FaceStatus ? DraletiaConstants.POST_PARAM_NAME_STATUSID : DraletiaConstants.POST_PARAM_NAME_RESPONSEID;
    }
    
    private void doFaceDbDelete(FaceViewable faceToDelete) {
        // Any FaceViewable that is not a FaceStatus is treated as a response. The id is removed
        // from all three stored lists for its kind.
        if (faceToDelete instanceof FaceStatus) {
            mDbAdapter.deleteStatus(faceToDelete.getId());
            mDbAdapter.deleteMyStatus(faceToDelete.getId());
            mDbAdapter.deletePublicStatus(faceToDelete.getId());
        } else {
            mDbAdapter.deleteResponse(faceToDelete.getId());
            mDbAdapter.deleteMyResponse(faceToDelete.getId());
            mDbAdapter.deletePublicResponse(faceToDelete.getId());
        }
    }

}
