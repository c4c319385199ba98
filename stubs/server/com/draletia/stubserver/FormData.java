/*
 * Stand-in for the app's server, which can't be had: a small working replacement written from the
 * app's callers. This file reads the multipart/form-data
 * bodies that com.draletia.multipart.MultipartEntity writes: text parts, and file parts (those
 * with a filename), kept byte for byte.
 */
package com.draletia.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FormData {
	static final class Upload {
		final String fileName;
		final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final Map<String, String> mTexts = new HashMap<String, String>();
	private final Map<String, Upload> mFiles = new HashMap<String, Upload>();

	/** The text part's value, or null when it was not sent. */
	String get(String name) {
		return mTexts.get(name);
	}

	/** The text part's value trimmed, or "" when it was not sent. */
	String text(String name) {
		String value = mTexts.get(name);
		return value == null ? "" : value.trim();
	}

	/** The file part, or null when it was not sent or is empty. */
	Upload file(String name) {
		Upload upload = mFiles.get(name);
		return upload == null || upload.bytes.length == 0 ? null : upload;
	}

	static FormData parse(String contentType, byte[] body) {
		FormData form = new FormData();
		Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
		if (m == null || !m.find()) {
			return form;
		}
		String boundary = m.group(2) != null ? m.group(2) : m.group(1);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			// "--" after the boundary ends the body.
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			int headersStart = pos + 2;
			int headersEnd = indexOf(body, headerEnd, headersStart);
			if (headersEnd < 0) {
				break;
			}
			int dataStart = headersEnd + headerEnd.length;
			int dataEnd = indexOf(body, nextDelimiter, dataStart);
			if (dataEnd < 0) {
				break;
			}
			form.addPart(new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8),
					Arrays.copyOfRange(body, dataStart, dataEnd));
			pos = dataEnd + 2;
		}
		return form;
	}

	private void addPart(String headers, byte[] data) {
		String disposition = null;
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				disposition = line;
			}
		}
		if (disposition == null) {
			return;
		}
		Matcher name = NAME.matcher(disposition);
		if (!name.find()) {
			return;
		}
		Matcher fileName = FILENAME.matcher(disposition);
		if (fileName.find()) {
			mFiles.put(name.group(1), new Upload(fileName.group(1), data));
		} else {
			mTexts.put(name.group(1), new String(data, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
