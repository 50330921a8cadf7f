/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it.
 */
package com.galtetix.common.comms.v50;

import java.io.IOException;
import java.net.Socket;

/** Wraps connected sockets in TLS. */
public interface SecureSocketFactory {

	Socket encryptClientSocket(Socket socket) throws IOException;

	Socket encryptServerSocket(Socket socket) throws IOException;
}
