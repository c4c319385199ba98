/*
 * Removes a friend, identified by the user id of a given face, on the server in the background and
 * then from the local database. A progress dialog spans the request; on success the caller is told
 * to refresh and is either closed when it is a FaceContextDialog or asked to reload when it is a
 * RefreshableActivity, while a failure only shows a toast.
 */
package com.draletia.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.activity.BaseActivity;
import com.draletia.activity.FaceContextDialog;
import com.draletia.activity.RefreshableActivity;
import com.draletia.adapter.DraletiaDbAdapter;
import com.draletia.bean.FaceViewable;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Task which deletes a friend on the server and in the local database.
 *
 */
public class DeleteFriendTask extends AsyncTask<Void, Void, Boolean> {

    private Activity mCtx;
    private FaceViewable mFace;
    private DraletiaDbAdapter mDbAdapter;
    
    public DeleteFriendTask(Activity activity, FaceViewable face) {
        mCtx = activity;
        mFace = face; 
        mDbAdapter = DraletiaDbAdapter.getInstance(mCtx);
    }

    @Override
    protected void onPreExecute() {
        // dialog id for the "deleting friend" progress dialog
        mCtx.showDialog(BaseActivity.DIALOG_DELETING_FRIEND);
        super.onPreExecute();
    }
    
    @Override
    protected Boolean doInBackground(Void... arg0) {
        List<Part> additionalParts = new ArrayList<Part>(1);
        // The friend is identified by the face's user id, not by the face's own id.
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_FRIENDID, mFace.getUserId()));
        
        return DraletiaServer.getServerResponse(mCtx, mCtx.getString(R.string.delete_friend_url), additionalParts);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mCtx.dismissDialog(BaseActivity.DIALOG_DELETING_FRIEND);
        
        if (success) {
            // Local removal follows the server's success, so a failed request leaves the friend
            // stored.
            mDbAdapter.deleteFriend(mFace.getUserId());
            // result code telling the caller that the face was removed
            mCtx.setResult(RefreshableActivity.REQUEST_CODE_GLOBAL_REFRESH);
            
            // The FaceContextDialog check comes first, so such an activity is closed even if it is
            // also a RefreshableActivity; an activity of neither type only gets the result code.
            if (mCtx instanceof FaceContextDialog) {
                mCtx.finish();
            } else if (mCtx instanceof RefreshableActivity) {
                ((RefreshableActivity) mCtx).onBackgroundRefreshComplete();
            }
        } else {
            Toast.makeText(mCtx, R.string.deleting_friend_error_toast, Toast.LENGTH_LONG).show();
        }
        
        super.onPostExecute(success);
    }
    
}
