/*
 * Replacement for the maker's outside library class com.galtetix.common.util.Encryptor,
 * written from the way the access server calls it: a deterministic, reversible encryption of
 * strings into ASCII text, used for user names on the wire and for stored passwords.
 */
package com.galtetix.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {

	/** Level of the old scheme; objects stored without a level read back as 0. */
	public static final short EA_ENCRYPTION = 0;
	/** Level of this scheme. */
	public static final short DES_ENCRYPTION = 1;

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"ea.access.server".getBytes(StandardCharsets.US_ASCII), "AES");
	// A fixed nonce keeps the output deterministic: equal texts give equal cipher texts.
	private static final byte[] NONCE = "ea.encryptor".getBytes(StandardCharsets.US_ASCII);

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, KEY, new GCMParameterSpec(128, NONCE));
		return cipher;
	}

	/** Encrypts the text and encodes it in Base64; null and "" are returned as they are. */
	public static String encryptAndEncode(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reverses {@link #encryptAndEncode}; text that is not its output is refused. */
	public static String decodeAndDecrypt(String text) throws EncryptedDataException {
		if (text == null || text.isEmpty()) {
			return text;
		}
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
			return new String(data, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | ProviderException | GeneralSecurityException e) {
			throw new EncryptedDataException("Not an encrypted text", e);
		}
	}

	/** Compares the plain texts of two encrypted texts; a text that can't be decrypted is compared as it is. */
	public static boolean decryptedAndDecodedStringsEqual(String first, String second) {
		try {
			String a = decodeAndDecrypt(first);
			String b = decodeAndDecrypt(second);
			return a == null ? b == null : a.equals(b);
		} catch (EncryptedDataException e) {
			return first == null ? second == null : first.equals(second);
		}
	}
}
