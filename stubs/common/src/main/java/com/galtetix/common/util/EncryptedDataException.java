/*
 * Replacement for the maker's outside library class com.galtetix.common.util.EncryptedDataException,
 * written from the way the access server calls it.
 */
package com.galtetix.common.util;

/**
 * Thrown when a text cannot be decoded and decrypted by {@link Encryptor}.
 */
public class EncryptedDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptedDataException(String message) {
		super(message);
	}

	public EncryptedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
