/*
 * Holds the fields shared by every face the screens show: ids, the poster's name and gender, image
 * and audio URLs, caption, creation date, post type and a public-responses flag, all as plain
 * getters and setters. Each subclass supplies getImageFileName, declared through Fileable, to name
 * the file its image is kept under. The type string doubles as the public/private switch, and
 * isPublic and setPublic read and write it through the two post-type constants.
 */
package com.draletia.bean;

import com.draletia.util.DraletiaConstants;

/**
 * Base of every face that the screens pass around: statuses, responses, messages, friends and
 * friend requests.
 */
public abstract class FaceViewable implements Fileable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String userId;
	private String firstName;
	private String lastName;
	private String gender;
	private String imageURL;
	private String dateCreated;
	private String audioURL;
	private String caption;
	private String type;
	private boolean publicResponses;
	private String quickURL;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getAudioURL() {
		return audioURL;
	}

	public void setAudioURL(String audioURL) {
		this.audioURL = audioURL;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isPublicResponses() {
		return publicResponses;
	}

	public void setPublicResponses(boolean publicResponses) {
		this.publicResponses = publicResponses;
	}

	public String getQuickURL() {
		return quickURL;
	}

	public void setQuickURL(String quickURL) {
		this.quickURL = quickURL;
	}

	public boolean isPublic() {
		// The constant comes first, so a null type gives false instead of throwing.
		return DraletiaConstants.POST_VALUE_POST_TYPE_PUBLIC.equals(type);
	}

	public void setPublic(boolean isPublic) {
		// Overwrites type outright, so any other value stored there is lost.
		type = isPublic ? DraletiaConstants.POST_VALUE_POST_TYPE_PUBLIC : DraletiaConstants.POST_VALUE_POST_TYPE_PRIVATE;
	}

	public String getHimOrHer() {
		// Only the exact lowercase "m" picks "him"; null, empty or any other gender gives "her".
		return "m".equals(gender) ? "him" : "her";
	}

	public boolean isPrivateMessage() {
		// Decided by runtime class alone: any FaceMessage counts, whatever its type field holds.
		return this instanceof FaceMessage;
	}
}
