/*
 * Writes one part of a multipart body in a fixed order: the dashed boundary line, a
 * Content-Disposition header with the part's name, the subclass's extra headers, a blank line, the
 * subclass's data, then CRLF.
 */
package com.draletia.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A named part of a multi-part post
 */
public abstract class Part {
	private static final byte[] CRLF = "\r\n".getBytes();

	private final String mName;

	protected Part(String name) {
		mName = name;
	}

	/**
	 * @return the headers that follow Content-Disposition, each ending in CRLF
	 */
	protected abstract String getExtraHeaders();

	/**
	 * Writes the content of this part.
	 */
	protected abstract void sendData(OutputStream out) throws IOException;

	/**
	 * Writes this part, its boundary line included.
	 */
	public void send(OutputStream out, String boundary) throws IOException {
		// Extra headers run straight on from the name's closing quote, so they must start with ";
		// …" or CRLF; the "\r\n\r\n" after them ends the last header and adds the blank line.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + mName + "\""
				+ getExtraHeaders() + "\r\n\r\n").getBytes("UTF-8"));
		sendData(out);
		// Ends the data so that the next boundary line, or the closing one, starts on its own
		// line.
		out.write(CRLF);
	}
}
