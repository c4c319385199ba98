/*
 * Asks the server in the background to hide another user, showing a progress dialog during the
 * request. Nothing is changed locally; on success the activity gets a global-refresh result and is
 * closed if it is a FaceContextDialog or told to reload if it is a RefreshableActivity, and on
 * failure a toast is shown.
 */
package com.draletia.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.activity.BaseActivity;
import com.draletia.activity.FaceContextDialog;
import com.draletia.activity.RefreshableActivity;
import com.draletia.bean.User;
import com.draletia.multipart.Part;
import com.draletia.multipart.StringPart;
import com.draletia.util.DraletiaConstants;
import com.draletia.util.DraletiaServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Task which hides a user on the server.
 *
 */
public class HideUserTask extends AsyncTask<Void, Void, Boolean> {

    private Activity mCtx;
    private User mUser;
    
    public HideUserTask(Activity activity, User user) {
        mCtx = activity;
        mUser = user; 
    }

    @Override
    protected void onPreExecute() {
        // dialog id for the "hiding user" progress dialog
        mCtx.showDialog(BaseActivity.DIALOG_HIDING_USER);
        super.onPreExecute();
    }
    
    @Override
    protected Boolean doInBackground(Void... arg0) {
        List<Part> additionalParts = new ArrayList<Part>(1);
        // The user to hide is sent as a single multipart field under the other-user id parameter.
        additionalParts.add(new StringPart(DraletiaConstants.POST_PARAM_NAME_OTHER_USERID, mUser.getUserId()));
        
        return DraletiaServer.getServerResponse(mCtx, mCtx.getString(R.string.hide_user_url), additionalParts);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        mCtx.dismissDialog(BaseActivity.DIALOG_HIDING_USER);
        
        if (success) {
            // result code telling the caller that the face was removed
            mCtx.setResult(RefreshableActivity.REQUEST_CODE_GLOBAL_REFRESH);
            
            // The FaceContextDialog check comes first, so such an activity is finished rather than
            // refreshed; any other activity only gets the result code.
            if (mCtx instanceof FaceContextDialog) {
                mCtx.finish();
            } else if (mCtx instanceof RefreshableActivity) {
                ((RefreshableActivity) mCtx).onBackgroundRefreshComplete();
            }
        } else {
            Toast.makeText(mCtx, R.string.hiding_user_error_toast, Toast.LENGTH_LONG).show();
        }
        
        super.onPostExecute(success);
    }
}
