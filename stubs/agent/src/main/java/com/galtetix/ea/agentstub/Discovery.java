/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: its UDP
 * auto-discovery answer, on 127.0.0.1 only. It listens at the setting udpPort, answers the access
 * server's REQUEST_REGISTER (4001) with REGISTER_AGENT (4101) built from its settings, takes the
 * acknowledgement (4301), and sends status updates (4103) to the access server it knows (the one
 * whose 4001 it answered, or the setting accessServer): the setting status (online, offline or
 * remove) when it starts, offline when it stops. Whatever address a message names, it sends only
 * to 127.0.0.1.
 */
package com.galtetix.ea.agentstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.messaging.MsgByteElement;
import com.galtetix.ea.messaging.MsgElement;
import com.galtetix.ea.messaging.UDPConstant;
import com.galtetix.ea.messaging.UDPHeader;
import com.galtetix.ea.messaging.UDPinMessage;
import com.galtetix.ea.messaging.UDPoutMessage;

public class Discovery implements AutoCloseable {

	private final AgentSettings settings;
	private final DatagramSocket socket;
	private final int instance = new Random().nextInt();
	private final long timeStamp = System.currentTimeMillis();
	private int serverPort; // the access server's UDP port, 0 while unknown
	private int asInstance;
	private long asTimeStamp;

	/** Starts the discovery answer if the setting udpPort is given; returns null otherwise. */
	public static Discovery start(AgentSettings settings) throws IOException {
		return settings.get("udpPort", null) == null ? null : new Discovery(settings);
	}

	private Discovery(AgentSettings settings) throws IOException {
		this.settings = settings;
		int status = Arrays.asList("online", "offline", "remove").indexOf(settings.get("status", "online")) + 1;
		if (status == 0) {
			throw new IllegalArgumentException("status is online, offline or remove");
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.get("udpPort", "0"))));
		serverPort = Integer.parseInt(settings.get("accessServer", "0"));
		Thread t = new Thread(this::receive, "agent-discovery");
		t.setDaemon(true);
		t.start();
		Runtime.getRuntime().addShutdownHook(new Thread(this::close));
		System.out.println("agent stand-in: discovery on 127.0.0.1 UDP port " + socket.getLocalPort());
		sendStatus(status);
	}

	private void receive() {
		byte[] buffer = new byte[UDPConstant.MAXIMUM_MESSAGE_SIZE];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				socket.receive(p);
				UDPinMessage in = new UDPinMessage(Arrays.copyOf(buffer, p.getLength()));
				if (in.getHeader() != null) {
					answer(in.getHeader(), in.getInputStream());
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					System.err.println("agent stand-in discovery: " + e);
				}
			}
		}
	}

	private synchronized void answer(UDPHeader h, DataInputStream body) throws Exception {
		switch (h.getMessageID()) {
			case UDPConstant.UDP_REQUEST_REGISTER: // body: the server's host name and UDP port
				body.readUTF();
				serverPort = body.readInt();
				asInstance = h.getASInstance();
				asTimeStamp = h.getASTimeStamp();
				send(UDPConstant.UDP_REGISTER_AGENT, settings.get("description", "agent stand-in"), "127.0.0.1",
						settings.port(), (byte) settings.role(), settings.get("platform", "Linux"),
						settings.get("dbType", "ORACLE"), settings.get("version", "1"), settings.get("database", ""),
						settings.dbUser(), Integer.parseInt(settings.get("enginePort", "0")), settings.get("expiryDate", ""));
				break;
			case UDPConstant.UDP_ACKNOWLEDGEMENT: // body: int status, int acknowledged id, UTF text, int port
				int status = body.readInt();
				int id = body.readInt();
				System.out.println("agent stand-in: access server acknowledged " + id + " (status " + status + ", "
						+ body.readUTF() + ")");
				break;
			default:
				System.err.println("agent stand-in discovery: unknown message " + h.getMessageID());
		}
	}

	/** 4103 to the access server it knows: 1 online, 2 offline, 3 remove. */
	public synchronized void sendStatus(int status) throws IOException {
		if (serverPort > 0) {
			send(UDPConstant.UDP_UPDATE_AGENT_STATUS, "127.0.0.1", settings.port(), status);
		}
	}

	/** Header as UDPHeader reads it, then the body fields, sent to the access server on 127.0.0.1. */
	private void send(int id, Object... fields) throws IOException {
		StringBuilder tags = new StringBuilder("p1 p2 p3 p4 p5 p6 p7 p8 p9 p10");
		for (int i = 0; i < fields.length; i++) {
			tags.append(" b").append(i);
		}
		UDPoutMessage m = new UDPoutMessage(tags.toString());
		m.setParameter("p2", UDPConstant.HEADER_LENGTH);
		m.setParameter("p3", UDPConstant.HEADR_VERSION);
		m.setParameter("p4", id);
		m.setParameter("p5", UDPConstant.REPLICATION_AGENT);
		m.setParameter("p6", asInstance);
		m.setParameter("p7", asTimeStamp);
		m.setParameter("p8", instance);
		m.setParameter("p9", timeStamp);
		MsgElement[] ids = new MsgElement[UDPConstant.ENCRYPTED_ID.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MsgByteElement(UDPConstant.ENCRYPTED_ID[i]);
		}
		m.setParameter("p10", ids);
		for (int i = 0; i < fields.length; i++) {
			Object f = fields[i];
			if (f instanceof String) {
				m.setParameter("b" + i, (String) f);
			} else if (f instanceof Byte) {
				m.setParameter("b" + i, (byte) f);
			} else {
				m.setParameter("b" + i, (int) f);
			}
		}
		m.setParameter("p1", 0);
		m.setParameter("p1", m.getSize());
		try {
			m.sendUDP("127.0.0.1", serverPort);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Stops the answer; the access server it knows is told the agent is offline. */
	@Override
	public void close() {
		synchronized (this) {
			if (socket.isClosed()) {
				return;
			}
			try {
				sendStatus(Agent.OFFLINE);
			} catch (IOException e) {
				System.err.println("agent stand-in discovery: " + e);
			}
			socket.close();
		}
	}
}
