/*
 * Holds the data streams for one connection, built from a socket or from raw streams, and tracks
 * whether it is still open so the stream getters return null after close. The socket constructor
 * turns on TCP no-delay and wraps output in a buffer, so callers must flush. Enabling TLS swaps
 * the socket and both streams for ones from the shared secure socket factory, and this may happen
 * only once per connection. A separate flag lets callers mark that a lost connection should not be
 * reported as a disconnect to the API.
 */
package com.galtetix.ea.accessserver.common;

import com.galtetix.common.comms.v50.Comms;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class TCPConnection {
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * Each constructor sets this true and only close sets it false; it gates the stream getters
	 * and setTimeout.
	 */
	private boolean socketOpened = false;
	private boolean connectionlostDontSendDisconnectToAPI = false;
	private boolean tlsEnabled = false;
	/**
	 * Keeps the socket given at construction even after a TLS upgrade replaces socket; null for
	 * the stream-only constructors.
	 */
	private final Socket originalSocket;

	/** 
	 * Wraps the given streams only; no socket is attached to this connection.
	*/
	public TCPConnection(InputStream pin, OutputStream pout) throws IOException {
		originalSocket = null;
		out = new DataOutputStream(new BufferedOutputStream(pout));
		in = new DataInputStream(pin);
		socketOpened = true;
	}

	public TCPConnection (Socket socket) throws Exception {
		originalSocket = socket;
		socket.setTcpNoDelay(true);
		recreateSocketStreams(socket);
		socketOpened = true;
	}
	
	/**
	 * Output is buffered, so writes reach the socket only on flush or close; a TLS upgrade calls
	 * this again and the previous stream objects are simply replaced.
	 */
	private void recreateSocketStreams(Socket socket) throws IOException {
		this.socket = socket;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = new DataInputStream(socket.getInputStream());
	}
	
	public TCPConnection (DataInputStream in, DataOutputStream out) {
		originalSocket = null;
		this.out = out;
		this.in = in;
		socketOpened = true;
	}
	
	public Socket getSocket() {
		return socket;
	}

	public DataInputStream getInputStream() {
		return (socketOpened)? in : null;
	}
	
	public DataOutputStream getOutputStream() {
		return (socketOpened)? out : null;
	}
	
	/**
	 * Returns false for stream-only connections, whose socket is null, and after close.
	 */
	public boolean setTimeout(int milliseconds) {
		if (!socketOpened || socket == null) {
			return false;
		}
		try {			
			socket.setSoTimeout(milliseconds);
		} catch (SocketException e) {
			Log.write("Exception in TCPClient->setTimeout", e);
			return false;
		}		
		return true;
	}

	public boolean isSocketOpen (){
		return socketOpened;
	}

	public void close() throws Exception {
		socketOpened = false;
		if (socket != null) {
			// Sends buffered output, then half-closes so the peer sees end of stream before the
			// full close. An exception here skips the stream cleanup below.
			if (out != null) {
				out.flush();
			}
			socket.shutdownOutput();
			socket.close();
		}
		
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {}
			in = null;
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {}
			out = null;
		}
	}

	public void flagDontSendConnectionLostDisconnectToAPI (boolean dontSend){
	  connectionlostDontSendDisconnectToAPI = dontSend;
	}
	
	public boolean doNotSendConnectionLostDisconnectToAPI() {
		return connectionlostDontSendDisconnectToAPI;
	}

	/**
	 * Needs the socket set by the socket constructor; the AssertionError is thrown explicitly, so
	 * it fires even with assertions disabled, and client and server upgrades share one flag, so
	 * only one can succeed.
	 */
	public void enableClientTls() throws Exception {
		if (tlsEnabled) throw(new AssertionError("TLS is already enabled."));
		Socket encryptedSocket = Comms.getSecureSocketFactory().encryptClientSocket(socket);
		recreateSocketStreams(encryptedSocket);
		tlsEnabled = true;
	}
	
	public void enableServerTls() throws Exception {
		if (tlsEnabled) throw(new AssertionError("TLS is already enabled."));
		Socket encryptedSocket = Comms.getSecureSocketFactory().encryptServerSocket(socket);
		recreateSocketStreams(encryptedSocket);
		tlsEnabled = true;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}
	
	
}
