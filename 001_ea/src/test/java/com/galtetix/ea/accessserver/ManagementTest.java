/*
 * Drives one access server through user, agent and access management messages and checks each
 * reply status. It then starts a second server on the same data root and expects the same summary
 * from lists, which shows the changes were saved to disk. The second test checks an AgentAccess
 * object directly, without a server.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.agent;
import static com.galtetix.ea.accessserver.ServerProcess.enc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.File;

import org.junit.jupiter.api.Test;

import com.galtetix.common.util.Encryptor;
import com.galtetix.ea.accessmanager.AgentAccess;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetStatus;

/** Users, agents, agent access, lists and properties, kept under the data root across a restart. */
class ManagementTest {

	/**
	 * Expected summary after the test's steps: one agent, ag3 at port 2; one user, bob; bob's full
	 * name and role; ag3's host and port; and one access entry, bob to ag3 on db2.
	 */
	static final String LISTS = "1 ag3@127.0.0.1:2 1 bob Bob/TS Administrator 127.0.0.1:2 1 bob:ag3:db2";

	@Test
	void usersAgentsAccessAndListsSurviveRestart() throws Exception {
		File root;
		try (ServerProcess server = new ServerProcess(); Client c = server.client()) {
			root = server.root;
			// A new user gives 0, a duplicate name gives 1, and an unknown role gives 1.
			assertArrayEquals(new int[] { 0, 1, 1 }, new int[] { c.createUser("bob", "TS Operator", "bobpw12"),
					c.createUser("bob", "TS Operator", "bobpw12"), c.createUser("eve", "No Such Role", "evepw12") });
			assertArrayEquals(new int[] { 0, 1 }, new int[] { modify(c, "TS Administrator"), modify(c, "No Such Role") });
			// Bob is still listed at the end, so 903 adds bob2 and leaves bob in place.
			assertEquals(0, c.status(903, enc("bob"), enc("bob2")).m_Status);
			assertEquals(1, c.status(904, 2, enc("bob2"), enc("ghost")).m_Status); // ghost is reported, bob2 goes

			// The statuses show that creating ag1 twice fails, changing ag1 to port 2 works, and
			// changing an unknown agent fails; after 907, ag2 exists, since the 910 on ag2 below
			// succeeds.
			assertArrayEquals(new int[] { 0, 1, 0, 1, 0 }, new int[] { c.status(905, agent("ag1", 1)).m_Status,
					c.status(905, agent("ag1", 1)).m_Status, c.status(906, agent("ag1", 2)).m_Status,
					c.status(906, agent("ghost", 2)).m_Status, c.status(907, "ag1", "ag2").m_Status });
			// 910 repeated for the same agent and database fails, as does 910 or 911 for an
			// unknown agent.
			assertArrayEquals(new int[] { 0, 0, 1, 1, 0, 1 }, new int[] { access(c, 910, "ag1", "db1"),
					access(c, 910, "ag2", "db1"), access(c, 910, "ag1", "db1"), access(c, 910, "ghost", "db1"),
					access(c, 911, "ag1", "db2"), access(c, 911, "ghost", "db2") });
			assertEquals(0, c.status(912, 1, enc("bob"), "ag2").m_Status);
			// The access to ag2 is already gone, so the second 912 reports 1.
			assertEquals(1, c.status(912, 1, enc("bob"), "ag2").m_Status);
			assertEquals(0, c.status(908, 1, "ag2").m_Status);
			assertEquals(0, c.status(909, "ag1", "ag3").m_Status); // the rename moves bob's access
			assertEquals(1, c.status(909, "ghost", "ag4").m_Status);
			assertEquals(LISTS, lists(c));
		}
		// A new free port is used, but the root is the same, so the server reads back the data the
		// first run saved.
		try (ServerProcess server = new ServerProcess(root, ServerProcess.freePort()); Client c = server.client()) {
			assertEquals(LISTS, lists(c));
		}
	}

	/**
	 * Sends 902 for bob with a new full name and role, and six flag bytes, all zero.
	 */
	private static int modify(Client c, String role) throws Exception {
		return c.status(902, enc("bob"), "Bob", role, "d", enc("bobpw12"), (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0).m_Status;
	}

	/**
	 * Sends 910 (add) or 911 (change) access for bob, with read-only zero and three flags set.
	 */
	private static int access(Client c, int type, String agent, String database) throws Exception {
		return c.status(type, enc("bob"), agent, database, "login", enc("pw"), (byte) 0, (byte) 1, (byte) 1,
				(byte) 1).m_Status;
	}

	/** 913 agents, 914 users, 915 bob, 916 ag3 and 917 bob's access, in short. */
	private static String lists(Client c) throws Exception {
		// Each reply is read only as far as its first entry, and its leading RetStatus is skipped.
		DataInputStream r = c.call(913);
		new RetStatus(r);
		String s = r.readInt() + " " + r.readUTF();
		r.readUTF(); // description
		r.readShort(); // type, protocol
		s += "@" + r.readUTF() + ":" + r.readInt();
		r = c.call(914);
		new RetStatus(r);
		s += " " + r.readInt() + " " + Encryptor.decodeAndDecrypt(r.readUTF());
		r = c.call(915, enc("bob"));
		new RetStatus(r);
		s += " " + r.readUTF() + "/" + r.readUTF();
		r = c.call(916, "ag3");
		new RetStatus(r);
		r.readUTF();
		r.readShort();
		s += " " + r.readUTF() + ":" + r.readInt();
		r = c.call(917, enc("bob"), "");
		new RetStatus(r);
		return s + " " + r.readInt() + " " + Encryptor.decodeAndDecrypt(r.readUTF()) + ":" + r.readUTF() + ":" + r.readUTF();
	}

	/** Access kept at the older encryption level keeps its database password when upgraded. */
	@Test
	void olderAccessKeepsItsPasswordOnUpgrade() throws Exception {
		// The encryption level is set after construction, but getDBPassword still decodes to the
		// plain password.
		AgentAccess access = new AgentAccess("ag1", "db1", "login1", "pw1");
		access.encryptionLevel = Encryptor.EA_ENCRYPTION;
		assertEquals("pw1", Encryptor.decodeAndDecrypt(access.getDBPassword()));
	}
}
