/*
 * Holds a face posted in reply, linked to the status it answers by statusId and statusUserId, with
 * an isNew flag. Its image file name is built from the response prefix, the face id and the image
 * extension.
 */
package com.draletia.bean;

import com.draletia.util.DraletiaConstants;

/**
 * A face posted in answer to a status or a message.
 */
public class FaceResponse extends FaceViewable {
	private static final long serialVersionUID = 1L;
	private String statusId;
	private String statusUserId;
	private boolean isNew;

	@Override
	public String getImageFileName() {
		// For example, id 42 gives FACE_RESPONSE_PREFIX + "42" + FILE_EXT_IMAGE; a null id puts
		// the text "null" into the name.
		return DraletiaConstants.FACE_RESPONSE_PREFIX + getId() + DraletiaConstants.FILE_EXT_IMAGE;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getStatusUserId() {
		return statusUserId;
	}

	public void setStatusUserId(String statusUserId) {
		this.statusUserId = statusUserId;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
