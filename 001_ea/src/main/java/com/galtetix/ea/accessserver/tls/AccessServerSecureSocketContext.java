package com.galtetix.ea.accessserver.tls;

import com.galtetix.common.util.SecureSocketInformation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Responsible for creating the initial SSL context that will be used by
 * <code>AccessServerSecureSocketFactory</code> to create individual SSL sockets
 */
public class AccessServerSecureSocketContext {

	// The SSL context that will be used by the SSL socket factory
	private final SSLContext securityContext;

	/**
	 * Constructor for the class
	 * 
	 * @param properties AccessServerSecureSocketProperties
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyManagementException
	 */
	public AccessServerSecureSocketContext(final AccessServerSecureSocketProperties properties)
			throws UnrecoverableKeyException,
			NoSuchAlgorithmException,
			KeyStoreException,
			CertificateException,
			IOException,
			KeyManagementException {

		// Create the Java key and trust managers that will be used to manage the
		// public/private key pairs
		// and the public keys of other entities we will connect to
		KeyManagerFactory kmf = createKeyManagerFactory(properties.getPrivateKeyStorePath(),
				properties.getPrivateKeyStorePassword().toCharArray(),
				properties.getPrivateKeyStoreType());
		// Both stores are opened before the context is built, so a missing or unreadable file for
		// either aborts construction with the exception from loadKeyStore. With the default empty
		// privateKeyStorePath the key store cannot be opened and FileNotFoundException propagates.
		TrustManagerFactory tmf = createTrustManagerFactory(properties.getTrustStorePath(),
				properties.getTrustStorePassword().toCharArray(),
				properties.getTrustStoreType());

		// Now initialize the SSL context with these key and trust managers
		// and a secure random number generator
		SecureRandom secureRandom = new SecureRandom();
		SecureSocketInformation secureSocketInformation = new SecureSocketInformation();
		// getInstance throws NoSuchAlgorithmException if no installed provider supports the name
		// returned by SecureSocketInformation.
		securityContext = SSLContext.getInstance(secureSocketInformation.getContextName());
		// This must run before the factory calls getSocketFactory, because an uninitialized
		// SSLContext throws IllegalStateException there.
		securityContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), secureRandom);
	}

	/**
	 * Creates a Java Key Manager Factory from the specified input
	 * 
	 * @param keyStorePath     Path to the Java keystore (JKS) file
	 * @param keyStorePassword Password for the keystore
	 * @param keyStoreType     Type of key store
	 * @return KeyManagerFactory
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws IOException
	 * @throws CertificateException
	 */
	private KeyManagerFactory createKeyManagerFactory(final String keyStorePath,
			final char[] keyStorePassword,
			final String keyStoreType)
					throws NoSuchAlgorithmException,
					KeyStoreException,
					UnrecoverableKeyException,
					IOException,
					CertificateException {

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword, keyStoreType);
		// The same password unlocks the store and recovers its private keys. Every key entry must
		// therefore be protected by the store password, or init throws UnrecoverableKeyException.
		kmf.init(keyStore, keyStorePassword);

		return kmf;
	}

	/**
	 * Creates a Java Trust Manager Factory from the specified input
	 * 
	 * @param keyStorePath     Path to the Java keystore (JKS) file
	 * @param keyStorePassword Password for the keystore
	 * @param keyStoreType     Type of key store
	 * @return TrustManagerFactory
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 */
	private TrustManagerFactory createTrustManagerFactory(final String keyStorePath,
			final char[] keyStorePassword,
			final String keyStoreType)
					throws NoSuchAlgorithmException,
					KeyStoreException,
					IOException,
					CertificateException {

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword, keyStoreType);
		// Trust managers need only the certificates, so init takes no password. The password is
		// used only to load the store.
		tmf.init(keyStore);

		return tmf;
	}

	/**
	 * Loads the JKS into a Java key store for access
	 * 
	 * @param keyStorePath     - Path to the key store JKS file
	 * @param keyStorePassword - Password for the keystore
	 * @param keyStoreType     - Type of key store
	 * @return KeyStore
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private KeyStore loadKeyStore(final String keyStorePath,
			final char[] keyStorePassword,
			final String keyStoreType)
					throws KeyStoreException,
					IOException,
					NoSuchAlgorithmException,
					CertificateException {

		// getInstance throws KeyStoreException when the configured type, such as the "JKS"
		// default, has no provider.
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);

		InputStream keyStoreInputStream = null;

		try {
			// If the file cannot be opened the stream stays null, so the finally block skips
			// close.
			keyStoreInputStream = new FileInputStream(keyStorePath);
			keyStore.load(keyStoreInputStream, keyStorePassword);
		}
		finally {
			if (keyStoreInputStream != null) {
				// An exception thrown by close here replaces any exception already thrown by load.
				keyStoreInputStream.close();
			}
		}

		return keyStore;
	}

	/**
	 * Gets the security context set up for the factory
	 * 
	 * @return SSLContext The instantiated security context
	 */
	public SSLContext getSecurityContext() {
		return securityContext;
	}

}
