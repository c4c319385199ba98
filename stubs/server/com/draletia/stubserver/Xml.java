/*
 * Stand-in for the app's server, which can't be had: a small working replacement written from the
 * app's callers. This file builds the XML replies: one
 * document, elements only, no whitespace or text between them, attribute values escaped.
 */
package com.draletia.stubserver;

import java.util.ArrayDeque;
import java.util.Deque;

final class Xml {
	private final StringBuilder mOut = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	private final Deque<String> mOpen = new ArrayDeque<String>();
	private boolean mTagOpen;

	Xml start(String name) {
		closeTag();
		mOut.append('<').append(name);
		mOpen.push(name);
		mTagOpen = true;
		return this;
	}

	Xml attr(String name, Object value) {
		mOut.append(' ').append(name).append("=\"").append(escape(value == null ? "" : value.toString())).append('"');
		return this;
	}

	Xml end() {
		String name = mOpen.pop();
		if (mTagOpen) {
			mOut.append("/>");
			mTagOpen = false;
		} else {
			mOut.append("</").append(name).append('>');
		}
		return this;
	}

	@Override
	public String toString() {
		while (!mOpen.isEmpty()) {
			end();
		}
		return mOut.toString();
	}

	private void closeTag() {
		if (mTagOpen) {
			mOut.append('>');
			mTagOpen = false;
		}
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			case '\t': b.append("&#9;"); break;
			case '\n': b.append("&#10;"); break;
			case '\r': b.append("&#13;"); break;
			default:
				// Other control characters are not allowed in XML 1.0 and are dropped.
				if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) {
					b.append(c);
				}
			}
		}
		return b.toString();
	}
}
