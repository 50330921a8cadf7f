/*
 * Tests of the access server's monitoring job, run against the real server (as a process)
 * and the stand-in for the replication agent (an outside server, not rebuilt here).
 */
package com.galtetix.ea.agentstub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess;
import com.galtetix.ea.accessserver.ServerProcess.Body;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;

/** Monitoring: 4001-4009 through the monitor link to the agent stand-in, heartbeats, a lost link. */
class MonitorJobsTest {

	static ServerProcess server;
	static AgentSettings settings;
	static AgentStub agent;

	@BeforeAll
	static void start() throws Exception {
		server = new ServerProcess("-Dconnection.timeout=5", "-Ddm.maximumNumberOfReconnects=1", "monitorHeartBeat:5000");
		int port = ServerProcess.freePort();
		settings = new AgentSettings("port=" + port, "role=source", "dbUser=repl", "dbPassword=dbpw12",
				"subscriptions=SALES:Mirror,HR,FIN");
		agent = AgentStub.start(settings);
		assertEquals(0, server.createUser("admin", "TS System Administrator", "secret12"));
		try (Client c = server.client()) {
			c.login(19, "admin", "secret12");
			AgentJobsTest.createAgent(c, "SRC", port);
			AgentJobsTest.grant(c, "admin", "SRC");
		}
	}

	@AfterAll
	static void stop() throws Exception {
		agent.close();
		server.close();
	}

	/** A session of admin with its unsolicited channel, connected to the database of SRC (1001, 1004). */
	static class Session implements AutoCloseable {
		final Client c = server.client();
		final Client u = server.client();
		final int id;

		Session() throws Exception {
			Body b = new Body();
			b.out.writeUTF(ServerProcess.properties(c.login(19, "admin", "secret12")).get("ClientSessionId"));
			u.send(0, 21, b.bytes());
			assertEquals(0, u.reply().readInt());
			id = AgentJobsTest.find(new RetLoginRec2Extended(c.login(18, "admin", "secret12")).items, "SRC").agentID;
			c.send(id, 1001, new byte[] { 0, 0, 0, 3 });
			assertEquals(3, c.reply().readInt());
			assertEquals(0, AgentJobsTest.request(c, id, 1004, AgentJobsTest.connectDb("", "")).m_Status);
		}

		/** Sends a monitor request; its body is written by the caller into b. */
		void send(int type, Body b) throws Exception {
			c.send(id, type, b.bytes());
		}

		/** Reads the next unsolicited message, checks its type and status and skips to its own fields. */
		DataInputStream next(int type, int status) throws Exception {
			DataInputStream r = u.reply();
			assertEquals(type, u.header.msgType);
			RetStatus rs = new RetStatus(r);
			assertEquals(status, rs.m_Status, rs.getInfo());
			if (status == 0) {
				assertEquals("127.0.0.1", r.readUTF());
				r.readInt();
			}
			return r;
		}

		@Override
		public void close() throws Exception {
			c.close();
			u.close();
		}
	}

