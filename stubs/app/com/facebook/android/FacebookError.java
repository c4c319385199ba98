/*
 * Stand-in (stubs/) for the Facebook service's error type, named by the sign-in listener.
 */
package com.facebook.android;

/**
 * Only a no-argument constructor, while the SDK's FacebookError takes a message.
 */
public class FacebookError extends RuntimeException {
}
