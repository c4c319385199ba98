/*
 * Stand-in (stubs/) for the Facebook service's dialog error type, named by the sign-in listener.
 */
package com.facebook.android;

public class DialogError extends Exception {
}
