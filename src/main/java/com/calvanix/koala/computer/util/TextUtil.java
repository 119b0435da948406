package com.calvanix.koala.computer.util;

public class TextUtil {

	/**
	 * Plain text holds no markup tags and no control characters other than line breaks and tabs.
	 */
	public static boolean isPlainText(String text) {
		if (text.matches("(?s).*<\\s*/?\\s*[A-Za-z!][^>]*>.*")) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
				return false;
			}
		}
		return true;
	}
}
