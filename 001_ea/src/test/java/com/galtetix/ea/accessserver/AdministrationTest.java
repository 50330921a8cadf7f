/*
 * Runs the administrative requests on one server, in an order the steps depend on. A second client
 * logs in and attaches an unsolicited channel so that terminating its user can be observed. Then
 * the diagnostics archive is built, read in part and deleted, and finally 926 stops the process.
 * Every request goes through the first client c, which stays connected throughout.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.properties;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.Message;
import com.galtetix.ea.messaging.RetStatus;

/** Verify localhost, debug server, debug options, terminate user, diagnostics files, shutdown. */
class AdministrationTest {

	@Test
	void administrationAndDiagnostics() throws Exception {
		try (ServerProcess server = new ServerProcess(); Client c = server.client()) {
			c.createUser("admin", "TS System Administrator", "secret12");
			try (Client user = server.client()) {
				String session = properties(user.login(19, "admin", "secret12")).get("ClientSessionId");
				Client unsolicited = server.attach(21, session);
				assertEquals(-21, unsolicited.header.msgType);

				String local = "localhost"; // what Message_923 compares with when the lookup fails
				try {
					local = InetAddress.getLocalHost().getHostAddress();
				} catch (UnknownHostException e) {
				}
				assertEquals(1, c.status(13, "old console").m_Status); // obsolete: refused, its body skipped
				assertEquals(0, c.status(923, local).m_Status);
				assertEquals(1, c.status(923, "192.0.2.1").m_Status);
				// The dump starts with the session line: SESSION, 0, the session id, then the user
				// name.
				assertTrue(c.dump().startsWith("SESSION,0," + session + ",admin,"));
				// Writing 1 and then 2 reads back 1 and then 2, so 48 replaces the flags instead
				// of adding to them.
				assertArrayEquals(new byte[] { 1, 2 }, new byte[] { debug(c, 1), debug(c, 2) });

				// 925 ends the user's session: the unsolicited channel gets -5006 and the login
				// socket closes, so reading it ends in EOFException. A second 925 then finds no
				// session and returns 1.
				assertEquals(0, c.status(925, "admin").m_Status);
				unsolicited.reply();
				assertEquals(-5006, unsolicited.header.msgType);
				assertThrows(EOFException.class, user::reply);
				assertEquals(1, c.status(925, "admin").m_Status);
			}

			// After the status, 1043 returns the archive path, which must lie in data, and then
			// its size. 1044 with offset 0 and count 4 returns a length of 4 followed by the first
			// four zip bytes.
			DataInputStream collect = c.call(1043);
			new RetStatus(collect);
			File zip = new File(collect.readUTF());
			assertEquals(new File(server.root, "data").getCanonicalFile(), zip.getParentFile().getCanonicalFile());
			assertEquals(zip.length(), collect.readInt());
			DataInputStream part = c.call(1044, zip.getPath(), 0, 4);
			new RetStatus(part);
			assertArrayEquals(new byte[] { 0, 0, 0, 4, 'P', 'K', 3, 4 }, part.readNBytes(8));
			assertEquals(1, c.status(1044, zip.getPath(), 0, -1).m_Status); // a negative count is refused
			String outside = new File(server.root, "out.txt").getPath();
			assertEquals(1, c.status(1044, outside, 0, 4).m_Status);
			assertEquals(1, c.status(1045, outside, (byte) 0).m_Status);
			assertEquals(0, c.status(1045, zip.getPath(), (byte) 0).m_Status);
			assertTrue(!zip.exists() && new File(outside).exists());

			c.send(0, 926, (Message) null);
			assertTrue(server.process.waitFor(30, TimeUnit.SECONDS));
		}
	}

	/** 48 sets the debug (1) and logging (2) flags, 49 returns them. */
	private static byte debug(Client c, int flags) throws Exception {
		c.status(48, (byte) flags, 0);
		DataInputStream r = c.call(49);
		new RetStatus(r);
		return r.readByte();
	}
}
