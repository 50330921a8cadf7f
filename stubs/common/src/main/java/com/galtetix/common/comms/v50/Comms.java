/*
 * Replacement for the maker's outside comms library (com.galtetix.common.comms.v50), written from
 * the way the access server calls it. Its framing is its own: each message is an int length and
 * the message body.
 */
package com.galtetix.common.comms.v50;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues of incoming messages, each opened under a tag, and the links that feed them.
 * The TLS settings given by enableTls are kept across stopComms and initComms.
 */
public class Comms {

	static final Message LINK_LOST = new Message(null, null);
	private static final Message QUEUE_CLOSED = new Message(null, null);

	private static final Map<Integer, BlockingQueue<Message>> queues = new ConcurrentHashMap<>();
	private static final Map<Integer, List<Connection>> links = new ConcurrentHashMap<>();
	private static final AtomicInteger nextTag = new AtomicInteger(1);

	private static SecureSocketFactory secureSocketFactory;
	private static SecureSocketMode secureSocketMode = SecureSocketMode.DISABLED;

	/** Starts comms; the settings file is optional and this replacement reads none. */
	public static void initComms(String iniFile) {
	}

	/** Closes every queue and its links. */
	public static void stopComms() {
		for (Integer tag : queues.keySet()) {
			close(tag);
		}
	}

	/** Links watch themselves (their reader notices a lost link), so there is no monitor to reset. */
	public static void resetMonitor() {
	}

	/** Links watch themselves (their reader notices a lost link), so there is no monitor to start. */
	public static void startMonitor() {
	}

	public static synchronized void enableTls(SecureSocketFactory factory, SecureSocketMode mode) {
		secureSocketFactory = factory;
		secureSocketMode = mode;
	}

	public static synchronized boolean isTlsEnabled() {
		return secureSocketFactory != null && secureSocketMode != SecureSocketMode.DISABLED;
	}

	public static synchronized SecureSocketMode getSecureSocketMode() {
		return secureSocketMode;
	}

	public static synchronized SecureSocketFactory getSecureSocketFactory() {
		return secureSocketFactory;
	}

	/** Opens a queue and returns its tag. */
	public static int open(boolean exclusive, String name) {
		int tag = nextTag.getAndIncrement();
		queues.put(tag, new LinkedBlockingQueue<Message>());
		links.put(tag, new CopyOnWriteArrayList<Connection>());
		return tag;
	}

	/** Connects to host:port, from localAddress:localPort when given; messages from the peer go to the queue of tag. */
	public static Connection connect(int tag, String host, int port, String localAddress, int localPort,
			boolean wait, LinkInfo link, Object userData, AppInfo app) throws IOException, ConnectionException {
		BlockingQueue<Message> queue = queues.get(tag);
		if (queue == null) {
			throw new ConnectionException("Queue " + tag + " is not open", ConnectionException.LINK_CLOSED);
		}
		Socket socket = new Socket();
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, localPort));
		}
		socket.connect(new InetSocketAddress(host, port));
		if (getSecureSocketMode() == SecureSocketMode.ALWAYS) {
			socket = getSecureSocketFactory().encryptClientSocket(socket);
		}
		Connection connection = new Connection(socket, link.getName(), queue);
		links.get(tag).add(connection);
		return connection;
	}

	public static void send(Message message, long timeout) throws ConnectionException {
		message.connection.write(message.body);
	}

	/**
	 * Returns the next message of the queue, waiting at most timeout milliseconds (a negative
	 * timeout waits for ever), or null when none came.
	 */
	public static Message readControl(int tag, int timeout) throws ConnectionException, InterruptedException {
		BlockingQueue<Message> queue = queues.get(tag);
		if (queue == null) {
			throw new ConnectionException("Queue " + tag + " is closed", ConnectionException.LINK_CLOSED);
		}
		Message message = timeout < 0 ? queue.take() : queue.poll(timeout, TimeUnit.MILLISECONDS);
		if (message == LINK_LOST) {
			queue.add(LINK_LOST);
			throw new ConnectionException("Link lost", ConnectionException.LINK_LOST);
		}
		if (message == QUEUE_CLOSED) {
			throw new ConnectionException("Queue " + tag + " is closed", ConnectionException.LINK_CLOSED);
		}
		return message;
	}

	public static void disconnect(Connection connection) {
		if (connection != null) {
			connection.close();
			for (List<Connection> list : links.values()) {
				list.remove(connection);
			}
		}
	}

	/** Closes the queue of tag and its links; a reader waiting on it is woken with a ConnectionException. */
	public static void close(int tag) {
		List<Connection> list = links.remove(tag);
		if (list != null) {
			for (Connection connection : list) {
				connection.close();
			}
		}
		BlockingQueue<Message> queue = queues.remove(tag);
		if (queue != null) {
			queue.add(QUEUE_CLOSED);
		}
	}
}
