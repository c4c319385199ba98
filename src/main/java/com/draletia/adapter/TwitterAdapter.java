/*
 * Supplies Twitter's OAuth consumer key, secret and endpoint URLs to OAuthAdapter, behind one
 * shared instance.
 */
package com.draletia.adapter;

public class TwitterAdapter extends OAuthAdapter {
	public static final String POST_FACE_CALLBACK_URL = "draletia://twitt-post-face";
	public static final String EDIT_PROFILE_CALLBACK_URL = "draletia://twitt";

	/**
	 * sAdapter is declared in OAuthAdapter and shared by all its subclasses, so any adapter
	 * already stored there is returned as is.
	 */
	public static OAuthAdapter getInstance() {
		if (sAdapter == null) {
			sAdapter = new TwitterAdapter();
		}

		return sAdapter;
	}

	/**
	 * OAuthAdapter's field initializers call these getters while the object is still being
	 * constructed, so none of them may read instance fields.
	 */
	@Override
	public String getConsumerKey() {
		return "YOUR_TWITTER_CONSUMER_KEY";
	}

	@Override
	public String getConsumerSecret() {
		return "YOUR_TWITTER_CONSUMER_SECRET";
	}

	@Override
	public String getRequestTokenURL() {
		return "https://api.twitter.com/oauth/request_token";
	}

	@Override
	public String getAccessTokenURL() {
		return "https://api.twitter.com/oauth/access_token";
	}

	@Override
	public String getAuthorizeURL() {
		return "https://api.twitter.com/oauth/authorize";
	}
}
