/*
 * Face status whose local image file is named after its id, carrying a flag for new responses.
 */
package com.draletia.bean;

import com.draletia.util.DraletiaConstants;

public class FaceStatus extends FaceViewable {
	private static final long serialVersionUID = 305895166899744636L;
	public boolean hasNewResponses;

	/**
	 * For example, id 42 gives "42" followed by FILE_EXT_IMAGE.
	 */
	@Override
	public String getImageFileName() {
		return getId() + DraletiaConstants.FILE_EXT_IMAGE;
	}

	public boolean isHasNewResponses() {
		return hasNewResponses;
	}

	public void setHasNewResponses(boolean hasNewResponses) {
		this.hasNewResponses = hasNewResponses;
	}
}
