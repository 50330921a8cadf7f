/*
 * Starts the server as a child process in inetd mode and talks to it through its standard input
 * and output. A temporary folder serves as both app folder and working directory, and errors are
 * kept in err.txt.
 */
package com.galtetix.ea.accessserver;

import static com.galtetix.ea.accessserver.ServerProcess.policy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galtetix.ea.accessserver.ServerProcess.Client;
import com.galtetix.ea.messaging.RetStatus;

/** One session over standard input/output, audit and policy included; the process ends with it. */
class InetdTest {

	@Test
	void sessionOverStandardStreams() throws Exception {
		File root = Files.createTempDirectory("as").toFile();
		Process p = new ProcessBuilder(ServerProcess.java(), "-cp", System.getProperty("java.class.path"),
				"-Dapp.folder=" + root, "-Ddm.pingInterval=1", AccessServer.class.getName(), "inetd", "log")
				.directory(root).redirectError(new File(root, "err.txt")).start();
		try {
			try (Client c = new Client(p.getInputStream(), p.getOutputStream())) {
				assertEquals(0, c.createUser("admin", "TS System Administrator", "secret12"));
				assertEquals(0, new RetStatus(c.login(15, "admin", "secret12")).m_Status);
				assertEquals(0, c.status(919, policy(10, 90, 15, true)).m_Status);
				assertEquals(0, c.createUser("bob", "TS Operator", "bobpw12345"));
				// The third audit event returned by the query holds the new user's name under
				// after.USER_NAME.
				assertEquals("bob", c.events(0, 0, 0).get(2).get("after.USER_NAME"));
				Thread.sleep(1500); // a heartbeat round
				assertEquals(-22, new RetStatus(c.login(15, "admin", "secret12")).m_Status);
			}
			// Closing the streams ends the one session and with it the process, which must exit
			// within 30 seconds; destroyForcibly runs in any case.
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
		for (String file : new String[] { "users/bob", "UserPolicy", "DMCAuditLog" }) {
			assertTrue(new File(root, "data/" + file).isFile(), file);
		}
	}
}
