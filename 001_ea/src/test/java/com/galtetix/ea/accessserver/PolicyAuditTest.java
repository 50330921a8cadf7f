/*
 * Starts a server, logs in an administrator and saves a password and audit policy with 919. It
 * then makes user and agent changes and reads the audit log back with 921, filtered by time window
 * and type. It clears the log with 922 and restarts on the same root to see the policy reloaded
 * from disk. The second test writes an audit log file by hand before any server starts, with one
 * oversized record in the middle. It then checks that the server still reads the records around
 * it.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.agent;
import static com.galtetix.ea.accessserver.ServerProcess.enc;
import static com.galtetix.ea.accessserver.ServerProcess.policy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessmanager.AuditLogRecord;
import com.galtetix.ea.accessmanager.DefaultAuditEvent;
import com.galtetix.ea.accessmanager.LogFormat1Writer;
import com.galtetix.ea.accessmanager.LogHeader;
import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetStatus;

/** Policies kept in data/UserPolicy, the audit log in data/DMCAuditLog read back and cleared. */
class PolicyAuditTest {

	@Test
	void policiesAndAuditLog() throws Exception {
		File root;
		try (ServerProcess server = new ServerProcess(); Client c = server.client()) {
			root = server.root;
			c.createUser("admin", "TS System Administrator", "secret12");
			c.login(15, "admin", "secret12");
			// Default settings: complex passwords on, minimum length 6, audit off.
			assertEquals("true 6 false", settings(c));
			assertEquals(0, c.status(919, policy(8, 90, 15, true)).m_Status);
			assertTrue(new File(root, "data/UserPolicy").isFile());

			Thread.sleep(2); // the time filters are inclusive: start falls between the events before and after it
			long start = System.currentTimeMillis();
			Thread.sleep(2);
			c.createUser("bob", "TS Operator", "bobpw123");
			c.status(905, agent("ag1", 1));
			c.status(906, agent("ag1", 2));
			try (Client other = server.client()) {
				other.login(15, "bob", "wrong123");
			}
			List<Map<String, String>> events = c.events(start, 0, 0);
			// Events after start with type 0: these three IDs, in the order the changes were made.
			assertEquals("101 201 203", ids(events));
			// The event records the logged-in administrator as EA_USER, not the user being
			// created.
			assertEquals("bob admin", events.get(0).get("after.USER_NAME") + " " + events.get(0).get("EA_USER"));
			// The third event holds the port before and after the agent change, 1 and 2.
			assertEquals("1 2", events.get(2).get("before.PORT") + " " + events.get(2).get("after.PORT"));
			// A from of 0 and a to of start select only the events logged before the timestamp.
			assertEquals("301 304", ids(c.events(0, start, 0)));
			assertEquals("113", ids(c.events(start, 0, 1)));
			assertTrue(new File(root, "data/DMCAuditLog").isFile());

			// After 922, an unfiltered read returns nothing, and the log file is removed.
			assertEquals(0, c.status(922).m_Status);
			assertEquals("", ids(c.events(0, 0, 0)));
			assertFalse(new File(root, "data/DMCAuditLog").exists());
		}
		try (ServerProcess server = new ServerProcess(root, ServerProcess.freePort()); Client c = server.client()) {
			// After the restart, the minimum length of 8 and audit on come from data/UserPolicy.
			assertEquals("true 8 true", settings(c));
		}
	}

	/** A record over the size limit is skipped whole, so the records after it are still read. */
	@Test
	void recordsAfterAnOversizedOneAreKept() throws Exception {
		// The root and its data folder are made by hand, so the log exists before the server
		// starts.
		File root = Files.createTempDirectory("as").toFile();
		new File(root, "data").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(root, "data/DMCAuditLog"))) {
			LogFormat1Writer writer = new LogFormat1Writer();
			writer.writeHeader(new LogHeader(0x6E51E1F6, new byte[0]), out);
			writer.write(new DefaultAuditEvent(1L, "AS", new AuditLogRecord(201, "os")), out);
			DataOutputStream record = new DataOutputStream(out);
			// The length field claims 1000001 bytes, and that many zero bytes follow, so skipping
			// by length lands on the next event.
			record.writeByte(2);
			record.writeInt(1000001);
			record.write(new byte[1000001]);
			writer.write(new DefaultAuditEvent(2L, "AS", new AuditLogRecord(203, "os")), out);
		}
		try (ServerProcess server = new ServerProcess(root, ServerProcess.freePort()); Client c = server.client()) {
			c.createUser("admin", "TS System Administrator", "secret12");
			c.login(15, "admin", "secret12");
			// A to of 2 keeps the events stamped 1L and 2L and leaves out what this server logs
			// now.
			assertEquals("201 203", ids(c.events(0, 2, 0)));
		}
	}

	/**
	 * An empty list gives the empty string.
	 */
	private static String ids(List<Map<String, String>> events) {
		return events.stream().map(e -> e.get("ID")).collect(Collectors.joining(" "));
	}

	/** 918: complex passwords, minimum length and audit. */
	private static String settings(Client c) throws Exception {
		DataInputStream r = c.call(918);
		new RetStatus(r);
		String s = r.readBoolean() + " " + r.readInt();
		// Skips the 30 bytes between minimum length and the audit flag: five ints and three
		// int/byte pairs, laid out as in a 919 body.
		r.readNBytes(4 + 4 + 1 + 4 + 1 + 4 + 1 + 4 + 1 + 4 + 1 + 1);
		return s + " " + r.readBoolean();
	}
}