	/** The fields of a -5008 body: zero-terminated two-byte characters. */
	static String fields(DataInputStream r) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int n = r.readInt(); n > 0; n -= 2) {
			char c = r.readChar();
			s.append(c == 0 ? ' ' : c);
		}
		return s.toString().trim();
	}

	@Test
	void performance() throws Exception {
		try (Session s = new Session()) {
			s.send(4001, Body.of("SALES", "P"));
			DataInputStream r = s.next(-5001, 0);
			assertTrue(r.readBoolean());
			assertEquals("SALES Mirror OK", r.readUTF() + " " + r.readUTF() + " " + r.readUTF());
			r = s.next(-5005, 0);
			assertEquals("P SALES 0 0", r.readUTF() + " " + r.readUTF() + " " + r.readInt() + " " + r.readInt());

			s.send(4001, Body.of("SALES", "S")); // a target's view: the latency of the log
			r = s.next(-5002, 0);
			assertTrue(r.readBoolean());
			assertEquals("SALES", r.readUTF());
			assertFalse(r.readBoolean());
			assertEquals(1, r.readInt());
			assertEquals("oracle.log", r.readUTF());
			long latency = r.readLong();
			assertTrue(latency >= 0 && latency < 60000, "latency " + latency);
			assertTrue(Math.abs(r.readLong() - System.currentTimeMillis()) < 60000);
			s.next(-5005, 0);

			s.send(4001, Body.of("NONE", "P"));
			r = s.next(-5001, 0);
			r.readBoolean();
			assertEquals("NONE Unknown Not found", r.readUTF() + " " + r.readUTF() + " " + r.readUTF());
		}
	}

	@Test
	void snapshotsAndHeartbeats() throws Exception {
		try (Session s = new Session()) {
			s.send(4002, Body.of("HR", "P", "oracle.log"));
			DataInputStream r = s.next(-5003, 0);
			assertEquals("P HR oracle.log 5", r.readUTF() + " " + r.readUTF() + " " + r.readUTF() + " " + r.readInt());
			assertEquals("requests=1", r.readUTF() + "=" + r.readUTF());

			Thread.sleep(5500); // one heartbeat
			s.send(4003, Body.of("HR", "P"));
			r = s.next(-5004, 0);
			assertEquals("P HR 6", r.readUTF() + " " + r.readUTF() + " " + r.readInt());
			StringBuilder debug = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				debug.append(r.readUTF()).append('=').append(r.readUTF()).append(' ');
			}
			assertTrue(debug.toString().contains("heartbeats=1 "), debug.toString());

			s.send(4004, Body.of("HR", "P", (byte) 1, (byte) 1, (byte) 1)); // no reply; the counts start again
			s.send(4002, Body.of("HR", "P", "oracle.log"));
			r = s.next(-5003, 0);
			r.readUTF();
			r.readUTF();
			r.readUTF();
			r.readInt();
			assertEquals("requests=1", r.readUTF() + "=" + r.readUTF());
		}
	}

	@Test
	void messaging() throws Exception {
		try (Session s = new Session()) {
			s.send(4007, Body.of((byte) 1, "FIN", (byte) 1, 1, "HR", "EMP")); // statistics on for HR.EMP
			DataInputStream r = s.next(-5008, 0);
			assertEquals(-1, r.readInt());
			assertEquals(58008, r.readInt());
			assertEquals("1", fields(r));

			s.send(4005, Body.of(7, (byte) 1, (byte) 1, "FIN", "HR", "EMP", 2, 1, 9, 0L, 0L, 1));
			r = s.next(-5008, 0);
			assertEquals(7, r.readInt());
			assertEquals(58004, r.readInt());
			assertEquals("1 2 2 9 -1 -1", fields(r)); // requests so far; 9 is unknown: a warning

			s.send(4005, Body.of(8, (byte) 1, (byte) 1, "FIN", "HR", "DEPT", 0, 0L, 0L, 1));
			s.next(-5008, 1); // an error: statistics are off for HR.DEPT

			s.send(4006, Body.of(9, (byte) 1, "FIN"));
			r = s.next(-5008, 0);
			assertEquals(9, r.readInt());
			assertEquals(58006, r.readInt());
			assertEquals("FIN Idle Error", fields(r));

			s.send(4008, Body.of((byte) 1, (byte) 1, "FIN", "HR", "EMP", 1, 1));
			r = s.next(-5008, 0);
			r.readInt();
			assertEquals(58010, r.readInt());
			assertEquals("1 5 5", fields(r));

			s.send(4009, Body.of("1"));
			r = s.next(-5008, 0);
			r.readInt();
			assertEquals(58012, r.readInt());
			assertEquals("1", fields(r));
		}
	}

	@Test
	void lostLink() throws Exception {
		try (Session s = new Session()) {
			MonitorState state = MonitorState.of(settings);
			int sessions = state.sessions();
			state.endLinks();
			// the server reconnects once (dm.maximumNumberOfReconnects=1): connect and authenticate again
			for (int i = 0; state.sessions() < sessions + 2; i++) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
			Thread.sleep(300);
			s.send(4001, Body.of("SALES", "P"));
			s.next(-5001, 0);
			s.next(-5005, 0);

			state.endLinks(); // no reconnect left
			DataInputStream r = s.next(-5006, 0);
			assertEquals(1, r.readInt()); // the agent's connection
			String text = r.readUTF();
			assertTrue(text.endsWith("and 1 reconnect attempts."), text);
		}
	}
}
