package com.draletia.bean;

public class FaceStatus extends FaceViewable {
	private static final long serialVersionUID = 305895166899744636L;
	public boolean hasNewResponses;

	@Override
	public String getImageFileName() {
		// The local file name is the status id, for example "42.jpg".
		return getId() + ".jpg";
	}

	public boolean isHasNewResponses() {
		return hasNewResponses;
	}

	public void setHasNewResponses(boolean hasNewResponses) {
		this.hasNewResponses = hasNewResponses;
	}
}
