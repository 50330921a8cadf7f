/*
 * Tests of the access server's agent jobs, run against the real server (as a process) and the
 * stand-in for the replication agent (an outside server, not rebuilt here).
 */
package com.galtetix.ea.agentstub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessserver.ServerProcess;
import com.galtetix.ea.accessserver.ServerProcess.Body;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.AgentRec;
import com.galtetix.ea.messaging.MsgHeader;
import com.galtetix.ea.messaging.RetLoginRec2Extended;
import com.galtetix.ea.messaging.RetStatus;

/** The access server's agent jobs against the real server and the agent stand-in. */
class AgentJobsTest {

	static ServerProcess server;
	static AgentStub agent;
	static int agentPort;
	static ServerSocket held; // an agent that leaves requests unanswered

	@BeforeAll
	static void start() throws Exception {
		server = new ServerProcess("-Dconnection.timeout=1");
		agentPort = ServerProcess.freePort();
		agent = AgentStub.start(new AgentSettings("port=" + agentPort, "role=source", "platform=Linux",
				"dbType=ORACLE", "version=11", "dbUser=repl", "dbPassword=dbpw12", "format=3"));
		held = new ServerSocket(0);
		assertEquals(0, server.createUser("admin", "TS System Administrator", "secret12"));
		assertEquals(0, server.createUser("mon", "TS Monitor", "secret12"));
		try (Client c = server.client()) {
			c.login(19, "admin", "secret12");
			createAgent(c, "SRC", agentPort);
			createAgent(c, "DOWN", ServerProcess.freePort());
			createAgent(c, "HELD", held.getLocalPort());
			for (String[] g : new String[][] { { "admin", "SRC" }, { "admin", "DOWN" }, { "admin", "HELD" }, { "mon", "SRC" } }) {
				grant(c, g[0], g[1]);
			}
		}
	}

	/** 910: the user's access to the agent, with the database login repl/dbpw12. */
	static void grant(Client c, String user, String agent) throws Exception {
		assertEquals(0, c.status(910, Encryptor.encryptAndEncode(user), agent, "salesdb", Encryptor.encryptAndEncode("repl"),
				Encryptor.encryptAndEncode("dbpw12"), (byte) 0, (byte) 1, (byte) 1, (byte) 1).m_Status);
	}

	@AfterAll
	static void stop() throws Exception {
		agent.close();
		held.close();
		server.close();
	}

	static void createAgent(Client c, String name, int port) throws Exception {
		Body b = new Body();
		b.out.writeUTF(name);
		b.out.writeUTF("agent " + name);
		b.out.write(new byte[] { 0, 0 }); // type, protocol
		b.out.writeUTF("127.0.0.1");
		b.out.writeInt(port);
		b.out.writeByte(0); // database type
		b.out.writeUTF("1");
		b.out.writeByte(1); // target
		for (int i = 0; i < 3; i++) {
			b.out.writeUTF("");
		}
		b.out.writeByte(0);
		c.send(0, 905, b.bytes());
		assertEquals(0, new RetStatus(c.reply()).m_Status);
	}

	/** Logs in with 19, or with 15 and 17, and returns the user's agents (18). */
	static AgentRec[] login(Client c, String user, boolean with17) throws Exception {
		assertEquals(0, new RetStatus(c.login(with17 ? 15 : 19, user, "secret12")).m_Status);
		if (with17) {
			Body b = new Body();
			b.out.writeUTF(Encryptor.encryptAndEncode(user));
			b.out.writeUTF(Encryptor.encryptAndEncode("secret12"));
			assertEquals(0, request(c, 0, 17, b.bytes()).m_Status);
			assertEquals(110300, c.header.msgType);
		}
		return new RetLoginRec2Extended(c.login(18, user, "secret12")).items;
	}

	static AgentRec find(AgentRec[] agents, String name) {
		for (AgentRec a : agents) {
			if (a.agentName.equals(name)) {
				return a;
			}
		}
		throw new AssertionError(name);
	}

