package com.galtetix.ea.online;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password of a compiled script with a key made from the script's check sum. The text
 * is one parameter token (letters, digits, '-' and '_'); it decrypts only with the same check sum.
 */
public class EncryptionScheme
{
	private static final int IV_LENGTH = 12;

	private static SecretKeySpec key(long checkSum) throws GeneralSecurityException
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(checkSum).array());
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String encrypt(String text, long checkSum) throws GeneralSecurityException
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(checkSum), new GCMParameterSpec(128, iv));
		byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + data.length);
		System.arraycopy(data, 0, out, IV_LENGTH, data.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	/**
	 * @throws GeneralSecurityException if the text was not encrypted with this check sum.
	 */
	public String decrypt(String text, long checkSum) throws GeneralSecurityException
	{
		byte[] in;
		try
		{
			in = Base64.getUrlDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			throw new GeneralSecurityException("'" + text + "' is not an encrypted password.");
		}
		if (in.length <= IV_LENGTH)
		{
			throw new GeneralSecurityException("'" + text + "' is not an encrypted password.");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(checkSum), new GCMParameterSpec(128, in, 0, IV_LENGTH));
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
