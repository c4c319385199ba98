/*
 * Wraps the Facebook SDK behind one shared instance. authorizeUser opens the SDK login with the
 * app's permission list. The listener reports the outcome by opening the caller's callback URL,
 * with the access token as an extra on success and without it on cancel. Login errors only log and
 * show a toast, so no callback is opened in that case.
 */
package com.draletia.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.draletia.R;

public class FacebookAdapter {

	public static final String CALLBACK_URL_EDIT_PROFILE = "draletia://facebook";
	public static final String CALLBACK_URL_POST_FACE = "draletia://facebook-post-face";
	public static final String EXTRA_ACCESS_TOKEN = "token";

	private static FacebookAdapter sAdapter;

	private static final String CLIENT_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS = new String[] { "publish_stream",
			"offline_access" };

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	private FacebookAdapter() {
		mFacebook = new Facebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	}

	/**
	 * Created lazily on the first call and reused afterwards, so every caller shares the same
	 * Facebook session and runner.
	 */
	public static FacebookAdapter getInstance() {
		if (sAdapter == null) {
			sAdapter = new FacebookAdapter();
		}
		return sAdapter;
	}

	public void authorizeUser(Context ctx, String callbackURL) {
		mFacebook.authorize(ctx, CLIENT_ID, PERMISSIONS,
				new LoginDialogListener(ctx, callbackURL));
	}

	/**
	 * Holds the context and callback URL of one authorizeUser call; each call creates its own
	 * listener.
	 */
	private class LoginDialogListener implements Facebook.DialogListener {

		private Context mCtx;
		private String mCallbackURL;

		public LoginDialogListener(Context ctx, String callbackURL) {
			this.mCtx = ctx;
			this.mCallbackURL = callbackURL;
		}

		@Override
		public void onComplete(Bundle values) {
			String token = mFacebook.getAccessToken();

			// open the callback URL with the access token
			Intent callbackIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(this.mCallbackURL));
			callbackIntent.putExtra(EXTRA_ACCESS_TOKEN, token);
			// Only this app may take the token.
			callbackIntent.setPackage(this.mCtx.getPackageName());
			this.mCtx.startActivity(callbackIntent);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e("FacebookAdapter", "Error occurred on login!", e);
			Toast.makeText(
					this.mCtx,
					this.mCtx.getString(R.string.enable_facebook_error),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(DialogError e) {
			Log.e("FacebookAdapter", "Error occurred on login!", e);
			Toast.makeText(
					this.mCtx,
					this.mCtx.getString(R.string.enable_facebook_error),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			// open the callback URL without an access token
			Intent callbackIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(this.mCallbackURL));
			// The fresh intent never held the token, so this callback arrives without
			// EXTRA_ACCESS_TOKEN, unlike the one from onComplete.
			callbackIntent.removeExtra(EXTRA_ACCESS_TOKEN);
			this.mCtx.startActivity(callbackIntent);
		}
	}

}
