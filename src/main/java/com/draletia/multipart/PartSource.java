package com.draletia.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source for a part of a multi-part post
 */
public interface PartSource {
	/**
	 * @return the length of the data.
	 */
	public abstract long getLength();

	/**
	 * @return the current filename
	 */
	public abstract String getFileName();

	/**
	 * Return a new {@link java.io.InputStream input stream} ready to read the data.
	 * The input stream will be closed by the caller..
	 *
	 * @return a new input stream
	 *
	 * @throws IOException If an IO problem occurs
	 */
	public abstract InputStream createInputStream() throws IOException;
}