	/** 1004 as a client sends it, with the second level of encryption. */
	static byte[] connectDb(String user, String password) throws Exception {
		Body b = new Body();
		b.out.writeUTF(user.isEmpty() ? "" : Encryptor.encryptAndEncode(user));
		b.out.writeUTF(password.isEmpty() ? "" : Encryptor.encryptAndEncode(password));
		b.out.writeUTF("salesdb");
		b.out.writeByte(0);
		b.out.writeUTF("");
		b.out.writeInt(0);
		b.out.writeInt(Encryptor.DES_ENCRYPTION);
		b.out.writeUTF("localhost");
		return b.bytes();
	}

	static RetStatus request(Client c, int agentId, int type, byte[] body) throws Exception {
		c.send(agentId, type, body);
		return new RetStatus(c.reply());
	}

	@Test
	void pingAgent() throws Exception {
		try (Client c = server.client()) {
			Body b = new Body();
			b.out.writeUTF("127.0.0.1");
			b.out.writeInt(agentPort);
			c.send(0, 920, b.bytes());
			DataInputStream r = c.reply();
			assertEquals(-920, c.header.msgType);
			assertEquals(0, new RetStatus(r).m_Status);
			assertEquals(8, r.readByte()); // Linux
			assertEquals(1, r.readByte()); // ORACLE
			assertEquals("11", r.readUTF());
			assertEquals(0, r.readByte()); // source

			b = new Body();
			b.out.writeUTF("127.0.0.1");
			b.out.writeInt(ServerProcess.freePort());
			c.send(0, 920, b.bytes());
			RetStatus down = new RetStatus(c.reply());
			assertEquals(1, down.m_Status);
			assertTrue(down.getInfo().contains("firewall"), down.getInfo()); // the reason the ping found
		}
	}

	@Test
	void agentSession() throws Exception {
		try (Client c = server.client(); Client other = server.client(); Client unsolicited = server.client()) {
			int id = find(login(c, "admin", false), "SRC").agentID;
			// another session of the same user listens on its unsolicited channel
			Body b = new Body();
			b.out.writeUTF(ServerProcess.properties(other.login(15, "admin", "secret12")).get("ClientSessionId"));
			unsolicited.send(0, 21, b.bytes());
			assertEquals(0, unsolicited.reply().readInt());

			c.send(id, 1001, new byte[] { 0, 0, 0, 3 });
			assertEquals(3, c.reply().readInt());
			assertEquals(-1001, c.header.msgType);
			// the stored agent took the stand-in's version tag
			AgentRec rec = find(new RetLoginRec2Extended(c.login(18, "admin", "secret12")).items, "SRC");
			assertEquals("Linux/ORACLE/11/0", rec.platform + "/" + rec.databaseTypeName + "/" + rec.version + "/" + rec.sourceOrTarget);
			// a second open is answered by the server
			c.send(id, 1001, new byte[] { 0, 0, 0, 3 });
			assertEquals(3, c.reply().readInt());

			assertEquals(0, request(c, id, 1004, connectDb("", "")).m_Status); // stored credentials
			assertEquals(-1004, c.header.msgType);
			RetStatus relayed = request(c, id, 2016, new byte[] { 7 });
			assertEquals(-2016, c.header.msgType);
			assertEquals(2, relayed.m_Status);
			assertEquals(0, request(c, id, 1003, new byte[0]).m_Status);

			// a reply to a broadcast id goes to the other session as -5011
			request(c, id, 2025, new byte[] { 1, 2, 3 });
			assertEquals(-2025, c.header.msgType);
			DataInputStream r = unsolicited.reply();
			assertEquals(-5011, unsolicited.header.msgType);
			new RetStatus(r);
			r.readLong();
			assertEquals(1, r.readInt());
			assertEquals("admin SRC -2025", r.readUTF() + " " + r.readUTF() + " " + r.readInt());
			byte[] body = new byte[r.readInt()];
			r.readFully(body);
			assertArrayEquals(new byte[] { 1, 2, 3 }, body);

			assertEquals(0, request(c, id, 1005, new byte[0]).m_Status);
			assertEquals(-1005, c.header.msgType);
			c.send(id, 1002, new byte[0]);
			c.send(id, 1002, new byte[0]);
			RetStatus closed = request(c, id, 2016, new byte[0]);
			assertEquals(1, c.header.msgType);
			assertEquals(-24, closed.m_Status);
		}
	}

