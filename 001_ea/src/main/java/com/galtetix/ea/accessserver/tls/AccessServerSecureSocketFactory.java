package com.galtetix.ea.accessserver.tls;

import com.galtetix.common.comms.v50.SecureSocketFactory;
import com.galtetix.common.util.SecureSocketInformation;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implementation of the SSL socket factory that is responsible for
 * encrypting/decrypting all traffic across the socket.
 */
public class AccessServerSecureSocketFactory implements SecureSocketFactory {

	// The socket factory that will be used to create all the SSL sockets
	private final SSLSocketFactory secureSocketFactory;

	/**
	 * Constructor for the factory
	 * 
	 * @param secureSocketContext The SSL context for the connection
	 */
	public AccessServerSecureSocketFactory(final AccessServerSecureSocketContext secureSocketContext) {
		// The factory is taken once, so every socket it wraps shares the key and trust managers of
		// this context.
		secureSocketFactory = secureSocketContext.getSecurityContext().getSocketFactory();
	}

	@Override
	public Socket encryptClientSocket(Socket unencryptedSocket) throws IOException {

		// Create the SSL socket on top of the unencrypted socket
		SSLSocket encryptedSocket = createSecureSocket(unencryptedSocket, true);

		// Ensure that the socket is in client mode and perform the TLS handshake
		encryptedSocket.setUseClientMode(true);
		// Blocks until the handshake completes. A failure surfaces as an IOException before the
		// socket is returned.
		encryptedSocket.startHandshake();

		return encryptedSocket;
	}

	@Override
	public Socket encryptServerSocket(Socket unencryptedSocket) throws IOException {

		// Create the SSL socket on top of the unencrypted socket
		SSLSocket encryptedSocket = createSecureSocket(unencryptedSocket, false);

		// Ensure that the socket is in server mode and perform the TLS handshake
		encryptedSocket.setUseClientMode(false);
		// The server side does not ask the peer for a certificate, so clients need no key store of
		// their own.
		encryptedSocket.setNeedClientAuth(false);
		encryptedSocket.startHandshake();

		return encryptedSocket;
	}

	// Creates the SSL socket layered over the given unencrypted socket
	private SSLSocket createSecureSocket(final Socket unencryptedSocket, boolean useClientMode) throws IOException {

		// getHostName may do a reverse DNS lookup. getInetAddress returns null on an unconnected
		// socket, so the socket passed in must already be connected.
		String host = unencryptedSocket.getInetAddress().getHostName();
		int port = unencryptedSocket.getPort();
		// autoClose is true, so closing the returned SSL socket also closes the wrapped socket.
		SSLSocket encryptedSocket = (SSLSocket) secureSocketFactory.
				createSocket(unencryptedSocket, host, port, true);

		// Set the enabled protocols and cipher suites for the connection
		SecureSocketInformation secureSocketInformation = new SecureSocketInformation();
		// These settings override the context defaults. An entry the provider does not support
		// makes these setters throw IllegalArgumentException.
		encryptedSocket.setEnabledProtocols(secureSocketInformation.getSupportedProtocols());
		encryptedSocket.setEnabledCipherSuites(secureSocketInformation.getSupportedCipherSuites());

		return encryptedSocket;
	}

}
