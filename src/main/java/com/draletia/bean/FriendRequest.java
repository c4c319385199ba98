package com.draletia.bean;

import com.draletia.util.DraletiaConstants;

/**
 * FriendRequest is used to represent the sender of a requested
 * friendship.
 */
public class FriendRequest extends FaceViewable {
	
	@Override
	public String getImageFileName() {
		// The "fq_" prefix keeps this file separate from a FaceStatus file with the same id.
		return DraletiaConstants.FRIEND_REQUEST_PREFIX + getId() + DraletiaConstants.FILE_EXT_IMAGE;
	}
}
