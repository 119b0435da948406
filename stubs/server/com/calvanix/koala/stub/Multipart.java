/*
 * Part of the stand-in server (see StubServer): reads one named file part of a multipart/form-data
 * request body.
 */
package com.calvanix.koala.stub;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class Multipart {
	String filename;
	byte[] content;

	static Multipart parse(String contentType, byte[] body, String name) throws UnsupportedEncodingException {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes("ISO-8859-1");
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			int next = indexOf(body, boundary, start + boundary.length);
			if (headEnd < 0 || next < 0) {
				return null;
			}
			String head = new String(body, start, headEnd - start, "UTF-8");
			if (head.contains("name=\"" + name + "\"")) {
				Multipart part = new Multipart();
				int f = head.indexOf("filename=\"");
				part.filename = f < 0 ? name : head.substring(f + 10, head.indexOf('"', f + 10));
				part.content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
				return part;
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
