/*
 * Adds to a FaceStatus a read flag and the recipient's first and last name, kept as plain fields.
 * FaceViewable.isPrivateMessage tells this subtype apart by its class alone, not by any field.
 */
package com.draletia.bean;

/**
 * A face sent privately to one friend.
 */
public class FaceMessage extends FaceStatus {
	private static final long serialVersionUID = 1L;
	private boolean isRead;
	private String recipientFirstName;
	private String recipientLastName;

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getRecipientFirstName() {
		return recipientFirstName;
	}

	public void setRecipientFirstName(String recipientFirstName) {
		this.recipientFirstName = recipientFirstName;
	}

	public String getRecipientLastName() {
		return recipientLastName;
	}

	public void setRecipientLastName(String recipientLastName) {
		this.recipientLastName = recipientLastName;
	}
}
