/*
 * Gets an OAuth request token for the given callback URL in the background behind a progress
 * dialog, then starts the adapter's authorization activity with that token. A failure in either
 * step ends with one error toast.
 */
package com.draletia.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.draletia.R;
import com.draletia.adapter.OAuthAdapter;

public class PrepareOAuthTask extends AsyncTask<Void, Void, Boolean> {

    private Activity mCtx;
    private OAuthAdapter mSocialNetwork;
    private String mCallbackURL;
    private String mRequestToken;
    private int mDialogKey;
    
    public PrepareOAuthTask(OAuthAdapter oauthAdapter, Activity ctx, String callbackURL, int dialogKey) {
        mCtx = ctx;
        mSocialNetwork = oauthAdapter;
        mCallbackURL = callbackURL;
        mDialogKey = dialogKey;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCtx.showDialog(mDialogKey);
    }
    
    
    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The token is kept in a field written on the background thread and read in
            // onPostExecute, which AsyncTask runs after doInBackground completes.
            mRequestToken = mSocialNetwork.generateRequestToken(mCallbackURL);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Error occurred retrieving OAuth adapter", e);
            return false;
        }
        
        return true;
    }
    
    
    @Override
    protected void onPostExecute(Boolean success) {  
        super.onPostExecute(success);
        // The dialog is removed before the authorization activity starts, whatever the outcome.
        mCtx.removeDialog(mDialogKey);

        if (success) {
            try {
                mSocialNetwork.startAuthActivity(mCtx, mRequestToken);
                // Returning here skips the error toast, which is reached only when the token
                // request or the activity start failed.
                return;
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Error occurred starting OAuth activity", e);
            }
        }
        
        Toast.makeText(mCtx, R.string.enable_oauth_error, Toast.LENGTH_LONG).show();
    }
}
