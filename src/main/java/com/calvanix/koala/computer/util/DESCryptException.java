/*
 * Checked exception whose three constructors forward to Exception's no-argument, message and cause
 * forms.
 */
package com.calvanix.koala.computer.util;

public class DESCryptException extends Exception {

	public DESCryptException() {
		super();
	}

	public DESCryptException(String msg) {
		super(msg);
	}

	public DESCryptException(Throwable t) {
		super(t);
	}
}
