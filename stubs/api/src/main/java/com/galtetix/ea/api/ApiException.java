// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

/**
 * An operation failed; the message tells why.
 */
public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}
}
