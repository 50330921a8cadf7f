/*
 * Writes a TLS configuration under a fresh root, starts the server and asks for TLS with message
 * 23. It then wraps the same connected socket in a client TLS socket and logs in over it. A second
 * run on that root adds a private key store path to a missing file. The server then answers 23
 * with a refusal, logs the error and keeps serving plain TCP.
 */
package com.galtetix.ea.accessserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetStatus;

/** A client asks for TLS with 23 and goes on over TLS; a bad key store path is logged and TLS stays off. */
class TlsTest {

	@Test
	void negotiatesTlsWithClient() throws Exception {
		File root = Files.createTempDirectory("as").toFile();
		File store = ServerProcess.tls(root);
		try (ServerProcess server = new ServerProcess(root, ServerProcess.freePort()); Client plain = server.client()) {
			assertEquals(0, server.createUser("admin", "TS System Administrator", "secret12"));
			// The byte 1 asks the server to switch this connection to TLS.
			DataInputStream r = plain.call(23, (byte) 1);
			// The reply type is the negated request type; the int 0 and byte 1 mean TLS was
			// accepted.
			assertEquals("-23 0 1", plain.header.msgType + " " + r.readInt() + " " + r.readByte());
			// Protocol bytes now go through the TLS layer over the same socket.
			try (Client c = new Client(clientTls(plain.socket, store))) {
				assertEquals(0, new RetStatus(c.login(19, "admin", "secret12")).m_Status);
				assertEquals(110300, c.header.msgType);
			}
		}
		// The key store already exists, so keytool is not run again; only the properties file is
		// rewritten, with one more line.
		ServerProcess.tls(root, "privateKeyStorePath=" + new File(root, "missing.jks"));
		try (ServerProcess server = new ServerProcess(root, ServerProcess.freePort()); Client c = server.client()) {
			DataInputStream r = c.call(23, (byte) 1);
			// Byte 0: TLS is refused, and the connection stays plain.
			assertEquals("0 0", r.readInt() + " " + r.readByte());
			assertTrue(ServerProcess.log(root).contains("Invalid TLS configuration."));
			// The admin created in the first run is still on this root, so a plain login succeeds.
			assertEquals(0, new RetStatus(c.login(19, "admin", "secret12")).m_Status);
		}
	}

	/** The client side of TLS over a connected socket, trusting the certificates of the key store. */
	static Socket clientTls(Socket plain, File store) throws Exception {
		// Trusts the server's self-signed certificate from the same store; key managers are null,
		// so the client presents no certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(store, "changeit".toCharArray()));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// With autoClose true, closing the TLS socket also closes the plain one.
		return context.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
	}
}
