package com.draletia.bean;

/**
 * A friend, shown by the latest face.
 */
public class Friend extends FaceViewable {
	private static final long serialVersionUID = 1L;

	@Override
	public String getImageFileName() {
		return "f_" + getUserId() + ".jpg";
	}
}
