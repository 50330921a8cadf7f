/*
 * Test of the access server's auto-discovery, run against the real server (as a process)
 * and the stand-in for the replication agent. UDP goes to 127.0.0.1 only: the data root's
 * destination.ini names 127.0.0.1 with netmask ffffffff before the server starts.
 */
package com.galtetix.ea.agentstub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessmanager.Agent;
import com.galtetix.ea.accessserver.ServerProcess;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetStatus;

class DiscoveryTest {

	@Test
	void discoveryAndStatus() throws Exception {
		int port = ServerProcess.freePort(), serverPort = ServerProcess.freePort(), udpPort;
		try (DatagramSocket s = new DatagramSocket(0)) {
			udpPort = s.getLocalPort();
		}
		// the stand-in listens first: the server broadcasts once, when it starts
		AgentStub.start(new AgentSettings("port=" + port, "udpPort=" + udpPort, "role=target", "description=sales",
				"platform=Linux", "dbType=ORACLE", "version=11"));
		File root = Files.createTempDirectory("as").toFile();
		new File(root, "data").mkdir();
		Files.writeString(new File(root, "data/destination.ini").toPath(),
				"AutoDiscovery on\nnetwork = 127.0.0.1 netmask = ffffffff port = " + udpPort + "\n");
		try (ServerProcess server = new ServerProcess(root, serverPort, "-Ddm.skipAutoDiscovery=false");
				Client c = server.client()) {
			assertEquals(0, server.createUser("admin", "TS System Administrator", "secret12"));
			c.login(19, "admin", "secret12");
			await(() -> agents(c).readInt() == 1);
			DataInputStream r = agents(c);
			assertEquals(1, r.readInt());
			assertEquals("127.0.0.1@" + port + " sales", r.readUTF() + " " + r.readUTF());
			assertEquals(8, r.readByte()); // Linux
			r.readByte();
			assertEquals("127.0.0.1:" + port, r.readUTF() + ":" + r.readInt());
			assertEquals(1, r.readByte()); // ORACLE
			assertEquals("11", r.readUTF());
			assertEquals(1, r.readByte()); // target
			File stored = new File(root, "data/agents/127.0.0.1@" + port);
			assertEquals(Agent.ONLINE, status(stored));

			// an agent that knows the server reports itself offline when it stops (4103)
			Discovery.start(new AgentSettings("port=" + port, "udpPort=0", "accessServer=" + serverPort)).close();
			await(() -> status(stored) == Agent.OFFLINE);
			// status 3: the agent, used by no one, is deleted
			Discovery.start(new AgentSettings("port=" + port, "udpPort=0", "accessServer=" + serverPort, "status=remove"));
			await(() -> agents(c).readInt() == 0);
			assertTrue(!stored.exists());
		}
	}

	static DataInputStream agents(Client c) throws Exception {
		c.send(0, 913, new byte[0]);
		DataInputStream r = c.reply();
		assertEquals(0, new RetStatus(r).m_Status);
		return r;
	}

	static int status(File stored) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stored))) {
			return ((Agent) in.readObject()).getStatus();
		}
	}

	/** Waits for UDP to take effect; a file caught while rewritten counts as not yet. */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			try {
				if (done.call()) {
					return;
				}
			} catch (java.io.IOException e) {
				// not yet
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
