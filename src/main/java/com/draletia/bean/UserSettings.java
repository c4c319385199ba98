/*
 * Serializable holder for user preferences: linked-account tokens and enabled flags, public face
 * visibility, the widget's face type and email notification switches.
 */
package com.draletia.bean;

import java.io.Serializable;

/**
 * Object for storing user settings
 */
public class UserSettings implements Serializable {
	/**
	 * Tokens stay null until set, and nothing here ties them to the enabled flags.
	 */
	private String facebookToken;
	private String twitterToken;
	private String twitterTokenSecret;

	/**
	 * Both linked accounts start disabled.
	 */
	private boolean isTwitterEnabled = false;
	private boolean isFacebookEnabled = false;
	
	/**
	 * By default public faces are shown and the widget uses public faces.
	 */
	private boolean publicFacesVisible = true;

	private FaceType widgetFaceType = FaceType.PUBLIC;
	
	/**
	 * Email notifications start on for both face responses and friend requests.
	 */
	private boolean emailFaceResponses = true;
	private boolean emailFriendRequests = true;

	/**
	 * The widget's face choice has only these two values.
	 */
	public static enum FaceType {
		PUBLIC,
		PRIVATE
	}

	/**
	 * Getters and setters read and write the fields directly, with no checks or side effects.
	 */
	public boolean isFacebookEnabled() {
		return isFacebookEnabled;
	}

	public void setFacebookEnabled(boolean facebookEnabled) {
		isFacebookEnabled = facebookEnabled;
	}

	public String getFacebookToken() {
		return facebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}

	public String getTwitterTokenSecret() {
		return twitterTokenSecret;
	}

	public void setTwitterTokenSecret(String twitterTokenSecret) {
		this.twitterTokenSecret = twitterTokenSecret;
	}

	public String getTwitterToken() {
		return twitterToken;
	}

	public void setTwitterToken(String twitterToken) {
		this.twitterToken = twitterToken;
	}

	public boolean isTwitterEnabled() {
		return isTwitterEnabled;
	}

	public void setTwitterEnabled(boolean twitterEnabled) {
		isTwitterEnabled = twitterEnabled;
	}

	public boolean isPublicFacesVisible() {
		return publicFacesVisible;
	}

	public void setPublicFacesVisible(boolean publicFacesVisible) {
		this.publicFacesVisible = publicFacesVisible;
	}

	/**
	 * @return the widgetFaceType
	 */
	public FaceType getWidgetFaceType() {
		return widgetFaceType;
	}

	/**
	 * @param widgetFaceType the widgetFaceType to set
	 */
	public void setWidgetFaceType(FaceType widgetFaceType) {
		this.widgetFaceType = widgetFaceType;
	}

	public boolean isEmailFaceResponses() {
		return emailFaceResponses;
	}

	public void setEmailFaceResponses(boolean emailFaceResponses) {
		this.emailFaceResponses = emailFaceResponses;
	}

	public boolean isEmailFriendRequests() {
		return emailFriendRequests;
	}

	public void setEmailFriendRequests(boolean emailFriendRequests) {
		this.emailFriendRequests = emailFriendRequests;
	}
}
