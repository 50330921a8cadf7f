// Replacement for outside code: the maker's client API, written from its callers in 002_online.
package com.galtetix.ea.api;

/**
 * The agent did the operation but asks the user to accept a consequence of it.
 */
public class NeedUserResponseException extends ApiException {

	public NeedUserResponseException(String message) {
		super(message);
	}
}
