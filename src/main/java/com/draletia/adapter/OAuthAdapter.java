package com.draletia.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.draletia.activity.WebViewActivity;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base OAuth Adapter
 */
public abstract class OAuthAdapter {

	/**
	 * Field initializers below call these during base-class construction, before any subclass
	 * field is set, so implementations must not depend on their own instance fields.
	 */
	public abstract String getConsumerKey();

	public abstract String getConsumerSecret();

	public abstract String getRequestTokenURL();

	public abstract String getAccessTokenURL();

	public abstract String getAuthorizeURL();

	/**
	 * Declared once on the base class, so every subclass shares this single slot.
	 */
	protected static OAuthAdapter sAdapter;

	/**
	 * OAuth authorized and request tokens
	 */
	protected String token;
	protected String tokenSecret;

	protected HttpClient client = new DefaultHttpClient();
	/**
	 * Built once per adapter from the subclass's key, secret and endpoint URLs; the consumer also
	 * ends up holding the access token.
	 */
	protected CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
			getConsumerKey(), getConsumerSecret());
	protected CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(
			getRequestTokenURL(), getAccessTokenURL(), getAuthorizeURL());

	/**
	 * Launch a new Activity to handle user authentication/authorization
	 * 
	 * @param ctx
	 * @param requestToken
	 * @throws Exception
	 */
	public void startAuthActivity(Context ctx, String requestToken)
			throws Exception {
		// Authorize using a URL
		Intent intent = new Intent(ctx, WebViewActivity.class);
		// The request token URL is carried as the intent action, not as the intent data.
		intent.setAction(Uri.parse(requestToken).toString());

		// Open the view to begin authorization
		ctx.startActivity(intent);
	}

	/**
	 * @return OAuth authorized token
	 */
	public String getToken() {
		// Stays null until handleOnAuthResume succeeds, so calling this before authorization
		// throws.
		if (this.token != null) {
			return this.token;
		} else {
			throw new IllegalStateException(
					"Adapter not authorized; tokens not available!");
		}
	}

	/**
	 * @return OAuth authorized token secret
	 */
	public String getTokenSecret() {
		if (this.tokenSecret != null) {
			return this.tokenSecret;
		} else {
			throw new IllegalStateException(
					"Adapter not authorized; tokens not available!");
		}
	}

	/**
	 * Generate the <b>request</b> token to initialize authorization
	 * 
	 * @param url
	 *            to redirect for authorization
	 * @return request token
	 */
	public String generateRequestToken(String url) {
		String requestToken;

		try {
			// The callback URL is passed to the provider here. Any failure is logged and rethrown
			// unchecked, so callers get no null token.
			requestToken = provider.retrieveRequestToken(this.consumer, url);
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "Error retrieving OAuth request token", ex);
			throw new RuntimeException(ex);
		}

		return requestToken;
	}

	/**
	 * Handle the activity finishing, process access tokens
	 * 
	 * @param intent
	 * @return true if auth succeeded, false if auth denied
	 * @throws Exception
	 */
	public boolean handleOnAuthResume(Intent intent) throws Exception {
		boolean authSuccess = true;
		// The callback URI arrives as the intent data; a null here means the intent did not come
		// from the auth callback.
		Uri callbackUri = intent.getData();

		if (callbackUri != null) {
			// Auth denial handled by callback
			String verifier = callbackUri.getQueryParameter("oauth_verifier");

			// Retrieve access token using the OAuth verifier passed back from
			// the auth page
			try {
				// A missing oauth_verifier parameter is passed on as null. Only a denial is turned
				// into false; other exceptions propagate to the caller.
				provider.retrieveAccessToken(consumer, verifier);

				// Set the token and token secret
				token = consumer.getToken();
				tokenSecret = consumer.getTokenSecret();
			} catch (OAuthNotAuthorizedException ex) {
				// Auth denied by user
				Log.d("OAuthAdapter", "Authorization denied or failed!", ex);

				// Fail silently; Caller should notify user
				authSuccess = false;
			}
		} else {
			// Should never happen since auth only happens in the context of
			// authentication
			throw new IllegalStateException(
					"Token not available from auth callback!");
		}

		return authSuccess;
	}
}
