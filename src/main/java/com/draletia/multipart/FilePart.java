/*
 * Sends a file as one multipart part. The constructor wraps the file in a PartSource that reports
 * its length and name and opens a new input stream on each call. getExtraHeaders adds the filename
 * and a binary content type, and sendData copies the bytes in 4096-byte chunks.
 */
package com.draletia.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file part of a multi-part post
 */
public class FilePart extends Part {
	private final PartSource mSource;

	public FilePart(String name, final File file) {
		super(name);
		mSource = new PartSource() {
			public long getLength() {
				return file.length();
			}

			public String getFileName() {
				return file.getName();
			}

			public InputStream createInputStream() throws IOException {
				// A new stream on each call, so the body can be written again when the entity is
				// repeated.
				return new FileInputStream(file);
			}
		};
	}

	@Override
	protected String getExtraHeaders() {
		return "; filename=\"" + mSource.getFileName() + "\"\r\nContent-Type: binary/octet-stream";
	}

	@Override
	protected void sendData(OutputStream out) throws IOException {
		InputStream in = mSource.createInputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at the end of the stream, and this loop also stops on a 0 read.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Closes the stream even when a write throws.
			in.close();
		}
	}
}
