/*
 * Converts strings to and from a Base64 variant in which '+' becomes '-' and '=' becomes '_',
 * while '/' is left unchanged.
 */
package com.calvanix.koala.computer.util;

import android.util.Base64;

public class Base64Ex {
	
	public static String encode(String ss) {
		// For example "a" encodes to YQ== and comes back as YQ__; the bytes use the platform
		// default charset, as does decode.
		return Base64.encodeToString(ss.getBytes(), Base64.NO_WRAP).replace('+', '-').replace('=', '_');
	}
	
	public static String decode(String ss) {
		String s = ss.replace('-', '+').replace('_', '=');
		return new String(Base64.decode(s, Base64.DEFAULT));
	}

}
