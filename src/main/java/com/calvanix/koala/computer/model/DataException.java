package com.calvanix.koala.computer.model;

/**
 * Malformed data received from a peer.
 */
public class DataException extends Exception {

	public DataException(String msg) {
		super(msg);
	}
}
