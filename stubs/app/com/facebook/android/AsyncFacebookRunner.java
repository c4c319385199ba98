/*
 * Stand-in (stubs/) for the Facebook service's asynchronous runner: the app only creates one.
 */
package com.facebook.android;

public class AsyncFacebookRunner {

	/**
	 * Ignores the Facebook object, which the SDK's runner keeps for its requests.
	 */
	public AsyncFacebookRunner(Facebook facebook) {
	}
}
