/*
 * Stand-in for the replication agent, an outside server that is not rebuilt here: its start.
 * It listens on 127.0.0.1 at the given port and answers each connection of the access server
 * with a TcpAnswerer, or as its monitor link (MonitorLink tells them apart).
 * Usage: AgentStub [settings.properties] [key=value ...], keys in AgentSettings.
 */
package com.galtetix.ea.agentstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AgentStub implements AutoCloseable {

	private final ServerSocket server;

	public static void main(String[] args) throws Exception {
		AgentSettings settings = new AgentSettings(args);
		start(settings);
		System.out.println("agent stand-in " + settings.versionTag() + " (format " + settings.format()
				+ ") listening on 127.0.0.1:" + settings.port());
	}

	public static AgentStub start(AgentSettings settings) throws IOException {
		ReplicationMessages.install(settings);
		return new AgentStub(settings);
	}

	private AgentStub(AgentSettings settings) throws IOException {
		server = new ServerSocket(settings.port(), 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(new MonitorLink(s, settings), "agent-connection");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "agent-accept");
		accept.start();
		Discovery.start(settings);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
