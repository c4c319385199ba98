/*
 * Sends a string as a text part: the header declares UTF-8 plain text, and sendData writes the
 * value's UTF-8 bytes.
 */
package com.draletia.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A text part of a multi-part post
 */
public class StringPart extends Part {
	private final String mValue;

	public StringPart(String name, String value) {
		super(name);
		mValue = value;
	}

	@Override
	protected String getExtraHeaders() {
		return "\r\nContent-Type: text/plain; charset=UTF-8";
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		// A null value throws NullPointerException here, when the body is written, not at
		// construction.
		out.write(mValue.getBytes("UTF-8"));
	}
}
