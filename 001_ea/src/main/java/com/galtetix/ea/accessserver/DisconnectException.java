/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.galtetix.ea.accessserver;

public class DisconnectException extends Exception {

	public DisconnectException(String string) {
		super(string);
	}
}
