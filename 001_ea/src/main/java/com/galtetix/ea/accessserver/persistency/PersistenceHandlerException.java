/*
 * Checked exception carrying an already localized persistence failure message.
 */
package com.galtetix.ea.accessserver.persistency;

public class PersistenceHandlerException extends Exception {
	public PersistenceHandlerException( String message ) {
		super ( message );
	}
}