	@Test
	void agentErrors() throws Exception {
		try (Client c = server.client(); Client mon = server.client()) {
			AgentRec[] agents = login(c, "admin", false);
			int src = find(agents, "SRC").agentID;
			assertEquals(1, request(c, find(agents, "DOWN").agentID, 1001, new byte[] { 0, 0, 0, 3 }).m_Status);
			assertEquals(1, c.header.msgType);

			c.send(src, 1001, new byte[] { 0, 0, 0, 3 });
			c.reply();
			RetStatus wrong = request(c, src, 1004, connectDb("repl", "wrong1"));
			assertEquals(-1004, c.header.msgType);
			assertEquals(1, wrong.m_Status);
			assertEquals(-24, request(c, src, 2016, new byte[0]).m_Status); // the server closed it
			assertEquals(1, request(c, src, 1016, new byte[] { -1, -1, -1, -1 }).m_Status); // a bad group
			assertEquals(-24, request(c, src, 2016, new byte[0]).m_Status); // one reply only

			// no access to the agent, then a message the role forbids
			int monSrc = find(login(mon, "mon", true), "SRC").agentID;
			assertEquals(1, request(mon, find(agents, "HELD").agentID, 1001, new byte[0]).m_Status);
			assertEquals(1, mon.header.msgType);
			assertEquals(-21, request(mon, monSrc, 2002, new byte[0]).m_Status);
		}
	}

	@Test
	void readTimeout() throws Exception {
		try (Client c = server.client()) {
			AgentRec rec = find(login(c, "admin", false), "HELD");
			c.send(rec.agentID, 1001, new byte[] { 0, 0, 0, 2 });
			try (Socket a = held.accept()) {
				DataInputStream in = new DataInputStream(a.getInputStream());
				DataOutputStream out = new DataOutputStream(a.getOutputStream());
				assertEquals(1001, new MsgHeader(in).msgType);
				in.readInt();
				assertEquals(-15, new RetStatus(c.reply()).m_Status);
				assertEquals(1, c.header.msgType);
				// the agent answers the open and the version request late; 7000 waits for it
				new MsgHeader(0, -1001, 4).sendMsgHeader(out);
				out.writeInt(2);
				Body tag = new Body();
				new RetStatus(0, "").sendMsg(tag.out);
				tag.out.writeUTF("Linux.ORACLE.T.12");
				new MsgHeader(0, -1013, tag.bytes().length).sendMsgHeader(out);
				out.write(tag.bytes());
				c.send(rec.agentID, 7000, new byte[0]);
				assertEquals(2, c.reply().readInt());
				assertEquals(-1001, c.header.msgType);
				assertEquals(1013, new MsgHeader(in).msgType);

				// agent options: a longer live timeout
				Body b = new Body();
				b.out.writeInt(1);
				b.out.writeUTF("HELD");
				b.out.writeInt(3000);
				b.out.writeInt(500);
				b.out.writeByte(1);
				assertEquals(-12, request(c, 0, 47, b.bytes()).m_Status);
				long t = System.currentTimeMillis();
				assertEquals(-15, request(c, rec.agentID, 2016, new byte[0]).m_Status);
				assertTrue(System.currentTimeMillis() - t > 2500);
				// 7001 gives up: the agent's socket is closed
				c.send(rec.agentID, 7001, new byte[0]);
				assertEquals(2016, new MsgHeader(in).msgType);
				assertEquals(-1, in.read());
			}
			c.send(rec.agentID, 1001, new byte[] { 0, 0, 0, 2 });
			try (Socket a = held.accept()) {
				assertEquals(-15, new RetStatus(c.reply()).m_Status);
				// 7002 drops the agent connection
				c.send(0, 7002, new byte[] { (byte) (rec.agentID >> 24), (byte) (rec.agentID >> 16), (byte) (rec.agentID >> 8), (byte) rec.agentID });
				DataInputStream in = new DataInputStream(a.getInputStream());
				assertEquals(1001, new MsgHeader(in).msgType);
				in.readInt();
				assertEquals(-1, in.read());
			}
		}
	}
}
