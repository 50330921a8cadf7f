/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it. Its framing is its own: each message is an int length and
 * the message body.
 */
package com.galtetix.common.comms.v50;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/** A link to a peer; its reader thread, named after the link with ":CO", lives while the link is up. */
public class Connection {

	private final Socket socket;
	private final DataOutputStream out;
	private volatile boolean closed;

	Connection(Socket socket, String linkName, final BlockingQueue<Message> queue) throws IOException {
		this.socket = socket;
		this.out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(CommsThreadGroup.getThreadGroup(), linkName + ":CO") {
			@Override
			public void run() {
				try {
					while (true) {
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						queue.add(new Message(Connection.this, body));
					}
				} catch (IOException e) {
					if (!closed) {
						queue.add(Comms.LINK_LOST);
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Makes a message with the given body to be sent on this link. */
	public Message createControlMessage(byte[] body, boolean copy) {
		return new Message(this, copy ? body.clone() : body);
	}

	synchronized void write(byte[] body) throws ConnectionException {
		if (closed) {
			throw new ConnectionException("Link disconnected", ConnectionException.LINK_DISCONNECTED);
		}
		try {
			out.writeInt(body.length);
			out.write(body);
			out.flush();
		} catch (IOException e) {
			throw new ConnectionException("Link lost: " + e.getMessage(), ConnectionException.LINK_LOST);
		}
	}

	void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
