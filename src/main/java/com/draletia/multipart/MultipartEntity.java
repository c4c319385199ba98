/*
 * Builds a multipart/form-data body through Apache HttpClient's entity API. A random UUID serves
 * as the boundary and goes into the content type header. Each part writes its own boundary line,
 * headers and data, and writeTo then adds the closing boundary. getContent renders the whole body
 * into memory by running writeTo into a byte buffer.
 */
package com.draletia.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpParams;

/**
 * A multipart/form-data request body made of the given parts
 */
public class MultipartEntity extends AbstractHttpEntity {
	private final Part[] mParts;
	private final String mBoundary = UUID.randomUUID().toString();

	public MultipartEntity(Part[] parts, HttpParams params) {
		mParts = parts;
		setContentType("multipart/form-data; boundary=" + mBoundary);
	}

	public boolean isRepeatable() {
		// Repeatable because writeTo rebuilds the body from the parts on every call.
		return true;
	}

	public long getContentLength() {
		// -1 tells the client that the length is not known in advance.
		return -1;
	}

	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Part part : mParts) {
			part.send(out, mBoundary);
		}
		// The closing delimiter is the boundary with two trailing dashes.
		out.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
		out.flush();
	}

	public boolean isStreaming() {
		return false;
	}
}
