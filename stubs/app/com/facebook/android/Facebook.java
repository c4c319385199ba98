/*
 * Stand-in (stubs/) for the Facebook sign-in service, which is not rebuilt: no sign-in exists
 * here, so authorize reports to the listener's onCancel and there is never an access token.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * Ignores context, app id and permissions, which the SDK uses to start its sign-in.
	 */
	public void authorize(Context ctx, String applicationId, String[] permissions, DialogListener listener) {
		listener.onCancel();
	}

	public String getAccessToken() {
		return null;
	}
}
