/*
 * Wraps the socket factory of a TLS SSLContext whose only trust manager is LDAPX509TrustManager,
 * and forwards every SSLSocketFactory method to it unchanged. The static getDefault is the way in:
 * JNDI's LDAP provider obtains a custom socket factory by calling a static getDefault on the class
 * named to it. The private constructor leaves getDefault as the only way to build one from
 * outside.
 */
package com.galtetix.ea.accessserver.persistency.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory for the LDAP connection, used when self-signed server certificates are
 * allowed: its sockets trust the server through LDAPX509TrustManager.
 */
public class LDAPSSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;

	private LDAPSSLSocketFactory() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; a null SecureRandom leaves the
		// choice of random source to the provider.
		context.init(null, new TrustManager[] { new LDAPX509TrustManager() }, null);
		factory = context.getSocketFactory();
	}

	/**
	 * Builds a new context on each call; the checked GeneralSecurityException becomes
	 * IllegalStateException because the signature declares none.
	 */
	public static SSLSocketFactory getDefault() {
		try {
			return new LDAPSSLSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot create the LDAP SSL socket factory", e);
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
