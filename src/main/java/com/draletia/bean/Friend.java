/*
 * A friend tile whose image file name is keyed by user id instead of face id, so each friend maps
 * to one file.
 */
package com.draletia.bean;

import com.draletia.util.DraletiaConstants;

/**
 * A friend, shown by the latest face.
 */
public class Friend extends FaceViewable {
	private static final long serialVersionUID = 1L;

	@Override
	public String getImageFileName() {
		return DraletiaConstants.FRIEND_PREFIX + getUserId() + DraletiaConstants.FILE_EXT_IMAGE;
	}
}
